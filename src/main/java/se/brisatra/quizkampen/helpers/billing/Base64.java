package se.brisatra.quizkampen.helpers.billing;

import java.util.regex.Pattern;

/**
 * Standard Base64 (with padding, on one line), as used for the auth strings sent to the server.
 */
public class Base64 {

    /**
     * Whole groups of four alphabet characters, the last one possibly padded with "=".
     */
    private static final Pattern VALID = Pattern.compile("([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?");

    private Base64() { }

    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    /**
     * Line breaks and spaces are ignored; any other character outside the alphabet is an error.
     */
    public static byte[] decode(String s) throws Base64DecoderException {
        String compact = s.replaceAll("\\s", "");
        if (!VALID.matcher(compact).matches()) {
            throw new Base64DecoderException("Invalid Base64: " + s);
        }
        return android.util.Base64.decode(compact, android.util.Base64.NO_WRAP);
    }
}
