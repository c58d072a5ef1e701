/*
 * Holds a message's parameters keyed by HeosParameter and writes them out as key=value pairs
 * joined by &.
 */
package be.jalrovan.heosclient.serialization;

import be.jalrovan.heosclient.protocol.HeosParameter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HeosParameters {
    public static final String SEP_CHAR = "&";
    public static final String PARAM_CHAR = "=";
    /**
     * Because this is a HashMap, toString lists parameters in no fixed order, and setting an
     * existing key replaces its value.
     */
    private Map propertiesMap;

    public HeosParameters() {
        this.propertiesMap = new HashMap();
    }

    /**
     * Returns this so that calls can be chained.
     */
    public HeosParameters set(HeosParameter key, Object value) {
        this.propertiesMap.put(key, value);
        return this;
    }

    public Object get(HeosParameter key) {
        return this.propertiesMap.get(key);
    }

    public boolean contains(HeosParameter key) {
        return this.propertiesMap.containsKey(key);
    }

    public boolean isEmpty() {
        return this.propertiesMap.isEmpty();
    }

    /**
     * Entries with a null value are left out. With three keys holding 5, null and 20, the output
     * is two key=value pairs joined by a single &, in hash order. An empty map, or one holding
     * only nulls, gives an empty string.
     */
    public String toString() {
        if (this.propertiesMap.isEmpty()) {
            return "";
        }

        Iterator entryIterator = this.propertiesMap.entrySet().iterator();
        StringBuilder stringBuilder = new StringBuilder();
        appendIfNotNull(stringBuilder, (Map.Entry) entryIterator.next());
        while (entryIterator.hasNext()) {
            appendIfNotNull(stringBuilder, (Map.Entry) entryIterator.next());
        }
        return stringBuilder.toString();
    }

    private static void appendIfNotNull(StringBuilder stringBuilder, Map.Entry entry) {
        if (entry.getValue() == null) {
            return;
        }

        // The & is only added once something has been written, so skipped nulls never leave a
        // leading or doubled separator.
        if (stringBuilder.length() > 0) {
            stringBuilder.append("&");
        }
        stringBuilder.append(entry.getKey());
        stringBuilder.append("=");
        stringBuilder.append(entry.getValue());
    }
}
