/*
 * Wraps one scalar value, such as a string, number, boolean or null, and renders it as JSON text.
 * toString picks the form by the value's runtime type, and escape, which JsonObject also uses for
 * keys, handles string content.
 */
package be.jalrovan.javahelperclasses.serialization.json;

public class JsonPrimitive extends JsonElement {

    private Object value;

    public JsonPrimitive(Object value) {
        this.value = value;
    }

    public String toString() {
        if (value == null || value instanceof Boolean) {
            return String.valueOf(value);
        }
        if (value instanceof String) {
            return '"' + escape(value.toString()) + '"';
        } else {
            // Any other value is read as a number through its toString: a whole value such as 3.0
            // prints as 3, while 2.5 prints as 2.5; text that is not a number is quoted as it is,
            // without escaping.
            try {
                double d = Double.parseDouble(value.toString());
                if (Math.round(d) == d) {
                    return Long.toString((long) d);
                }
                return Double.toString(d);
            } catch (NumberFormatException nfep) {
                return '"' + value.toString() + '"';
            }
        }
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    public Object getValue() {
        return value;
    }

    /**
     * Numbers from Parser are Doubles; a value of any other type makes these casts throw
     * ClassCastException, and intValue drops the fraction, so 2.9 gives 2.
     */
    public int getValueAsInt() {
        return ((Double) value).intValue();
    }

    public double getValueAsDouble() {
        return (Double) value;
    }

    public String getValueAsString() {
        return (String) value;
    }
}
