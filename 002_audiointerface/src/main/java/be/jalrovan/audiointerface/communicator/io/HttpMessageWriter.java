/*
 * Sends each outgoing envelope's Apache Commons HttpClient method to an audio host and puts the
 * response, wrapped in a new envelope, on the shared input queue. Envelopes addressed to
 * Address.ANY first get the first host of the shared host set written into their URI. write is
 * synchronized, so requests go out one at a time on the single client, with automatic retries
 * turned off and a 6-second timeout. Failures are reported to every registered
 * WriterErrorListener; timeouts and refused connections stop there, while other errors also
 * surface as MessageWritingException.
 */
package be.jalrovan.audiointerface.communicator.io;

import be.jalrovan.audiointerface.communicator.io.data.ResponseInputData;
import be.jalrovan.audiointerface.exception.MessageWritingException;
import be.jalrovan.audiointerface.message.Message;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.javahelperclasses.queue.BlockingQueue;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.httpclient.DefaultMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.params.HttpClientParams;

/**
 * Uses Apache HTTP client to perform HTTP requests against the Audio server
 */
public class HttpMessageWriter implements MessageWriter {

    /**
     * Used both as the wait for a pooled connection and as the socket read timeout.
     */
    private static final int HTTP_TIMEOUT_MILLIS = 6000;

    /**
     * Receives one response envelope per successful request.
     */
    private BlockingQueue inputQueue;
    /**
     * Shared set of known hosts; only its first element is read, for envelopes sent to
     * Address.ANY.
     */
    private TreeSet hosts;

    /**
     * One client reused for all requests; write's synchronization keeps that use sequential.
     */
    private HttpClient httpClient;

    private final List<WriterErrorListener> writerErrorListeners = new ArrayList<WriterErrorListener>();

    /**
     * Creates a new writer
     *
     * @param inputQueue the queue where the Audio messages will be added
     * @param hosts      the list of available Audio controlpoints
     */
    public HttpMessageWriter(BlockingQueue inputQueue, TreeSet hosts) {
        this.inputQueue = inputQueue;
        this.hosts = hosts;
        HttpClientParams httpClientParams = new HttpClientParams();
        httpClientParams.setConnectionManagerTimeout(HTTP_TIMEOUT_MILLIS);
        httpClientParams.setSoTimeout(HTTP_TIMEOUT_MILLIS);
        httpClient = new HttpClient(httpClientParams);
        Logger.disableApacheLogging();
    }

    @Override
    public void addErrorReportListener(WriterErrorListener listener) {
        writerErrorListeners.add(listener);
    }

    @Override
    public void close() {
        // Nothing to close
    }

    /**
     * Returns an Audio host.
     *
     * @return The first known Audio host
     */
    private String getFirstHost() {
        // TreeSet.first throws NoSuchElementException when the set is empty.
        return hosts.first().toString();
    }

    @Override
    public void removeErrorReportListener(WriterErrorListener listener) {
        writerErrorListeners.remove(listener);
    }

    /**
     * Sets the URI of the HttpMethod, injecting an Audio host if the URI contained ANY.
     *
     * @param serializedMessageEnvelope The serialized message envelope of the message
     */
    private void setFirstHost(SerializedMessageEnvelope serializedMessageEnvelope) throws MessageWritingException {
        // Every occurrence of the ANY address's URI text in the method's URI is replaced by the
        // host, and the result is set back as an unescaped URI (second argument false).
        String host = getFirstHost();
        String uri = null;
        try {
            uri = ((HttpMethod) serializedMessageEnvelope.getMessageData()).getURI().toString();
            uri = uri.replace(Address.ANY.getUri().toString(), host);
            ((HttpMethod) serializedMessageEnvelope.getMessageData()).setURI(new URI(uri, false));
        } catch (URIException e) {
            throw new MessageWritingException("Invalid message URI", host, e);
        }
    }

    /**
     * Logs the text in chunks of at most 200 characters. Example: 450 characters log as 200, 200
     * and 50; exactly 400 log as 200, 200 and an empty final line. Debug output is skipped
     * entirely when debugging is off.
     */
    public static void logLargeMessage(String string, boolean isDebug) {
        if(isDebug && !Logger.isInDebugging()) return;
        int offset = 0;
        int max = 200;
        int length = string.length();
        while (length > max) {
            if(isDebug) {
                Logger.debug(string.substring(offset, offset + max));
            } else {
                Logger.info(string.substring(offset, offset + max));
            }
            offset += max;
            length -= max;
        }
        if(isDebug) {
            Logger.debug(string.substring(offset, offset + length));
        } else {
            Logger.info(string.substring(offset, offset + length));
        }
    }

    /**
     * Performs an HTTP requests against the Audio server, and adds the response to the queue.
     *
     * @param serializedMessageEnvelope The serialized message envelope
     * @throws MessageWritingException if an error occurred executing the HTTP request
     */
    @Override
    public synchronized void write(SerializedMessageEnvelope serializedMessageEnvelope) throws MessageWritingException {
        // Done before the host is read so the request targets a concrete host; a
        // MessageWritingException from here reaches the caller without any listener being told.
        if (serializedMessageEnvelope.getAddress().equals(Address.ANY)) {
            setFirstHost(serializedMessageEnvelope);
        }
        String host = null;
        try {
            // The host is taken from the request URI, not the envelope address, and labels the
            // response envelope.
            host = ((HttpMethod) serializedMessageEnvelope.getMessageData()).getURI().getHost();
        } catch (URIException e) {
            for (WriterErrorListener errorListener : writerErrorListeners) {
                errorListener.onErrorOccurred(e, serializedMessageEnvelope);
            }
            Logger.warn("Invalid HttpMethod - host not set");
            return;
        }
        Logger.info("Sending new audio message over HTTP to host " + host);
        byte[] body;
        try {
            // Disable the automagic retry
            HttpMethod method = (HttpMethod) serializedMessageEnvelope.getMessageData();
            HttpMethodBase methodBase = (HttpMethodBase) method;
            // Zero retries and no resend after the request was sent, so each request is executed
            // at most once.
            DefaultMethodRetryHandler defaultRetryHandler = new DefaultMethodRetryHandler();
            defaultRetryHandler.setRequestSentRetryEnabled(false);
            defaultRetryHandler.setRetryCount(0);
            methodBase.setMethodRetryHandler(defaultRetryHandler);
            // Runs on the shared client; the finally block below releases the method's connection
            // on every outcome so the client can reuse it.
            httpClient.executeMethod((HttpMethod) serializedMessageEnvelope.getMessageData());
            body = ((HttpMethod) serializedMessageEnvelope.getMessageData()).getResponseBody();
            final String bodyAsString = ((HttpMethod) serializedMessageEnvelope.getMessageData()).getResponseBodyAsString();
           // The response envelope carries the request envelope inside ResponseInputData and
           // copies its originator.
           SerializedMessageEnvelope responseEnvelope = new SerializedMessageEnvelope(new Address(host), new ResponseInputData(serializedMessageEnvelope, body), Message.class, serializedMessageEnvelope.getOriginator(), bodyAsString);
            inputQueue.put(responseEnvelope);
        } catch (SocketTimeoutException e) {
            // Timeouts and refused connections are only reported to the listeners; write returns
            // normally and nothing is queued.
            Logger.warn("Audio host did not respond to HTTP request - might have moved or this is not a valid audio player");
            for (WriterErrorListener errorListener : writerErrorListeners) {
                errorListener.onErrorOccurred(e, serializedMessageEnvelope);
            }
        } catch (ConnectException e) {
            Logger.warn("Audio host did not respond to HTTP request - network connection broken");
            for (WriterErrorListener errorListener : writerErrorListeners) {
                errorListener.onErrorOccurred(e, serializedMessageEnvelope);
            }
        } catch (IOException e) {
            // Other I/O failures, like any other exception below, are reported and then rethrown
            // as MessageWritingException naming the host.
            for (WriterErrorListener errorListener : writerErrorListeners) {
                errorListener.onErrorOccurred(e, serializedMessageEnvelope);
            }
            throw new MessageWritingException("Couldn't execute Audio HTTP method", host, e);
        } catch (Exception e) {
            for (WriterErrorListener errorListener : writerErrorListeners) {
                errorListener.onErrorOccurred(e, serializedMessageEnvelope);
            }
            throw new MessageWritingException("Couldn't execute Audio HTTP method " + e.getMessage(), host, e);
        } finally {
            ((HttpMethod) serializedMessageEnvelope.getMessageData()).releaseConnection();
        }
    }
}
