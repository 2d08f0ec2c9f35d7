package se.brisatra.quizkampen.helpers.billing;

/**
 * Thrown by {@link Base64#decode(String)} for text that is not valid Base64.
 */
public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message) {
        super(message);
    }
}
