/*
 * Holds one argument of a log definition: its short position and a type name. The TYPE_ constants
 * give the byte, short, int, long and string type names, and the constructor stores whatever
 * string it receives without checking it against them.
 */
package be.jalrovan.doip.devices.InterfaceLog;

public class InterfaceLogArgumentDefinition {

    // Field types
    public static final String TYPE_BYTE = "byte";
    public static final String TYPE_SHORT = "short";
    public static final String TYPE_INTEGER = "int";
    public static final String TYPE_LONG = "long";
    public static final String TYPE_STRING = "string";

    // Fields
    private short position;
    private String type;

    // Constructor(s)
    public InterfaceLogArgumentDefinition(short position, String type) {
        this.position = position;
        this.type = type;
    }

    public short getPosition() {
        return position;
    }

    public String getType() {
        return type;
    }

}
