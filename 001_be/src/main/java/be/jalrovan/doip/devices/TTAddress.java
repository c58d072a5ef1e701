/*
 * Identifies a device by central unit, function and number, and converts between packed bytes,
 * strings and an int key. All constructors funnel into the three-field one, which maps function 61
 * to 52 and functions 18, 16 and -41 to 30, so these aliases compare equal.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.javahelperclasses.UByte;

import java.util.StringTokenizer;

public class TTAddress implements Comparable<TTAddress> {
    public byte centrale;
    public short number;
    public byte function;

    public TTAddress(byte[] data, int pos) {
        // The function comes first, followed by a 16-bit value that the two-argument constructor
        // splits.
        this(data[pos], UByte.BytesToShort(data[pos + 1], data[pos + 2]));
    }

    public TTAddress(byte f, short nbr) {
        // The top 4 bits become the central unit and the low 12 bits the number: 0x2345 gives
        // centrale 2 and number 0x345, which is 837.
        this((byte) ((nbr & 0xF000) >> 12), f, (short) (nbr & 0xFFF));
    }

    public TTAddress(byte c, byte f, short nbr) {
        if (f == 61) f = 52; // unify 0x34 & 0x3d

        if (f == 18 || f == 16 || f == -41) f = 30; // unify these functions onto 30

        centrale = c;
        function = f;
        number = nbr;
    }

    public TTAddress(StringTokenizer tok) {
        // Tokens are read in the order centrale, function, number.
        this(Byte.parseByte(tok.nextToken()),
                Byte.parseByte(tok.nextToken()),
                Short.parseShort(tok.nextToken()));
    }

    public TTAddress(StringTokenizer tok, byte function) {
        this(Byte.parseByte(tok.nextToken()), function, Short.parseShort(tok.nextToken()));
    }


    public String toString() {
        return "" + centrale + ";" + function + ";" + number;
    }

    public int valueOf() {
        // This packs centrale into the top byte and function into the next: centrale 1, function
        // 30, number 5 give 0x011E0005. hashCode and getValue compute the same key.
        return (centrale << 24 | (function << 16) | number);
    }

    public int hashCode() {
        return (centrale << 24 | (function << 16) | number);
    }

    public int getValue() {
        return (centrale << 24 | (function << 16) | number);
    }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof TTAddress))
            return false;
        TTAddress adr = (TTAddress) o;
        // All three fields are compared, which keeps this consistent with hashCode.
        return (centrale == adr.centrale && function == adr.function && number == adr.number);
    }

    public String getLogString() {
        return "" + centrale + "," + function + "," + number;
    }

    public void addAddressToNbtString(StringBuilder sb) {
        // The order here is function, centrale, number, unlike toString, and each value ends with
        // ';'.
        sb.append(UByte.ByteToShort(function)).append(';');
        sb.append(centrale).append(';');
        sb.append(number).append(';');


    }


    /**
     * Addresses sort by centrale, then function, then number, all compared as signed values.
     */
    public int compareTo(TTAddress other) {
        try {
            if (centrale < other.centrale) {
                return -1;
            } else if (centrale > other.centrale) {
                return 1;
            } else if (function < other.function) {
                return -1;
            } else if (function > other.function) {
                return 1;
            } else if (number < other.number) {
                return -1;
            } else if (number > other.number) {
                return 1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            // This is reached if other is null; that case is logged and sorts as less.
            TDSMain.cu.log.warn("error comparing TTAddresses");
            return -1;
        }

    }

    public byte[] getAddresBytes() {
        byte[] res = new byte[3];
        res[0] = function;
        // This reverses the two-argument constructor: centrale 2 and number 0x345 give 0x23, then
        // 0x45.
        res[1] = (byte) ((centrale << 4) | ((number & 0xff00) >> 8));
        res[2] = (byte) (number & 0xff);
        return res;
    }

}
