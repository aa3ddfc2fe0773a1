package javax.wireless.messaging;

/** A connection that sends messages, e.g. an sms:// connection. */
public interface MessageConnection extends javax.microedition.connection.Connection {

    Message createMessage(String address);

    void send(Message message) throws InterruptedException;
}
