package se.brisatra.quizkampen.connection.cookie;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpCookie;

/**
 * Turns an {@link HttpCookie} into a text that can be stored (shared preferences, the login data
 * provider) and back: its attributes written in a fixed order, as hexadecimal text.
 */
public class SerializableHttpCookie {
    private static final String TAG = "SerializableHttpCookie";

    private final boolean mStrict;

    /**
     * @param strict true: a text that is no encoded cookie makes {@link #decode(String)} throw an
     *               {@link IllegalArgumentException}; false: it gives null
     */
    public SerializableHttpCookie(boolean strict) {
        mStrict = strict;
    }

    /**
     * @return the cookie as hexadecimal text, or null for a null cookie
     */
    public String encode(HttpCookie cookie) {
        if (cookie == null) {
            return null;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            writeString(out, cookie.getName());
            writeString(out, cookie.getValue());
            writeString(out, cookie.getComment());
            writeString(out, cookie.getCommentURL());
            writeString(out, cookie.getDomain());
            writeString(out, cookie.getPath());
            writeString(out, cookie.getPortlist());
            out.writeLong(cookie.getMaxAge());
            out.writeInt(cookie.getVersion());
            out.writeBoolean(cookie.getSecure());
            out.writeBoolean(cookie.getDiscard());
            out.writeBoolean(cookie.isHttpOnly());
            out.flush();
        } catch (IOException e) {
            // writing to memory does not fail
            Log.e(TAG, "encode", e);
            return null;
        }

        return toHex(bytes.toByteArray());
    }

    /**
     * @return the cookie that {@link #encode(HttpCookie)} wrote into the text; null for a null
     * text, and for a malformed one unless this instance is strict
     */
    public HttpCookie decode(String encodedCookie) {
        if (encodedCookie == null) {
            return null;
        }

        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(fromHex(encodedCookie)));

            HttpCookie cookie = new HttpCookie(readString(in), readString(in));
            cookie.setComment(readString(in));
            cookie.setCommentURL(readString(in));
            cookie.setDomain(readString(in));
            cookie.setPath(readString(in));
            cookie.setPortlist(readString(in));
            cookie.setMaxAge(in.readLong());
            cookie.setVersion(in.readInt());
            cookie.setSecure(in.readBoolean());
            cookie.setDiscard(in.readBoolean());
            cookie.setHttpOnly(in.readBoolean());

            return cookie;
        } catch (IOException | IllegalArgumentException | NullPointerException e) {
            if (mStrict) {
                throw new IllegalArgumentException("Not an encoded cookie: " + encodedCookie, e);
            }
            Log.w(TAG, "Not an encoded cookie", e);
            return null;
        }
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            out.writeUTF(value);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    private static byte[] fromHex(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd length");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not hexadecimal");
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
