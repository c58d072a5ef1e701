/*
 * Finds hosts by sending a discovery message over UDP and collecting the sender addresses of
 * replies that the SsdpVerification accepts. Each getHosts call opens its own socket and sends the
 * message: five times on the first run and once on later runs. It then reads replies until a
 * receive times out, and closes the socket. discover only hands that result to the listener. The
 * only state kept between calls is the first-run flag.
 */
package be.jalrovan.audiointerface.discovery;

import be.jalrovan.audiointerface.util.UdpUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Set;

public class UpnpDiscovery implements Discovery {

    private static final int DEFAULT_TIMEOUT = 5000;
    private static final int BURST_SIZE = 5;
    private static final int BURST_INTERVAL = 350; // ms

    private String discoveryMessage;
    private int timeout;
    private SsdpVerification ssdpVerification;
    /**
     * Starts true and is cleared after the first getHosts, so only the first search sends the
     * repeated burst.
     */
    private boolean isFirstDiscoveryRun;

    public UpnpDiscovery(String aDiscoveryMessage, SsdpVerification aSsdpVerification) {
        this(aDiscoveryMessage, DEFAULT_TIMEOUT, aSsdpVerification);
    }

    public UpnpDiscovery(String aDiscoveryMessage, int aTimeout, SsdpVerification aSsdpVerification) {
        discoveryMessage = aDiscoveryMessage;
        timeout = aTimeout;
        ssdpVerification = aSsdpVerification;

        isFirstDiscoveryRun = true;
    }

    @Override
    public String[] getHosts() throws IOException {
        DatagramSocket udpSocket = null;
        try {
            udpSocket = new DatagramSocket();
            udpSocket.setSoTimeout(timeout);

            // On the first run the burst is five sends, each followed by a 350 ms sleep, so about
            // 1750 ms passes before listening starts.
            broadcastMessage(discoveryMessage, udpSocket, isFirstDiscoveryRun ? BURST_SIZE : 1);

            if (isFirstDiscoveryRun) {
                isFirstDiscoveryRun = false;
            }

            boolean isTimeoutReached = false;
            // Using a set means a host that answers every burst message is listed only once.
            Set hostAddresses = new HashSet<>();
            DatagramPacket packet;

            // The socket timeout applies to each receive, so the loop keeps going as long as a
            // reply arrives within the timeout (5000 ms by default). It stops at the first silent
            // gap of that length. Other IO errors end the call and still close the socket.
            while (!isTimeoutReached) {
                try {
                    packet = UdpUtil.receivePacket(udpSocket);
                    if (ssdpVerification.isValidResponse(packet)) {
                        hostAddresses.add(packet.getAddress().getHostAddress());
                    }
                } catch (SocketTimeoutException e) {
                    isTimeoutReached = true;
                }
            }

            return (String[]) hostAddresses.toArray(new String[hostAddresses.size()]);
        } finally {
            if (udpSocket != null) {
                udpSocket.close();
            }
        }
    }

    @Override
    public void discover(HostsFoundListener aHostsFoundListener) throws IOException {
        aHostsFoundListener.notify(getHosts());
    }

    private static void broadcastMessage(String aMessage, DatagramSocket aUdpSocket, int aAmountOfBroadcasts) throws IOException {
        for (int i = 0; i < aAmountOfBroadcasts; i++) {
            UdpUtil.sendPacket(aMessage, aUdpSocket);
            // The sleep is skipped when only one message is sent. For a burst it also runs after
            // the last send.
            if (aAmountOfBroadcasts > 1) {
                try {
                    Thread.sleep(BURST_INTERVAL);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

}
