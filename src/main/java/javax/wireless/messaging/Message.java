package javax.wireless.messaging;

/** A message with the address it goes to. */
public interface Message {

    void setAddress(String address);
}
