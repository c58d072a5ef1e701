package be.jalrovan.securedoipclient.data.http;

public abstract class HttpBodyData {
    private byte[] mData;
    
    private static byte[] end = ";".getBytes();

    public HttpBodyData(byte[] data) {
	this.mData = data;
    }

    /**
     * Returns the content-type
     * 
     * @return String
     */
    public abstract String getContentType();

    /**
     * Returns the content-length (without the ";")
     * 
     * @return int
     */
    public int getContentLength() {
	// Excludes the ";" that getData appends.
	return mData.length;
    }

    /**
     * Returns the data (including the ";")
     * 
     * @return byte[]
     */
    public byte[] getData() {
	// Appends the ";" terminator, so 4 data bytes yield 5 bytes, while getContentLength still
	// reports 4.
	byte[] data = new byte[mData.length + end.length];
	System.arraycopy(mData, 0, data, 0, mData.length);
	System.arraycopy(end, 0, data, mData.length, end.length);
	return data;
    }

}
