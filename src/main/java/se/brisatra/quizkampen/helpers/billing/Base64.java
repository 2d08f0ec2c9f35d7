package se.brisatra.quizkampen.helpers.billing;

/**
 * Standard Base64 (with padding, on one line), as used for the auth strings sent to the server.
 */
public class Base64 {

    private Base64() { }

    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException("Invalid Base64: " + s, e);
        }
    }
}
