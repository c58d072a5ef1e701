/*
 * Wraps one scalar value and renders it as JSON text. null and Boolean values print bare, and
 * Strings are quoted and escaped. Any other value is parsed again as a double, so whole numbers
 * lose their fraction. The typed getters only cast, so they work only for the types Parser stores:
 * Double for numbers and String for text.
 */
package be.jalrovan.audiointerface.serialization.json;

public class JsonPrimitive extends JsonElement{
    private Object value;


    public JsonPrimitive(Object value) {
        this.value= value;
    }


    @Override
    public String toString(){
            if (value == null || value instanceof Boolean){
                return String.valueOf(value);
            }
            if (value instanceof String){
                return '"' + escape(value.toString()) + '"';
            } else {
                try {
                    double doubleValue= Double.parseDouble(value.toString());
                    // Math.round equals the value only for whole numbers inside the long range:
                    // 3.0 prints as 3, 2.5 as 2.5, and 1e20, beyond the long range, as 1.0E20.
                    if (Math.round(doubleValue)==doubleValue) {
                        return Long.toString((long) doubleValue);
                    }
                    return Double.toString(doubleValue);
                } catch (NumberFormatException e){
                    return '"' + value.toString() + '"';
                }
            }
    }


    public Object getValue(){
        return value;
    }

    public int getValueAsInt(){
        // Throws ClassCastException unless the value is a Double; intValue drops the fraction, so
        // 2.9 gives 2.
        return ((Double) value).intValue();
    }

    public double getValueAsDouble(){
        return ((Double) value).doubleValue();
    }

    public String getValueAsString(){
        return (String) value;
    }

    private static String escape(String s){
        StringBuilder sb= new StringBuilder();
        for (int i= 0; i < s.length(); i++){
            char c= s.charAt(i);
            switch (c){
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20){
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
