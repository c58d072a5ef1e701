package be.jalrovan.doip.queue;

import be.jalrovan.doip.interfaces.BusAddress;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Body layout: [0] level, [1..2] TDS number, [3..4] definition id, then argument offsets from
 * index 5 up to ";;", then the argument values.
 */
public class TDSInterfaceLogMessage {

    private static final int innerWrapperOffset = 5;
    private final byte[] seperator = ";;".getBytes();

    private short tdsNumber;
    private short level;
    private short definitionId;
    private int startIndexArgumentValues;

    private List<Short> argumentIndexList = new ArrayList<Short>();
    private TDSInputMessage innerMessage;

    /**
     * Returns the {@link BusAddress} of the interface message.
     * @return {@link BusAddress} of the interface message.
     */
    public BusAddress getBusAddress() {return innerMessage.busaddress;}
    /*
     * Gets the layer body. Extracts TDS number, level, metadata and argument data
     */
    public TDSInterfaceLogMessage(TDSInputMessage rawMessage) {
        this.innerMessage = rawMessage;
        parseBody();
    }

    /**
     * Returns the tds number of the interface message.
     * @return TDS number of the interface message if it has been previously parsed.
     */
    public short getTdsNumber() {
        return this.tdsNumber;
    }

    /**
     * Returns the log level name of the interface message.
     * @return Log level name, or an empty string for an unknown level.
     */
    public String getLevel() {
        if(this.level == 0) return "DEBUG";
        if(this.level == 1) return "INFO";
        if(this.level == 2) return "WARNING";
        if(this.level == 3) return "ERROR";
        else return "";
    }

    /**
     * Returns the ID definition in the TDS for the formatting of the arguments.
     * @return Definition ID of the interface message if it has been previously parsed.
     */
    public short getDefinitionId() { return this.definitionId; }
    /**
     * Returns the arguments of the interface message which are embedded in the definition structure in the TDS on the destination address.
     * The actual meaning of these arguments can be found in the definition structure.
     * @return the arguments of the interface message.
     */
    public byte[][] getMessageArguments() {
        byte[][] byteMatrix = new byte[argumentIndexList.size()][];
        int i = 0;
        int j = 0;
        // Offsets are relative to the first value byte, and each argument ends where the next
        // starts. With start 10 and offsets 0,2, arguments are data[10..12) and data[12..end).
        for (short item : argumentIndexList) {
            int dataLength = innerMessage.data.length;
            int beginIndex = item + startIndexArgumentValues;
            int endIndex = 0;
            if(i==argumentIndexList.size()-1)
                endIndex = dataLength;
            else
                endIndex = beginIndex + (argumentIndexList.get(++i) - item);

            // Clamping keeps bad or descending offsets from throwing; such arguments come back
            // empty or cut short.
            beginIndex = Math.max(0, Math.min(beginIndex, dataLength));
            endIndex = Math.max(beginIndex, Math.min(endIndex, dataLength));

            byte[] argument = new byte[endIndex-beginIndex];
            System.arraycopy(innerMessage.data, beginIndex, argument, 0, argument.length);
            byteMatrix[j] = argument;
            j++;
        }
        return byteMatrix;
    }

    // Parses the message body
    private void parseBody(){
        // Empty data gives level 0.
        this.level = innerMessage.data.length > 0 ? innerMessage.data[0] : 0;
        // Two bytes read big-endian and signed, e.g. 0x01 0x2C gives 300; bytes past the end count
        // as zero.
        this.tdsNumber = new BigInteger(copyOfRange(innerMessage.data, 1, 3)).shortValue();
        this.definitionId = new BigInteger(copyOfRange(innerMessage.data, 3, 5)).shortValue();
        // The search starts after the header, so header bytes are not scanned.
        int separatorIndex = indexOf(copyOfRange(innerMessage.data, innerWrapperOffset,
                Math.max(innerWrapperOffset, innerMessage.data.length)), seperator);
        this.startIndexArgumentValues = separatorIndex == -1 ? -1 : separatorIndex + innerWrapperOffset;
        if(startIndexArgumentValues != -1){
            // Values begin right after the two separator bytes.
            this.startIndexArgumentValues+=2;
            fillArgumentMetaData();
        }
    }

    // Fills the argument metadata
    private void fillArgumentMetaData(){
        // Offsets fill bytes 5 up to the separator, e.g. separator at 8 gives start 10, end 3,
        // offsets at 5, 6 and 7.
        int end = this.startIndexArgumentValues - 2 - innerWrapperOffset;
        for (int i = 0; i < end; i++) {
            // Offsets are signed bytes, so values above 127 become negative.
            short argIndex = innerMessage.data[i+innerWrapperOffset];
            argumentIndexList.add(argIndex);
        }
    }

    // Catches the applicable index of the separator in byte[]
    public int indexOf(byte[] outerArray, byte[] smallerArray) {
        for(int i = 0; i < outerArray.length - smallerArray.length+1; ++i) {
            boolean found = true;
            for(int j = 0; j < smallerArray.length; ++j) {
                if (outerArray[i+j] != smallerArray[j]) {
                    found = false;
                    break;
                }
            }
            if (found) return i;
        }
        return -1;
    }

    // Copies a sub[]byte from the source array
    private static byte[] copyOfRange(byte[] original, int from, int to) {
        // Bytes past the end of original are left zero rather than throwing.
        int newLength = to - from;
        if (newLength < 0)
            throw new IllegalArgumentException(from + " > " + to);
        byte[] copy = new byte[newLength];
        if (from >= 0 && from < original.length) {
            System.arraycopy(original, from, copy, 0,
                    Math.min(original.length - from, newLength));
        }
        return copy;
    }
}
