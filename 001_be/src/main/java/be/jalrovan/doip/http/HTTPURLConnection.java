/*
 * Wraps a java.net.HttpURLConnection whose connect and read timeouts are fixed when it is opened.
 * Every other method passes straight through, except that setting Content-Length also switches the
 * request body to fixed-length streaming.
 */
package be.jalrovan.doip.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * HTTP connection with connect and read timeouts set at creation, on java.net.HttpURLConnection.
 */
public class HTTPURLConnection
{
	private final HttpURLConnection connection;

	public HTTPURLConnection(URL url, int connectTimeout, int readTimeout) throws IOException
	{
		// openConnection on an http or https URL gives an HttpURLConnection; any other scheme
		// makes this cast throw ClassCastException.
		connection = (HttpURLConnection) url.openConnection();
		// Both timeouts are in milliseconds, and 0 means wait without limit.
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
	}

	public void setRequestMethod(String method) throws ProtocolException { connection.setRequestMethod(method); }
	public void setRequestProperty(String key, String value)
	{
		connection.setRequestProperty(key, value);
		// With its length known the body is streamed, so the request is on its way at flush().
		if ("Content-Length".equalsIgnoreCase(key)) {
			// The header is set before the value is parsed, so a non-numeric value throws
			// NumberFormatException with the header already in place. The body must then be
			// exactly this many bytes, or the write or close throws IOException.
			connection.setFixedLengthStreamingMode(Long.parseLong(value));
		}
	}
	public void setDoOutput(boolean doOutput) { connection.setDoOutput(doOutput); }
	public OutputStream getOutputStream() throws IOException { return connection.getOutputStream(); }
	public void connect() throws IOException { connection.connect(); }
	public InputStream getInputStream() throws IOException { return connection.getInputStream(); }
	public int getResponseCode() throws IOException { return connection.getResponseCode(); }
	public String getResponseMessage() throws IOException { return connection.getResponseMessage(); }
	public int getContentLength() { return connection.getContentLength(); }
	public void disconnect() { connection.disconnect(); }
}
