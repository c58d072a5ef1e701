package be.jalrovan.securedoipclient.data.received;

/**
 * This class contains an HTTP reply: its status code and data.
 * 
 */
public class HttpReply {

	/**
	 * Held as a short, which fits three-digit HTTP status codes.
	 */
	private short mStatusCode;
	private String mData;

	public HttpReply(short statusCode, String data) {
		mStatusCode = statusCode;
		mData = data;
	}

	public short getStatusCode() {
		return mStatusCode;
	}

	public String getData() {
		return mData;
	}

}
