/*
 * Binds a server socket on construction and starts one accept thread, which spawns a handler
 * thread per connection. The loop runs until stop closes the socket, and accept failures are
 * swallowed.
 */
package be.jalrovan.simplehttpserver;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class SimpleHttpServer {

    private final Object lock = new Object();
    private ServerSocket serverSocket;

    public SimpleHttpServer(int port, ServerListener serverListener) throws IOException {
        serverSocket = new ServerSocket(port);
        startServer(serverSocket, serverListener);
    }

    public SimpleHttpServer(ServerListener serverListener) throws IOException {
        // Port 0 lets the system pick a free port; getPort reports which one.
        serverSocket = new ServerSocket(0);
        startServer(serverSocket, serverListener);
    }

    private void startServer(final ServerSocket serverSocket, final ServerListener serverListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Wakes any getPort caller waiting on the lock once the accept thread is running.
                synchronized (lock) {
                    lock.notifyAll();
                }
                while (!serverSocket.isClosed()) {
                    try {
                        // accept throws once stop closes the socket; the exception is ignored and
                        // the isClosed check ends the loop.
                        handle(serverSocket.accept(), serverListener);
                    } catch (Exception ignored) {
                    }
                }
            }
        }, "HTTP server delegator").start();
    }

    private void handle(Socket clientSocket, ServerListener serverListener) {
        new Thread(new RequestHandler(clientSocket, serverListener), "HTTP server request handler").start();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    public int getPort() {
        synchronized (lock) {
            // Waits only while serverSocket is null; an interrupt stops the wait and restores the
            // thread's interrupt flag.
            while (serverSocket == null) {
                try {
                    lock.wait();
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return serverSocket.getLocalPort();
    }

}
