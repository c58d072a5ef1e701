package be.jalrovan.javahelperclasses.util;

import java.util.ListIterator;

/**
 * Provides some crude utilities that are applicable to ListIterators.
 * <p/>
 * E.g. fast forwarding or rewinding a ListIterator.
 */
public class ListIteratorUtil {

    private ListIteratorUtil() {
    }

    /**
     * Fast forwards the <code>listIterator</code> to the last element of the list.
     * This will thus make <code>hasNext</code> return <code>false</code> but <code>hasPrevious</code> will return <code>true</code>.
     *
     * @param listIterator The ListIterator to fast forward
     */
    public static void fastForward(ListIterator listIterator) {
        // Steps through every remaining element one by one; afterwards nextIndex equals the list
        // size.
        while (listIterator.hasNext()) {
            listIterator.next();
        }
    }

    /**
     * Rewinds the <code>listIterator</code> to the first element of the list.
     * This will thus make <code>hasPrevious</code> return <code>false</code> but <code>hasNext</code> will return <code>true</code>.
     *
     * @param listIterator The ListIterator to rewind
     */
    public static void rewind(ListIterator listIterator) {
        // Steps back one element at a time; afterwards previousIndex is -1.
        while (listIterator.hasPrevious()) {
            listIterator.previous();
        }
    }

    /**
     * Returns whether the <code>listIterator</code> is empty.
     * This will thus return <code>true</code> when both <code>hasPrevious</code> and <code>hasNext</code> is <code>false</code>.
     *
     * @param listIterator The ListIterator to check for emptiness.
     * @return <code>true</code> is the listIterator is empty, <code>false</code> otherwise.
     */
    public static boolean isEmpty(ListIterator listIterator) {
        // Only an empty list makes both false. At any position in a non-empty list, an element
        // lies on at least one side.
        return (!listIterator.hasPrevious() && !listIterator.hasNext());
    }

}
