package be.jalrovan.javahelperclasses;

public abstract class UByte {
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Cast a byte to a "unsigned" byte.
     *
     * @param b
     * @return
     */
    public static short ByteToShort(byte b) {
        // Maps -128..-1 onto 128..255, e.g. 0xFF (-1) becomes 255.
        short unsignedValue = b;
        if (unsignedValue < 0) {
            unsignedValue += 256;
        }
        return unsignedValue;
    }

    /**
     * Convert bytes to short
     *
     * @param b1
     * @param b2
     * @return
     */
    public static short BytesToShort(byte b1, byte b2) {
        // Big-endian: b1 is the high byte, e.g. 0x12, 0x34 gives 0x1234. The result is signed, so
        // 0xFF, 0xFF gives -1; use toUnsignedInt for 0..65535.
        return (short) ((((b1 & 0xff) << 8) | (b2 & 0xff)));
    }

    /**
     * Cast a byte to a "unsigned long".
     *
     * @param b
     * @return
     */
    public static long ByteToLong(byte b) {
        return ByteToShort(b);
    }

    /**
     * Convert a integer to a byte-array.
     *
     * @param value
     * @return
     */
    public static byte[] IntToByteArray(int value) {
        // Most significant byte first, e.g. 0x01020304 gives {1, 2, 3, 4}. The byte cast keeps
        // only the low 8 bits, so sign extension from >> does not matter.
        return new byte[]{
                (byte) ((value & 0xFF000000) >> 24),
                (byte) ((value & 0x00FF0000) >> 16),
                (byte) ((value & 0x0000FF00) >> 8),
                (byte) (value & 0x000000FF)
        };
    }

    /**
     * Convert a long to byte array.
     *
     * @param value
     * @return
     */
    public static byte[] LongToByteArray(long value) {
        // Same big-endian order as IntToByteArray, eight bytes long.
        return new byte[]{
                (byte) ((value & 0xFF00000000000000L) >> 56),
                (byte) ((value & 0x00FF000000000000L) >> 48),
                (byte) ((value & 0x0000FF0000000000L) >> 40),
                (byte) ((value & 0x000000FF00000000L) >> 32),
                (byte) ((value & 0x00000000FF000000L) >> 24),
                (byte) ((value & 0x0000000000FF0000L) >> 16),
                (byte) ((value & 0x000000000000FF00L) >> 8),
                (byte) (value & 0x00000000000000FFL),
        };
    }

    /**
     * Convert a byte array to a long.
     *
     * @param array
     * @return
     */
    public static long ByteArrayToLong(byte[] array) {
        return ByteArrayToLong(array, 0);
    }

    /**
     * Convert a byte array to a long from a certain position.
     *
     * @param array
     * @param startPosition
     * @return
     */
    public static long ByteArrayToLong(byte[] array, int startPosition) {
        long value = 0;
        try {
            for (int index = 0; index < 8; index++) {
                // Reads eight bytes big-endian. A null array or too few bytes returns 0, which
                // looks the same as a stored zero.
                value = value | ((long) (array[startPosition + index] & 0xff) << ((7 - index) * 8));
            }
            return value;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Convert 4 bytes of a byte array to a integer from a certain position.
     *
     * @param array
     * @param startPosition
     * @return
     */
    public static int ByteArrayToInt(byte[] array, int startPosition) {
        try {
            // Reads four bytes big-endian; a null array or too few bytes returns 0.
            return ((array[startPosition + 0] & 0xFF) << 24) |
                    ((array[startPosition + 1] & 0xFF) << 16) |
                    ((array[startPosition + 2] & 0xFF) << 8) |
                    (array[startPosition + 3] & 0xFF);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Convert 4 bytes of a byte array to a integer.
     *
     * @param array
     * @return
     */
    public static int ByteArrayToInt(byte[] array) {
        return ByteArrayToInt(array, 0);
    }

    /**
     * Convert a 2-byte short to a byte-array.
     *
     * @param value
     * @return
     */
    public static byte[] ShortToByteArray(short value) {
        return new byte[]{
                (byte) ((value & 0x0000FF00) >> 8),
                (byte) (value & 0x000000FF)
        };
    }

    /**
     * Convert a 2-byte short and add it to a byte-array.
     *
     * @param value
     * @param array
     * @param startPosition
     */
    public static void AddShortToByteArray(short value, byte[] array, int startPosition) {
        // A null array or a position out of range leaves the array untouched without any error.
        if (array == null || startPosition < 0 || array.length < startPosition + 2) {
            return;
        }
        System.arraycopy(ShortToByteArray(value), 0, array, startPosition, 2);
    }

    /**
     * Convert a 4-byte integer and add it to a byte-array.
     *
     * @param value
     * @param array
     * @param startPosition
     */
    public static void AddIntToByteArray(int value, byte[] array, int startPosition) {
        if (array == null || startPosition < 0 || array.length < startPosition + 4) {
            return;
        }
        System.arraycopy(IntToByteArray(value), 0, array, startPosition, 4);
    }

    /**
     * Convert a 8-byte long and add it to a byte-array.
     *
     * @param value
     * @param array
     * @param startPosition
     */
    public static void AddLongToByteArray(long value, byte[] array, int startPosition) {
        if (array == null || startPosition < 0 || array.length < startPosition + 8) {
            return;
        }
        System.arraycopy(LongToByteArray(value), 0, array, startPosition, 8);
    }

    /**
     * Get the low nibble of a certain byte.
     *
     * @param value
     * @return
     */
    public static byte GetLowNibbleAsByte(byte value) {
        return (byte) (value & 0x0F);
    }

    /**
     * Get the high nibble of a certain byte.
     *
     * @param value
     * @return
     */
    public static byte GetHighNibbleAsByte(byte value) {
        // Masking before the shift avoids sign extension, e.g. 0xAB gives 0x0A.
        return (byte) ((value & 0xF0) >> 4);
    }

    /**
     * Build a byte with two nibbles.
     *
     * @param high
     * @param low
     * @return
     */
    public static byte getByteFromNibbles(byte high, byte low) {
        // Only the low 4 bits of each argument are used, e.g. high 0x1F and low 0x23 give 0xF3.
        return (byte) ((UByte.GetLowNibbleAsByte(high) << 4) | UByte.GetLowNibbleAsByte(low));
    }

    /**
     * Check if the provided value is set or not.
     *
     * @param value
     * @param position
     * @return
     */
    public static boolean getBitFromByte(byte value, byte position) {
        // Position 0 is the least significant bit; valid positions are 0..7.
        final byte mask = (byte) (1 << position);
        return ((value & mask) == mask);
    }

    /**
     * Transform a byte to a hex string representation.
     *
     * @param value
     * @return
     */
    public static String byteToHexString(byte value) {
        int v = value & 0xFF;
        // The & 0xFF and >>> keep the index in 0..15 for negative bytes, e.g. 0x0A gives "0Ah".
        return String.valueOf(hexArray[v >>> 4]) + String.valueOf(hexArray[v & 0x0F]) + "h";
    }

    /**
     * Transform a byte-array to a user-friendly string.
     *
     * @param value
     * @return
     */
    public static String byteArrayToString(byte[] value) {
        String text = "";
        // Each byte adds three characters with no separator, e.g. {0x01, 0xFF} gives "01hFFh". A
        // null array throws NullPointerException.
        for (byte aValue : value) {
            text += byteToHexString(aValue);
        }
        return text;
    }

    /**
     * Convert a signed short value into a unsigned integer.
     *
     * @param value
     * @return
     */
    public static int toUnsignedInt(short value) {
        // Java only has signed types and so we have to do
        // a little arithmetic to coerce the values into the
        // right numeric range. A short is 2 bytes, so has a
        // range from -32,768 to +32,767, but we want 0 to 65,535.
        // Thus, we AND with 2^16-1 to mask out the high-order bit.
        return value & 0xFFFF;

    }

    /**
     * Transform a array of booleans into a byte
     *
     * @param bools     Array to represent byte
     * @param bigEndian Set the first element as the most significant bit
     * @return Byte represented by the boolean array
     */
    public static byte boolsToByte(boolean[] bools, boolean bigEndian) {
        if (bools == null) {
            throw new IllegalArgumentException("array cannot be null");
        } else if (bools.length > 8) {
            throw new IllegalArgumentException("Boolean array representation of byte can not be bigger then 8");
        }
        // A short keeps 128 positive, so the right shift below does not smear a sign bit.
        short b = 0;
        if (bigEndian) {
            // bools[0] ends in bit 7; missing entries become low zero bits, e.g. {true} gives
            // 0x80.
            for (byte i = 0; i < 8; i++) {
                b = (short) (b << 1);
                if (bools.length > i) {
                    b |= (bools[i] ? 1 : 0);
                }
            }
        } else {
            // bools[0] ends in bit 0; missing entries become high zero bits, e.g. {true} gives
            // 0x01.
            for (byte i = 0; i < 8; i++) {
                b = (short) (b >> 1);
                if (bools.length > i) {
                    b |= (bools[i] ? 128 : 0);
                }
            }
        }
        return (byte) b;
    }

    /**
     * The 7-bit value kept in bits 1..7 of a byte whose bit 0 holds a flag.
     */
    public static byte getByteFromByteAndBit(byte b) {
        return (byte) ((b & 0xFF) >>> 1);
    }

    /**
     * Packs a 7-bit value into bits 1..7 and the flag into bit 0.
     */
    public static byte getByteForByteAndBit(byte value, boolean bit) {
        return (byte) ((value << 1) | (bit ? 1 : 0));
    }
}
