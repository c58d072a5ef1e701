/*
 * Sends a text datagram to a fixed group address and port and receives a single reply. Both
 * methods are static, and the caller owns the socket, including its binding and any receive
 * timeout.
 */
package be.jalrovan.audiointerface.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpUtil {

    private UdpUtil() {}

    /**
     * Lies in the IPv4 multicast range; the packet goes to port 1900.
     */
    private static final String UDP_BROADCAST = "239.255.255.250";

    public static void sendPacket(String discoveryMessage, DatagramSocket udpSocket) throws IOException {

        // Uses the platform default charset.
        byte[] discoverMessageBytes = discoveryMessage.getBytes();
        DatagramPacket discoverMessagePacket = new DatagramPacket(discoverMessageBytes, discoverMessageBytes.length, InetAddress.getByName(UDP_BROADCAST), 1900);
        udpSocket.send(discoverMessagePacket);

    }

    public static DatagramPacket receivePacket(DatagramSocket udpSocket) throws IOException {

        // A datagram longer than 1024 bytes is truncated to fit, and receive blocks until a packet
        // arrives or the socket times out.
        byte[] ackMessageBytes = new byte[1024];
        DatagramPacket ackMessagePacket = new DatagramPacket(ackMessageBytes, ackMessageBytes.length);
        udpSocket.receive(ackMessagePacket);
        return ackMessagePacket;
    }
}
