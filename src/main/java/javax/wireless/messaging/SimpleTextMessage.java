package javax.wireless.messaging;

/** A text message as MessageConnection.createMessage makes it. */
public class SimpleTextMessage implements TextMessage {
    private String address;
    private String text;

    public void setAddress(String address) {
        this.address = address;
    }

    public String getText() {
        return this.text;
    }
}
