/*
 * Serves one accepted connection on its own thread. It reads until the blank line that ends the
 * headers, parses the request line and headers from that buffer, reads the body, replies with a
 * bare 200 OK, closes the socket and only then hands the request to the listener. Header names are
 * lowercased so the content-length lookup matches any case. With a Content-Length the body is read
 * up to that count; without one it is read until the peer closes or stays silent for one second.
 */
package be.jalrovan.simplehttpserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Properties;

class RequestHandler implements Runnable {

    private Socket clientSocket;
    private ServerListener serverListener;

    RequestHandler(Socket clientSocket, ServerListener serverListener) {
        this.clientSocket = clientSocket;
        this.serverListener = serverListener;
    }

    @Override
    public void run() {
        String remoteHost = clientSocket.getInetAddress().getHostAddress();

        // Input stream of the client socket
        InputStream inputStream;
        try {
            inputStream = clientSocket.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        DataBuffer dataBuffer = new DataBuffer();

        // Parse all the necessary data
        String path;
        String method;
        Properties headers = new Properties();
        byte[] body;
        try {
            byte[] inputBuffer = new byte[8192];
            int receivedLength;
            // Reads on until the empty line that ends the headers has arrived.
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            do {
                if((receivedLength = inputStream.read(inputBuffer)) == -1) {
                    clientSocket.close();
                    return;
                }
                received.write(inputBuffer, 0, receivedLength);
            } while(!received.toString("ISO-8859-1").contains("\r\n\r\n"));
            dataBuffer.setData(received.toByteArray(), received.size());
            String line = dataBuffer.readLine();

            // Both parsers take the first line, e.g. "POST /x HTTP/1.1" gives method POST and path
            // /x.
            path = getPathFromRequest(line);
            method = getMethodFromRequest(line);

            // Read all headers
            do {
                line = dataBuffer.readLine();
                // A bare CRLF gives length 0 after stripping and ends the headers; what follows in
                // the buffer is body bytes.
                if(line.length() > 0) {
                    addHeader(headers, line);
                } else {
                    break;
                }
            } while(true);

            String contentLengthString = headers.getProperty("content-length");
            if(contentLengthString != null) {
                // receivedLength acts only as a loop flag here; it is positive because the last
                // read returned data, which lets the body loop start.
                body = readBody(inputStream, dataBuffer, receivedLength, Integer.parseInt(contentLengthString));
            } else {
                body = readBody(clientSocket, inputStream, dataBuffer, inputBuffer, receivedLength);
            }
        } catch (Exception e) {
            // Any parse or read failure closes the socket without a response and rethrows on this
            // handler thread.
            try {
                clientSocket.close();
            } catch (IOException ignored) {
            }
            throw new RuntimeException(e);
        }

        // Send OK response
        try {
            // The reply is sent and the connection closed before the listener runs, so the
            // listener cannot affect the response.
            printOK(clientSocket);
            clientSocket.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Pass data to listener
        try {
            serverListener.messageReceived(remoteHost, method, path, headers, body);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] readBody(InputStream inputStream, DataBuffer dataBuffer, int receivedLength, int contentLength) throws IOException {
        if(contentLength < 0) {
            throw new IllegalArgumentException("Request contains invalid content length");
        }
        ByteArrayOutputStream byteArrayBuilder = new ByteArrayOutputStream();
        // Bytes already buffered after the headers count first, capped at contentLength; e.g. 10
        // buffered bytes with a length of 4 keeps 4.
        byteArrayBuilder.write(dataBuffer.prepareByteArrayWithRemainingBytes(Math.min(contentLength, dataBuffer.getRemainingSize())));
        byte[] chunk = new byte[8192];
        while(byteArrayBuilder.size() < contentLength && receivedLength > 0) {
            // Each read asks only for what is still missing, so bytes past the declared length
            // stay unread.
            receivedLength = inputStream.read(chunk, 0, Math.min(chunk.length, contentLength - byteArrayBuilder.size()));
            if(receivedLength > 0) {
                byteArrayBuilder.write(chunk, 0, receivedLength);
            }
        }
        return byteArrayBuilder.toByteArray();
    }

    private static byte[] readBody(Socket clientSocket, InputStream inputStream, DataBuffer dataBuffer, byte[] inputBuffer, int receivedLength) throws IOException {
        ByteArrayOutputStream byteArrayBuilder = new ByteArrayOutputStream();
        byteArrayBuilder.write(dataBuffer.readRemaining());
        // The one-second timeout turns silence into the end of the body; a read of -1 after the
        // peer closes also ends the loop.
        clientSocket.setSoTimeout(1000);
        try {
            while(receivedLength > 0) {
                receivedLength = inputStream.read(inputBuffer);
                if(receivedLength > 0) {
                    byteArrayBuilder.write(inputBuffer, 0, receivedLength);
                }
            }
        } catch(SocketTimeoutException e) {
            /* Finished sending */
        }
        return byteArrayBuilder.toByteArray();
    }

    private static void printOK(Socket clientSocket) throws IOException {
        PrintWriter out = new PrintWriter(clientSocket.getOutputStream());
        out.print("HTTP/1.1 200 OK\r\n");
        out.print("\r\n");
        out.flush();
        out.close();
    }

    private static String getPathFromRequest(String line) {
        int start = 0;
        for(int i = 0; i < line.length(); i++) {
            if(line.charAt(i) == ' ') {
                // start marks the first space, and the path runs up to the next space, so a line
                // with a single space throws.
                start = i;
                break;
            }
        }
        for(int i = start +1; i < line.length(); i++) {
            if(line.charAt(i) == ' ') {
                return line.substring(start +1, i);
            }
        }
        throw new IllegalArgumentException("Request doesn't contain path");
    }

    private static String getMethodFromRequest(String line) {
        for(int i = 0; i < line.length(); i++) {
            if(line.charAt(i) == ' ') {
                return line.substring(0, i);
            }
        }
        throw new IllegalArgumentException("Request doesn't contain method");
    }

    private static void addHeader(Properties headers, String line) {
        for(int i = 0; i < line.length(); i++) {
            if(line.charAt(i) == ':') {
                // Splits at the first colon so values keep later colons, e.g. "Host: a:80" gives
                // host mapped to a:80; a repeated name keeps its last value.
                headers.setProperty(line.substring(0, i).toLowerCase(), line.substring(i +1).trim());
                return;
            }
        }
        throw new IllegalArgumentException("Header line doesn't contain valid header");
    }

}
