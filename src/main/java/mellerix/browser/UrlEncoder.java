/*
 * Form-style URL encoding of a string's bytes in a chosen charset.
 */
package mellerix.browser;

import java.io.UnsupportedEncodingException;

public class UrlEncoder {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Falls back to the platform default encoding if the charset is unsupported. Letters, digits
     * and - _ . * stay, space becomes +, every other byte becomes %XX in upper-case hex; e.g.
     * UTF-8 'é' gives %C3%A9.
     */
    public static String encode(String s, String charset) {
        byte[] bytes;
        try {
            bytes = s.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            bytes = s.getBytes();
        }
        StringBuffer sb = new StringBuffer(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '*') {
                sb.append((char) b);
            } else if (b == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append(HEX[b >> 4]).append(HEX[b & 0x0F]);
            }
        }
        return sb.toString();
    }
}
