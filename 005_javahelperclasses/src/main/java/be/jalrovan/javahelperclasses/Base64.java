package be.jalrovan.javahelperclasses;

import java.nio.charset.StandardCharsets;

/**
 * Standard Base64 alphabet with '=' padding. Decoding skips line breaks and other characters
 * outside the alphabet.
 */
public abstract class Base64 {

    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }

    public static String encodeBytes(byte[] source) {
        return encodeBytes(source, false);
    }

    /**
     * With breakLines the output is cut into lines of 76 characters, separated by CRLF.
     */
    public static String encodeBytes(byte[] source, boolean breakLines) {
        return (breakLines ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encodeToString(source);
    }

    public static String encodeString(String s, boolean breakLines) {
        return encodeBytes(s.getBytes(StandardCharsets.UTF_8), breakLines);
    }
}
