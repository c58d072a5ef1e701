/*
 * Converts between Java's signed bytes and unsigned or multi-byte big-endian values, so raw byte
 * data can be read as numbers and numbers can be written back as bytes. The readers take an array
 * and a start offset and return 0 when the bytes cannot be read; the long reader also logs an
 * error first.
 */
package Main;

/**
 * Contains methods to convert bytes with signed values to unsigned values
 */
public abstract class UByte {

	public static short ByteToShort(byte p_input){
		short result = (short)p_input;
		// Restores the unsigned value, e.g. byte -56 becomes -56+256 = 200.
		if (result < 0) result+=256;
		return result;
	}

	public static short BytesToShort(byte p_high, byte p_low){
		// Masking stops sign extension, so 0x01 and 0xFF give 0x01FF = 511; a high byte of 0x80 or
		// more wraps to a negative short.
		return (short)(((p_high & 0xff)<<8) | (p_low & 0xff));
	}

	public static long ByteToLong(byte p_input){
		return ByteToShort(p_input);
	}

	public static byte[] IntToByteArray(int p_input){
		// Most significant byte first, matching ByteArrayToInt.
		return new byte[]{(byte)((p_input & 0xff000000L)>>24L),(byte)((p_input & 0xff0000L)>>16L),(byte)((p_input & 0xff00L)>>8L),(byte)(p_input & 0xffL)};
	}

	public static byte[] LongToByteArray(long p_input){
		return new byte[]{(byte)((p_input & 0xff00000000000000L)>>56L),(byte)((p_input & 0xff000000000000L)>>48L),(byte)((p_input & 0xff0000000000L)>>40),
				(byte)((p_input & 0xff00000000L)>>32L), (byte)((p_input & 0xff000000L)>>24L),(byte)((p_input & 0xff0000)>>16L),(byte)((p_input & 0xff00L)>>8L),
				(byte)(p_input & 0xffL)};
	}

	public static long ByteArrayToLong(byte [] p_input){
		return ByteArrayToLong(p_input, 0);
	}

	public static long ByteArrayToLong(byte [] p_input, int p_startOfs){
		long result=0;
		try{
			for (int i=0; i<8; i++) {
				// Byte i fills bits (7-i)*8, so index p_startOfs is the most significant and eight
				// bytes must exist from there.
				result |= (long)(p_input[i+p_startOfs] & 0xff) << (long)((7-i)*8);
			}
		}catch (Exception e) {
			// Any failure, such as fewer than eight bytes after the offset, is logged at level 2
			// and returns 0, which a caller cannot tell from a real zero.
			TDSMain.cu.log.Log(2,"UByte: error while converting array to long");
			result = 0;
		}
		return result;
	}

	public static int ByteArrayToInt(byte [] p_input, int p_startOfs) {
		try {
			return ((p_input[p_startOfs+0] & 0xff) << 24) | ((p_input[p_startOfs+1] & 0xff) << 16) |
                    ((p_input[p_startOfs+2] & 0xff) << 8) | (p_input[p_startOfs+3] & 0xff);
		} catch (Exception e) {
			// Same as the long reader but without logging: fewer than four bytes from the offset
			// gives 0.
			return 0;
		}
	}

	public static int ByteArrayToInt(byte [] p_input) {
		return ByteArrayToInt(p_input, 0);
	}

	public static byte[] ShortToByteArray(short p_input) {
		return new byte[] { (byte)((p_input & 0xff00)>>8), (byte)(p_input & 0xff) };
	}

}
