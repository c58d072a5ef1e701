/*
 * Handles the HTTP reply that lists SSH tunnel server keys. When the inherited status check passes
 * and the body is not null, it parses the body as a JSON array of SshTunnelServerKey objects. It
 * turns each one into a "hostname key" line and writes the lines to /.ssh/known_hosts; in PC debug
 * mode it only logs them. Write errors are logged inside cacheRsaKeys and not rethrown, so mResult
 * is set to true even if the file was not written. A caught parse error leaves mResult false, and
 * the lock is released afterwards in both cases.
 */
package be.jalrovan.doip.ethernet.cloud.connection.listeners;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.ethernet.cloud.SshTunnelServerKey;
import be.jalrovan.doip.ethernet.cloud.connection.LockObject;
import be.jalrovan.doip.json.JSonReadWritable;
import be.jalrovan.doip.json.JSonReadableGenerator;
import be.jalrovan.doip.json.exceptions.UnexpectedTokenException;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import be.jalrovan.securedoipclient.data.received.HttpReply;
import be.jalrovan.securedoipclient.event.HttpMessageEvent;
import be.jalrovan.securedoipclient.event.listeners.HttpMessageReceivedListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

public class HttpJsonFingerprintsReplyMessageReceivedListener extends HttpReplyMessageReceivedListener implements HttpMessageReceivedListener {
    /**
     * An absolute path at the filesystem root, not under a user's home directory.
     */
    private static final String SSH_ROOT = "/.ssh";
    /**
     * A single static factory is shared by all instances, which Jackson allows because JsonFactory
     * is thread-safe once configured.
     */
    private static JsonFactory jsonFactory = new JsonFactory();

    public HttpJsonFingerprintsReplyMessageReceivedListener(String goal, LockObject lockObject) {
        super(goal, lockObject);
    }

    @Override
    public void httpMessageReceived(HttpMessageEvent e) {
        HttpReply reply = e.getData();

        if (verifyReplyOK(reply)) {
            try {
                String data = reply.getData();
                if (data != null) {
                    cacheRsaKeys(jsonFactory.createParser(data));
                    mResult = true;
                }
            } catch (JsonParseException ignored) {
            } catch (IOException | UnexpectedTokenException ignored) {
            }
        }
        mLockObject.releaseLock();
    }

    private void cacheRsaKeys(JsonParser parser) throws UnexpectedTokenException, IOException {
        String sshTunnelServersAsText = parseTunnelServers(parser);
        // In debug mode no directory is created and no file is touched.
        if (TDSMain.cu.PCDebug) {
            TDSMain.cu.log.debug("Writing to known_hosts: " + sshTunnelServersAsText);
        } else {
            createSshDirectory();
            // write known hosts file
            BufferedWriter bufferedWriter = null;
            OutputStreamWriter knownHostsWriter = null;
            FileOutputStream knownHostsStream = null;
            try {
                // Without an append flag, the file is truncated. It ends up holding exactly the
                // lines parsed from this reply, and an empty array leaves it empty.
                knownHostsStream = new FileOutputStream(SSH_ROOT + "/known_hosts");
                // No charset is given, so the platform default encoding is used.
                knownHostsWriter = new OutputStreamWriter(knownHostsStream);
                bufferedWriter = new BufferedWriter(knownHostsWriter);
                bufferedWriter.write(sshTunnelServersAsText);
                bufferedWriter.flush();
            } catch (IOException e) {
                TDSMain.cu.log.warn("Couldn't cache server fingerprints - remote service might fail", e);
            } finally {
                try {
                    if (knownHostsStream != null) {
                        knownHostsStream.close();
                    }
                } catch (IOException ignored) {
                }
                try {
                    if (knownHostsWriter != null) {
                        knownHostsWriter.close();
                    }
                } catch (IOException ignored) {
                }
                try {
                    if (bufferedWriter != null) {
                        bufferedWriter.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The generator supplies a new SshTunnelServerKey for each array element. The raw List is
     * therefore cast element by element below.
     */
    private String parseTunnelServers(JsonParser parser) throws UnexpectedTokenException, IOException {
        List sshTunnelServers = JSonReadWritable.readArrayFromParser(parser, new JSonReadableGenerator() {
            @Override
            public JSonReadWritable generateInstance() {
                return new SshTunnelServerKey();
            }
        });
        TDSMain.cu.log.info("Parsed " + sshTunnelServers.size() + " SSH tunnel servers");

        StringBuilder sshTunnelServersAsText = new StringBuilder();
        for (Object sshTunnelServer : sshTunnelServers) {
            String rsaKey = ((SshTunnelServerKey) sshTunnelServer).getRsaKey();
            // the search for the end of the key starts after the key type prefix ("ssh-rsa ")

            // if there's a comment in the key it should not be in the cache
            int endOfKey = rsaKey.indexOf(' ', 8);
            // For "ssh-rsa ABC comment", the search from index 8 finds the space at index 11, so
            // the key becomes "ssh-rsa ABC". With no later space, or a key shorter than 8
            // characters, indexOf returns -1 and the key stays whole.
            if (endOfKey >= 0) {
                rsaKey = rsaKey.substring(0, endOfKey);
            }

            // Each line has the known_hosts form hostname, space, key, ending with a newline.
            sshTunnelServersAsText
                    .append(((SshTunnelServerKey) sshTunnelServer).getHostname())
                    .append(" ")
                    .append(rsaKey)
                    .append("\n");
        }
        return sshTunnelServersAsText.toString();
    }

    private void createSshDirectory() {
        File sshDirectory = new File(SSH_ROOT);
        if (!sshDirectory.exists()) {
            // mkdir creates only the last path element. On failure the method only warns, and the
            // FileOutputStream that follows then fails and is logged there.
            if (!sshDirectory.mkdir()) {
                TDSMain.cu.log.warn("Couldn't create server fingerprints cache directory - remote service might fail");
            }
        }
    }
}
