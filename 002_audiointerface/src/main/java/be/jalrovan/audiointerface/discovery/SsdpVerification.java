/*
 * Decides whether a received UDP packet counts as a valid SSDP discovery reply.
 */
package be.jalrovan.audiointerface.discovery;

import java.net.DatagramPacket;

public interface SsdpVerification {

    boolean isValidResponse(DatagramPacket aPacket);

}
