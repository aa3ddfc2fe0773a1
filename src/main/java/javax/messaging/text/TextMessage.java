package javax.messaging.text;

/** A message whose payload is text. */
public interface TextMessage extends Message {

    String getText();
}
