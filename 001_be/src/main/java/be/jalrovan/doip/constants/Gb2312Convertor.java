package be.jalrovan.doip.constants;

import java.nio.charset.Charset;

public class Gb2312Convertor
{
	private static final Charset GB2312 = Charset.forName("GB2312");

	/** the 2 GB2312 (EUC-CN) bytes of the character highByte:lowByte; "? " when it has none */
	public static byte[] unicodeToGb2312(int lowByte, int highByte)
	{
		byte[] result = String.valueOf((char) ((highByte << 8) | lowByte)).getBytes(GB2312);
		return result.length == 2 ? result : new byte[] {'?', ' '};
	}
}
