package be.jalrovan.doip.audioip.upnp;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.audioip.upnp.exceptions.InvalidDiscoveryException;
import be.jalrovan.doip.audioip.upnp.interfaces.IUPnPDiscoverable;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;

public class Discovery implements Runnable {

    private static final int SSDP_PORT = 1900;
    private static final int DEFAULT_TTL = 4;
    private static final int DEFAULT_MX = 3;
    private static final String SSDP_IP = "239.255.255.250";

    /**
     * Holds IUPnPDiscoverable entries; the lookup and searchUPnpDiscoverable synchronize on the
     * list itself, because the worker reads it while callers add to it.
     */
    private final ArrayList mDevices = new ArrayList();
    private Thread mWorker;
    private MulticastSocket mSocket = null;
    /**
     * Set by stop and checked by the worker loop to end it; start resets it to false before
     * launching a new worker.
     */
    private boolean mNeedToStop = false;
    private String mIpAddress;

    public Discovery(String ipAddress) {
        this.mIpAddress = ipAddress;
        start();
    }

    public void start()
    {
        // Restarting stops a live worker first, which closes its socket and waits up to 5 seconds
        // for it to end.
        if (mWorker != null && mWorker.isAlive()) {
            stop();
        }

        try {
            // Clearing drops every device added through searchUPnpDiscoverable, so callers must
            // register devices again after a restart.
            mDevices.clear();

            mNeedToStop = false;

            mWorker = new Thread(this, "Thread: UPnP Discovery");
            mWorker.start();
        } catch (Exception e) {
            TDSMain.cu.log.critical("Failed to start UPnP discovery");
        }
    }

    public void stop()
    {
        try {
            mNeedToStop = true;

            if (mSocket != null) {
                // Close socket to abort pending read
                mSocket.close();
            }

            if (mWorker != null && mWorker.isAlive()) {
                // join waits at most 5000 ms, so stop can return while the worker is still
                // finishing.
                mWorker.join(5000);
            }
        } catch (Exception e) {
            TDSMain.cu.log.critical("Failed to stop UPnP discovery");
        }
    }

    @Override
    public void run()
    {
        try {
            // Created unbound through the null address so setReuseAddress can take effect before
            // bind, letting other SSDP listeners share port 1900.
            mSocket = new MulticastSocket(null);
            mSocket.setReuseAddress(true);

            InetAddress group = InetAddress.getByName(SSDP_IP);

            // A socket created with a null address starts unbound, so this branch only logs if
            // that does not hold, and bind still follows.
            if (mSocket.isBound()) {
                TDSMain.cu.log.error("UDP socket already bound");
            }
            mSocket.bind(new InetSocketAddress(SSDP_PORT));
            // A wildcard address leaves interface choice to the system; any other address makes
            // multicast use that local interface.
            InetAddress local = InetAddress.getByName(mIpAddress);
            if (!local.isAnyLocalAddress()) {
                mSocket.setInterface(local);
            }
            mSocket.joinGroup(group);
            mSocket.setTimeToLive(DEFAULT_TTL);

            // The loop also ends when the socket has been closed, covering a close that did not go
            // through the flag.
            while (!(mNeedToStop || mSocket.isClosed())) {
                try {
                    // A fresh 1024-byte buffer each round; a longer datagram is truncated to fit
                    // and the rest is lost.
                    byte[] buff = new byte[1024];
                    DatagramPacket udpPacket = new DatagramPacket(buff, buff.length);

                    mSocket.receive(udpPacket);

                    // Rechecked after receive returns, since stop may have been called while
                    // receive was blocked.
                    if (mNeedToStop) {
                        break;
                    }

                    // Process the received packet
                    processDatagramPacket(udpPacket);
                } catch (IOException e) {
                    if (!mNeedToStop) {
                        // Don't print message. Otherwise we would print on normal stop (when socket is closed).
                        TDSMain.cu.log.error("IOException while receiving or processing udp packet");
                    }
                } catch (Exception ee) {
                    // Any other exception is logged and the loop continues, so a single bad packet
                    // does not end the thread.
                    TDSMain.cu.log.error("Exception while receiving or processing udp packet");
                }
            }
            TDSMain.cu.log.info("UPnP discover thread stopped");
        } catch (IOException e) {
            // Setup failures in bind, setInterface or joinGroup, and IOExceptions outside the
            // per-packet try, end the thread here after the socket is closed.
            if (mSocket != null) {
                mSocket.close();
            }
            TDSMain.cu.log.error("Exception discovering UPnP audio", e);
        }
    }


    /**
     * Only packets whose trimmed first line is a NOTIFY or an HTTP 200 search reply are handled;
     * empty packets and all others are dropped silently.
     */
    private void processDatagramPacket(DatagramPacket udpPacket){
        try {
            // Read the packet contents line by line
            BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(udpPacket.getData(), udpPacket.getOffset(), udpPacket.getLength())));

            // First line is either a notification:
            // NOTIFY * HTTP/1.1
            // or a search response:
            // HTTP/1.1 200 OK

            String line = br.readLine();

            if (line == null) {
                return;
            }

            line = line.trim();
            if (!line.equals("NOTIFY * HTTP/1.1") && !line.equals("HTTP/1.1 200 OK")) return;

            DiscoveryResult result;

            // DiscoveryResult consumes the rest of the reader and throws InvalidDiscoveryException
            // when LOCATION or USN is missing; that exception is swallowed below.
            result = new DiscoveryResult(br);

            // Only devices registered earlier through searchUPnpDiscoverable are acted on, so
            // packets carrying unknown UUIDs are ignored.
            IUPnPDiscoverable device = getUPnPDiscoverable(result);

            if (device == null) {
                return;
            }

            // A byebye notify prepares the device to leave, while any other accepted packet,
            // whether an alive notify or a search reply, refreshes its address from the LOCATION
            // host.
            if (result.isByeByeNotify()) {
                device.prepareForByeBye();
            } else {
                // Update ipAddress
                device.updateIpAddress(result.getHost());

            }
        } catch (IOException e) {
            TDSMain.cu.log.error("IOException discovering UPnP, processing datagram", e);
        } catch (InvalidDiscoveryException e) {
            // Invalid discovery packets are ignored
        }
    }

    /**
     * Matches on UUID equality; if the USN yields no UUID, the exception is swallowed and null is
     * returned, just as for no match.
     */
    private IUPnPDiscoverable getUPnPDiscoverable(DiscoveryResult result)
    {
        // This method searches for the device in the list.
        // When not found, null is returned.
        try {
            synchronized(mDevices) {
                for (Object o : mDevices) {
                    IUPnPDiscoverable item = (IUPnPDiscoverable) o;

                    if (result.getUUID().equals(item.getUUID()))
                        return item;
                }
            }
        } catch (InvalidDiscoveryException e) {
        }

        return null;
    }

    public void searchUPnpDiscoverable(IUPnPDiscoverable device)
    {
        // A call made straight after construction can reach the else branch before the worker has
        // created and bound the socket.
        if(mSocket != null && mSocket.isBound() == true){

            synchronized(mDevices) {
                // contains uses equals, so an equal device is not listed twice, but the search is
                // still sent for it.
                if (!mDevices.contains(device)){
                    mDevices.add(device);
                }
            }

            try {
                InetAddress group = InetAddress.getByName(SSDP_IP);
                // For a device UUID of abc the target is uuid:abc, so only the device with that
                // UUID is asked to answer.
                String searchTarget = "uuid:" + device.getUUID();
                // MX 3 equals DEFAULT_MX and lets responders delay their reply by up to 3 seconds;
                // HOST repeats SSDP_IP and SSDP_PORT as literals.
                String packet = "M-SEARCH * HTTP/1.1\r\n" +
                        "HOST: 239.255.255.250:1900\r\n" +
                        "MAN: \"ssdp:discover\"\r\n" +
                        "MX: 3\r\n" +
                        "ST: " + searchTarget + "\r\n" +
                        "\r\n";

                byte[] toSend = packet.getBytes();
                DatagramPacket output = new DatagramPacket(toSend, toSend.length, group, SSDP_PORT);
                // Replies come back to this same socket and are handled by the worker in the same
                // way as notifies.
                mSocket.send(output);
            } catch (SocketException e) {
                TDSMain.cu.log.error("Failed to send UPnP discovery: SocketException");
            } catch (IOException e) {
                TDSMain.cu.log.error("Failed to send UPnP discovery: IOException");
            } catch(Exception e){
                TDSMain.cu.log.error("Failed to send UPnP discovery: Exception");
            }
        } else {
            TDSMain.cu.log.error("Failed to send UPnP discovery, socket is null");
        }
    }
}
