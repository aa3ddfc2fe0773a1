package javax.messaging.text;

/** A message with the address it goes to. */
public interface Message {

    void setAddress(String address);
}
