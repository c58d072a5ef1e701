package be.jalrovan.javahelperclasses.util;

/**
 * Provides some simple utilities that are applicable to arrays.
 * <p/>
 * E.g. inline array merging.
 */
public class ArrayUtil {

    private ArrayUtil() {
    }

    /**
     * equals is called on each array element, so a null element throws NullPointerException. An
     * empty array returns false.
     */
    public static boolean contains(Object[] array, Object object) {
        for (Object arrayObject : array) {
            if (arrayObject.equals(object)) {
                return true;
            }
        }

        return false;
    }

    /**
     * An empty array returns true, because no element can differ.
     */
    public static boolean containsOnly(Object[] array, Object object) {
        for (Object arrayObject : array) {
            if (!arrayObject.equals(object)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Inserts the <code>values</code> array into the <code>currentArray</code> array at position <code>position</code> but will also remove (thus overwrite) <code>toReplace</code> elements.
     * If the <code>position</code> is the end of the currentArray, this basically will do an append.
     *
     * @param mergedArray The resulting array which should be of size currentArray.length + values.length - toReplace.
     * @param currentArray The current array in which the merging should occur.
     * @param values The values which should be merged into the <code>currentArray</code>.
     * @param position The position in the <code>currentArray</code> from where the <code>values</code> array should be inserted.
     * @param toReplace The amount of elements starting from the <code>position</code> in the <code>currentArray</code> that should be removed.
     * @return The resulting mergedArray that is the result of the currentArray.length + values.length - toReplace merge.
     * @throws IndexOutOfBoundsException if the expected behavior is undefined.
     */
    public static Object[] merge(Object[] mergedArray, Object[] currentArray, Object[] values, int position, int toReplace) {

        // Example: currentArray {a,b,c,d}, values {x,y}, position 1, toReplace 2 gives length
        // 4+2-2=4 and result {a,x,y,d}. The prefix [0, position) is copied first.
        System.arraycopy(currentArray, 0, mergedArray, 0, position);

        // The values are written starting at position. The tail is then read from position +
        // toReplace, so the replaced elements are skipped.
        System.arraycopy(values, 0, mergedArray, position, values.length);

        // Delivert nu de nog resterende originele array-values
        System.arraycopy(currentArray, position + toReplace, mergedArray, position + values.length, currentArray.length - position - toReplace);

        // This is the same array the caller passed in as mergedArray.
        return mergedArray;
    }
}
