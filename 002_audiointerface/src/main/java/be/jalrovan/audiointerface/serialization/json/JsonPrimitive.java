package be.jalrovan.audiointerface.serialization.json;

public class JsonPrimitive extends JsonElement{
    private Object value;


    public JsonPrimitive(Object value) {
        this.value= value;
    }


    @Override
    public String toString(){
            if (value instanceof String){
                return '"' + value.toString() + '"';
            } else {
                try {
                    double doubleValue= Double.parseDouble(value.toString());
                    // Whole numbers are written without a fraction, e.g. 3.0 becomes "3" while 2.5
                    // stays "2.5".
                    if (Math.round(doubleValue)==doubleValue) {
                        return Integer.toString((int) doubleValue);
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

    /**
     * The value must be a Double, as Parser stores for numeric tokens. Anything else throws
     * ClassCastException.
     */
    public int getValueAsInt(){
        return ((Double) value).intValue();
    }

    public double getValueAsDouble(){
        return ((Double) value).doubleValue();
    }

    public String getValueAsString(){
        return (String) value;
    }
}
