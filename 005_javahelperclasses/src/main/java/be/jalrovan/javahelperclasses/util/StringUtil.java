/*
 * Decides whether two texts are close enough. It computes the edit distance between their
 * normalised forms row by row and compares it to a tolerance.
 */
package be.jalrovan.javahelperclasses.util;

public abstract class StringUtil {

    /**
     * Compares two texts after the chosen normalisations and accepts up to tolerance edits
     * (insertions, deletions, substitutions). Two nulls are equal; null and a text are not.
     */
    public static boolean tolerantEquals(String aString1, String aString2, boolean ignoreCase, boolean trim,
                                         boolean ignoreWhitespace, int tolerance) {
        if (aString1 == null || aString2 == null) {
            return aString1 == aString2;
        }
        String a = normalise(aString1, ignoreCase, trim, ignoreWhitespace);
        String b = normalise(aString2, ignoreCase, trim, ignoreWhitespace);
        // Row for the empty prefix of a: reaching the first j characters of b takes j insertions.
        int[] previous = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            int[] current = new int[b.length() + 1];
            // Turning the first i characters of a into the empty prefix of b takes i deletions.
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int substitution = previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                // Takes the cheapest of three steps: a match or substitution, a deletion from a
                // (previous[j] + 1), or an insertion (current[j - 1] + 1).
                current[j] = Math.min(substitution, Math.min(previous[j], current[j - 1]) + 1);
            }
            previous = current;
        }
        // Example: kitten and sitting are three edits apart, so a tolerance of 3 accepts them and
        // 2 does not.
        return previous[b.length()] <= tolerance;
    }

    private static String normalise(String s, boolean ignoreCase, boolean trim, boolean ignoreWhitespace) {
        if (ignoreCase) {
            s = s.toLowerCase();
        }
        if (trim) {
            s = s.trim();
        }
        if (ignoreWhitespace) {
            s = s.replaceAll("\\s", "");
        }
        return s;
    }
}
