package be.jalrovan.doip.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketConnect
{
	private static final int CONNECT_TIMEOUT = 10000;

	/** connects with a timeout; callers set their own read timeout */
	public static Socket createAndConnectSocket(String host, int port) throws IOException
	{
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		return socket;
	}
}
