/*
 * Opens a TLS socket to a gateway and runs a line-based text handshake over it. It sends "hello",
 * reads one reply line, checks the host name against the session, sends "username:password" and
 * reads a colon-separated answer. An "ok" or "redirect" answer becomes a SecureConnectionInfo
 * carrying token, key, host and port. A "reset" answer starts the whole sequence again against the
 * host and port the server named. Closing the reader and writer closes the socket, so the returned
 * object carries only data and not the connection.
 */
package be.jalrovan.securedoipclient.communication;

import be.jalrovan.javahelperclasses.NumberParser;
import be.jalrovan.securedoipclient.Logger;
import be.jalrovan.securedoipclient.exceptions.CryptoException;
import be.jalrovan.securedoipclient.exceptions.HandShakeFailedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class SslInitializer {
    /**
     * Passed as the fallback argument to NumberParser.tryParseInt for the port fields of the
     * server's answer.
     */
    private static final int DEFAULT_PORT = 9000;
    private static final String HELLO = "hello";

    private SslInitializer() {

    }

    /**
     * Takes the socket factory from an initialised SSLContext and hands off to the private
     * overload, which may call itself on a reset answer. soTimeout is in milliseconds and bounds
     * each blocking readLine.
     */
    static SecureConnectionInfo connectSsl(SSLContext context, String url, int port, String username, String password, int soTimeout) throws CryptoException, IOException, HandShakeFailedException {
        Logger.debug("DoIPSec: Creating SSL factory");

        if (context == null) {
            Logger.critical("DoIPSec: No SSL context available");
        }

        SSLSocketFactory factory = context.getSocketFactory();
        Logger.debug("DoIPSec: Created SSL factory");

        return connectSsl(factory, url, port, username, password, soTimeout);
    }

    private static SecureConnectionInfo connectSsl(SSLSocketFactory factory, String url, int port, String username, String password, int soTimeout) throws IOException, CryptoException, HandShakeFailedException {
        Logger.debug("DoIPSec: creating SSL socket to: " + url + ":" + port);
        SSLSocket sslSocket = (SSLSocket) factory.createSocket(url, port);
        // With a nonzero timeout, a silent server makes readLine throw SocketTimeoutException,
        // which is an IOException, instead of blocking forever.
        sslSocket.setSoTimeout(soTimeout);

        Logger.debug("DoIPSec: created SSL socket to: " + url + ":" + port);

        PrintWriter writer = new PrintWriter(sslSocket.getOutputStream());
        writer.println(HELLO);
        writer.flush();
        Logger.debug("DoIPSec: sent hello");

        BufferedReader reader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
        // The content of this first reply is never inspected; only its arrival matters before the
        // host name check.
        String result = reader.readLine();
        Logger.debug("DoIPSec: got response - verifying hostname");

        // verify hostname
        SslHostNameVerifier verifier = new SslHostNameVerifier();
        // The check runs after the hello exchange but before the credentials are sent, so a server
        // whose name does not match never receives the username and password.
        if (!verifier.verify(url, sslSocket.getSession())) {
            sslSocket.close();
            throw new CryptoException("Hostname verification failed", null);
        }

        String toSend = username + ":" + password;
        writer.println(toSend);
        writer.flush();
        Logger.debug("DoIPSec: init");

        result = reader.readLine();
        reader.close();
        writer.close();

        if (result == null) {
            throw new HandShakeFailedException("Handshake rejected by server");
        }

        // A reply with no colon is rejected before splitting. Example: "ok:T:K:gw:9001" splits
        // into five fields: token T, key K, host gw, port 9001. "reset:gw2:9002" reconnects to gw2
        // on port 9002. Too few fields cause IndexOutOfBoundsException, which becomes a
        // CryptoException that includes the raw reply.
        int index = result.indexOf(':');
        if (index == -1) {
            throw new IOException();
        }

        String[] parts = result.split(":");

        try {
            if (parts[0].equalsIgnoreCase("ok") || parts[0].equalsIgnoreCase("redirect")) {
                return new SecureConnectionInfo(parts[1], parts[2], parts[3], NumberParser.tryParseInt(parts[4], DEFAULT_PORT));
            } else if (parts[0].equalsIgnoreCase("reset")) {
                // reconnect to new gateway.
                return connectSsl(factory, parts[1], NumberParser.tryParseInt(parts[2], DEFAULT_PORT), username, password, soTimeout);
            }
        } catch (IndexOutOfBoundsException e) {
            throw new CryptoException("Message content length, not as excpected for result" + result, e);
        }

        // Any other first field ends up here.
        throw new CryptoException("Unexpected result: " + parts[0], null);
    }
}
