/*
 * Holds child JSON elements in an ArrayList in the order they were added, and prints them back as
 * a JSON array by joining each element's own text.
 */
package be.jalrovan.javahelperclasses.serialization.json;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Elements keep the order in which they were added.
 */
public class JsonArray extends JsonElement {

    private List<JsonElement> elements = new ArrayList<>();

    public void add(JsonElement element) {
        elements.add(element);
    }

    public int size() {
        return elements.size();
    }

    public JsonElement first() {
        // Throws IndexOutOfBoundsException on an empty array.
        return elements.get(0);
    }

    public ListIterator<JsonElement> listIterator() {
        return elements.listIterator();
    }

    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append('[');
        for (int i = 0; i < elements.size(); i++) {
            // A comma goes before every element but the first, so two elements a and b print as
            // [a,b].
            if (i > 0) {
                stringBuilder.append(',');
            }
            stringBuilder.append(elements.get(i).toString());
        }
        stringBuilder.append(']');
        return stringBuilder.toString();
    }
}
