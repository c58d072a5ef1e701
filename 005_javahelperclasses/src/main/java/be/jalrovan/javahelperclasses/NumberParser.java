package be.jalrovan.javahelperclasses;

public abstract class NumberParser {

    /**
     * Parses a decimal int, or returns the default when the text is null or no number.
     */
    public static int tryParseInt(String s, int defaultValue) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return defaultValue;
        }
    }
}
