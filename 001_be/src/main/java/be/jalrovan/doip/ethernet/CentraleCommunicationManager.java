/*
 * Sends framed messages to peer central units over one TCP connection per unit. Producers call the
 * push methods with a central unit number; a queue holds each number at most once and wakes the
 * run loop. The run loop pops entries in a fixed priority order and drains that unit's pending
 * data from its Centrale (DO entries, clock lines, locks, controls, reports, chart items) into
 * frames. Every frame is started by createSendBuff and finished by send, which adds the length and
 * a trailing zero and hands the frame to the CentraleConnection registered for the target number.
 * addConnection and removeCentraleConnection maintain that registry under its own monitor, while
 * the queues are guarded by the manager's monitor.
 */
package be.jalrovan.doip.ethernet;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.charts.DoIPChartReport;
import be.jalrovan.doip.charts.DoIPChartRequest;
import be.jalrovan.doip.classes.JProsoftRunnableBase;
import be.jalrovan.doip.constants.Errors;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.queue.TDSLockMessage;

import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.LinkedList;

/**
 * run is the only caller of pop and of the private create methods, so all frame building happens
 * on this one consumer thread.
 */
public class CentraleCommunicationManager extends JProsoftRunnableBase {

    /**
     * Wire message types, written into header byte 1 by createSendBuff.
     */
    public static final byte IPSET = 1;
    public static final byte IPREP = 2;
    public static final byte IPLOCK = 3;
    public static final byte IPALIVE = 4;
    public static final byte IPUPDATE = 5;
    public static final byte IPCONTROL = 6;
    public static final byte IPCHARTREQUEST = 7;
    public static final byte IPCHARTREPORT = 8;
    public static final byte IPCLOCKREPORT = 9;

    /**
     * Internal queue tags carried by QueueObject. They are never sent and do not all equal the
     * wire type they lead to: QUEUE_DO produces IPSET and QUEUE_LOCK produces IPLOCK.
     */
    private static final int QUEUE_LOCK = 1;
    private static final int QUEUE_DO = 2;
    private static final int QUEUE_REPORT = 3;
    private static final int QUEUE_ALIVE = 4;
    private static final int QUEUE_UPDATE = 5;
    private static final int QUEUE_CONTROL = 6;
    private static final int QUEUE_CHART_REQUEST = 7;
    private static final int QUEUE_CHART_REPORT = 8;
    private static final int QUEUE_CLOCK_REPORT = 9;

    /**
     * Each queue holds central unit numbers that have pending work of one kind. The number is only
     * a signal; any data to send stays in that unit's Centrale lists.
     */
    private final LinkedList<Integer> doQueue = new LinkedList<>();
    private final LinkedList<Integer> lockQueue = new LinkedList<>();
    private final LinkedList<Integer> controlQueue = new LinkedList<>();
    private final LinkedList<Integer> reportQueue = new LinkedList<>();
    private final LinkedList<Integer> aliveQueue = new LinkedList<>();
    private final LinkedList<Integer> updateQueue = new LinkedList<>();
    private final LinkedList<Integer> chartRequestQueue = new LinkedList<>();
    private final LinkedList<Integer> chartReportQueue = new LinkedList<>();
    private final LinkedList<Integer> clockLineQueue = new LinkedList<>();
    /**
     * These getters return the live lists, which push and pop only touch while holding the
     * manager's monitor.
     */
    public LinkedList<Integer> getDoQueue() { return doQueue; }
    public LinkedList<Integer> getLockQueue() { return lockQueue; }
    public LinkedList<Integer> getControlQueue() { return controlQueue; }
    public LinkedList<Integer> getReportQueue() { return reportQueue; }
    public LinkedList<Integer> getAliveQueue() { return aliveQueue; }
    public LinkedList<Integer> getUpdateQueue() { return updateQueue; }
    public LinkedList<Integer> getChartRequestQueue() { return chartRequestQueue; }
    public LinkedList<Integer> getChartReportQueue() { return chartReportQueue; }
    public LinkedList<Integer> getClockLineQueue() { return clockLineQueue; }


    /**
     * Registry of open connections keyed by central unit number as an int; every access in this
     * class synchronizes on it.
     */
    private final CentraleConnectionMap centraleConnections = new CentraleConnectionMap();

    public void run() {
        try {
            // The stop flag is only re-checked after pop returns, and pop blocks while every queue
            // is empty.
            while (!mNeedToStop) {
                try {
                    QueueObject queueObject = pop();
                    // pop returns null only when its own try block caught an exception.
                    if (queueObject == null) {
                        continue;
                    }
                    // Queued numbers can be negative (see createAndSendAliveMessage), so the
                    // absolute value is used to find the Centrale.
                    Centrale centrale = TDSMain.cu.getCentralUnit((byte) Math.abs(queueObject.centralUnitNumber));
                    switch (queueObject.queue) {
                        case QUEUE_DO:
                            // The Centrale's list lock is held while the list is drained, so
                            // producers cannot add to or change it while a frame is being packed;
                            // the list is empty when the lock is released.
                            synchronized (centrale.dos) {
                                createAndSendDoOrClockMessage(centrale, IPSET, queueObject.centralUnitNumber,
                                        centrale.dos);
                            }
                            break;
                        case QUEUE_CLOCK_REPORT:
                            synchronized (centrale.clockLines) {
                                createAndSendDoOrClockMessage(centrale, IPCLOCKREPORT, queueObject.centralUnitNumber,
                                        centrale.clockLines);
                            }
                            break;
                        case QUEUE_CONTROL:
                            synchronized (centrale.controls) {
                                createAndSendLockMessage(centrale, IPCONTROL, queueObject.centralUnitNumber,
                                        centrale.controls);
                            }
                            break;
                        case QUEUE_LOCK:
                            synchronized (centrale.locks) {
                                createAndSendLockMessage(centrale, IPLOCK, queueObject.centralUnitNumber,
                                        centrale.locks);
                            }
                            break;
                        case QUEUE_REPORT:
                            // Reports and updates differ only in the wire type and the doRequest
                            // flag passed on to getReportData.
                            createAndSendReportMessages(centrale, IPREP, true);
                            break;
                        case QUEUE_ALIVE:
                            createAndSendAliveMessage(queueObject.centralUnitNumber);
                            break;
                        case QUEUE_UPDATE:
                            createAndSendReportMessages(centrale, IPUPDATE, false);
                            break;
                        case QUEUE_CHART_REPORT:
                            createAndSendChartReport(centrale, queueObject.centralUnitNumber);
                            break;
                        case QUEUE_CHART_REQUEST:
                            createAndSendChartRequest(centrale, queueObject.centralUnitNumber);
                            break;
                        default:
                            TDSMain.cu.log.info("Unknown queue object queue ID: " + queueObject.queue);
                    }
                } catch (Exception e) {
                    TDSMain.cu.log.error("CentraleCommunicationmanager, failed to create message", e);
                }
            }

            TDSMain.cu.log.info("Stopping CentraleCommunicationManager, closing connections to peer central units");
            // Connections are copied and the map is cleared under its lock; closing and joining
            // happen afterwards, so code in those threads that synchronizes on the map, such as
            // removeCentraleConnection, is not blocked.
            LinkedList<CentraleConnection> toClose = new LinkedList<>();
            synchronized (centraleConnections) {
                for (CentraleConnection cc : centraleConnections.values()) {
                    toClose.add(cc);
                }
                centraleConnections.clear();
            }
            for (CentraleConnection threadCentraleConnection : toClose) {
                threadCentraleConnection.close();
                try {
                    // Waits up to 5 s per connection; a thread still alive afterwards is only
                    // logged.
                    threadCentraleConnection.thread.join(5000);
                }
                catch (InterruptedException ignore) { }
                if (threadCentraleConnection.thread.isAlive()) {
                    TDSMain.cu.log.warn("Unable to finish connection to central unit "
                            + threadCentraleConnection.targetCentralUnitNumber);
                }
            }
        } catch (Exception e) {
            TDSMain.cu.log.error("An Exception occurred in the run method of CentraleCommunicationManager", e);
        }
    }

    // Packs the queued byte[] messages into frames; a full frame is sent and a new one is started
    private void createAndSendDoOrClockMessage(Centrale c, byte messageType, int nr, LinkedList<byte[]> dst) {
        // Payload starts at index 6. A message is added only while teller + length < 1249, which
        // keeps index teller + 1 free for the zero that send writes. Example: at teller 1200 a
        // 40-byte message fits (teller 1240); a following 10-byte one gives 1250, so the frame is
        // sent and the message is retried in a new frame. An empty list still sends one frame with
        // no payload.
        byte[] buff = createSendBuff(1250, messageType, c.centralUnitNumber);
        int teller = 6;
        while (!dst.isEmpty()) {
            byte[] message = dst.getFirst();
            if (teller + message.length < buff.length - 1) {
                System.arraycopy(message, 0, buff, teller, message.length);
                dst.removeFirst();
                teller += message.length;
            } else {
                send(buff, teller, nr);
                buff = createSendBuff(1250, messageType, c.centralUnitNumber);
                teller = 6;
            }
        }
        send(buff, teller, nr);
    }

    /**
     * The same buffer is reused for every frame, so each getReportData call overwrites the
     * previous contents. At most 100 frames are sent per call, even if negative lengths keep
     * coming.
     */
    private void createAndSendReportMessages(Centrale c, byte messageType, boolean doRequest) {
        byte[] _buf = createSendBuff(2500, messageType, c.centralUnitNumber);
        // A negative length means more report data follows
        int maxLoopCount = 100;
        while (maxLoopCount-- > 0) {
            int len = c.getReportData(_buf, doRequest);

            if (len >= 0) {
                // Report frames are routed by c.centralUnitNumber rather than by the queued number
                // used elsewhere.
                send(_buf, len, c.centralUnitNumber);
                break;
            } else {
                send(_buf, -len, c.centralUnitNumber);
            }
        }
    }

    private void createAndSendAliveMessage(int nr) {
        // The header destination byte keeps the sign of nr while the connection lookup uses its
        // absolute value. Example: nr = -3 writes byte 0xFD and sends on the connection for unit
        // 3. With teller 6 the length field becomes 7.
        byte[] alive = createSendBuff(10, IPALIVE, nr);
        send(alive, 6, Math.abs(nr));
    }

    // Packs the queued lock messages (4 bytes each) into frames; a full frame is sent and a new one is started
    private void createAndSendLockMessage(Centrale c, byte messageType, int nr, LinkedList<TDSLockMessage> dst) {
        // Each lock entry takes 4 bytes: function, address number as high then low byte, and lock
        // target. Example: number 0x0123 gives 0x01, 0x23. The same 1249 bound as in
        // createAndSendDoOrClockMessage applies.
        byte[] buff = createSendBuff(1250, messageType, c.centralUnitNumber);
        int teller = 6;
        while (!dst.isEmpty()) {
            TDSLockMessage lmess = dst.getFirst();
            if (teller + 4 < buff.length - 1) {
                buff[teller] = lmess.address.function;
                buff[teller + 1] = (byte) ((lmess.address.number & 0xff00) >> 8);
                buff[teller + 2] = (byte) ((lmess.address.number & 0xff));
                buff[teller + 3] = lmess.mLockTarget;
                dst.removeFirst();
                teller += 4;
            } else {
                send(buff, teller, nr);
                buff = createSendBuff(1250, messageType, c.centralUnitNumber);
                teller = 6;
            }
        }
        send(buff, teller, nr);
    }

    private void createAndSendChartReport(Centrale c, int nr) {

        // Only one report is sent per pass. If more remain, the unit is pushed again so the rest
        // follow on later passes, and higher-priority queues can be served in between.
        DoIPChartReport chartReport = null;
        synchronized (c.chartReports) {
            chartReport = c.chartReports.getFirst();
            c.chartReports.removeFirst();
        }
        if (!c.chartReports.isEmpty())
            pushChartReport(nr);
        if (chartReport != null) {
            byte[] rep = chartReport.GetReportData();
            // Buffer size is 7 plus payload, and send is given size minus 2. Example: a 10-byte
            // report gives a 17-byte buffer and teller 15; send raises it to 16, writes 16 as the
            // length and puts the zero at index 16, the last byte.
            byte[] buff = createSendBuff(7 + rep.length, IPCHARTREPORT, c.centralUnitNumber);
            System.arraycopy(rep, 0, buff, 6, rep.length);
            send(buff, buff.length-2, nr);
            TDSMain.cu.log.info("Sending Chart report data to " + nr + " len=" + buff.length);
        }
    }

    private void createAndSendChartRequest(Centrale c, int nr) {

        DoIPChartRequest chartRequest = null;
        synchronized (c.chartRequests) {
            chartRequest = c.chartRequests.getFirst();
            c.chartRequests.removeFirst();
        }
        if (!c.chartRequests.isEmpty())
            pushChartRequest(nr);
        if (chartRequest != null) {
            byte[] requestData = chartRequest.GetRequestData();
            // Same framing as the chart report: one request per pass, with the unit re-pushed
            // while more are waiting.
            byte[] buff = createSendBuff(7 + requestData.length, IPCHARTREQUEST, c.centralUnitNumber);
            System.arraycopy(requestData, 0, buff, 6, requestData.length);
            send(buff, buff.length-2, nr);
            TDSMain.cu.log.info("Sending Chart request data from to " + nr + " len=" + buff.length);
        }
    }

    /**
     * Header layout: byte 0 fixed at 2, byte 1 message type, bytes 2–3 length (filled in later by
     * send), byte 4 this unit's cpu value, byte 5 destination truncated to a byte. Payload begins
     * at index 6.
     */
    private byte[] createSendBuff(int lengte, byte messageType, int destNumber) {
        byte[] buff = new byte[lengte];
        buff[0] = 2;
        buff[1] = messageType;
        buff[4] = TDSMain.cu.getCpu();
        buff[5] = (byte) destNumber;
        return buff;

    }

    /**
     * teller is the number of bytes used. It is incremented and stored big-endian as the length,
     * and a zero is written at that index, so the caller must leave index teller + 1 inside the
     * buffer. Example: teller 300 becomes 301 (0x01, 0x2D) with buff[301] = 0. If no connection is
     * registered for c, the frame is silently dropped.
     */
    public void send(byte[] buff, int teller, int c) {
        teller += 1;
        buff[2] = (byte) ((teller & 0xff00) >> 8);
        buff[3] = (byte) (teller&0xff);
        buff[teller] = 0;
        CentraleConnection centraleConnection = null;
        synchronized (centraleConnections) {
            centraleConnection = centraleConnections.get(c);
        }
        if (centraleConnection != null)
            centraleConnection.send(buff, teller);
    }

    /**
     * The peer is identified only by matching its IP address against the configured central units;
     * the first match wins.
     */
    public void addConnection(Socket socket) {
        String ip = socket.getInetAddress().getHostAddress();
        Centrale foundCentrale = null;
        synchronized (centraleConnections) {
            Centrale[] list = TDSMain.cu.getCentralUnits();
            for (Centrale centrale:list) {
                if (centrale.ipAddress.equals(ip)) {
                    foundCentrale = centrale;

                    CentraleConnection centraleConnection = centraleConnections.get((int) centrale.centralUnitNumber);
                    if (centraleConnection != null) {
                        TDSMain.cu.log.info("Adding connection to "
                                + centrale.centralUnitNumber + " (" + ip + "), removing existing connection");
                        // Marking the old connection activeClosed makes removeCentraleConnection
                        // ignore it, so its shutdown neither removes the replacement's map entry
                        // nor flags that unit's devices.
                        centraleConnection.activeClosed = true;
                        centraleConnection.close();
                        centraleConnections.remove((int) centrale.centralUnitNumber);
                    }
                    break;
                }
            }
        }
        try {
            if (foundCentrale != null) {
                // Disables Nagle's algorithm so small frames are sent without delay.
                socket.setTcpNoDelay(true);
                CentraleConnection cc = new CentraleConnection(socket, this, foundCentrale.centralUnitNumber);
                synchronized (centraleConnections) {
                    TDSMain.cu.log.info("CentraleCommunicationManager: adding a connection to the list, central unit = " + foundCentrale.centralUnitNumber + ", key = " + foundCentrale.centralUnitNumber + " (" + ip + ")");
                    centraleConnections.put((int) foundCentrale.centralUnitNumber, cc);
                }
                // A CentraleUpdater thread is started for every newly registered connection.
                CentraleUpdater cenup = new CentraleUpdater(foundCentrale, false);
                Thread cenupt = new Thread(cenup,"CentraleUpdater " + foundCentrale.centralUnitNumber);
                cenupt.start();

            } else {
                TDSMain.cu.log.info("A central unit connection was made from a device that is not in the central unit list " + socket.getRemoteSocketAddress());
                // Sockets from addresses not in the central unit list are closed without being
                // registered.
                socket.close();
            }

        } catch (Exception e) {
            // Any failure in setting up the connection is only logged as critical.
            TDSMain.cu.log.critical("Problem adding the Central unit connection to the connection list");
        }
    }

    /**
     * Closes only the client socket and leaves the map entry in place. If nr has no connection,
     * the resulting exception is caught by the second handler and logged as a warning.
     */
    public void closeSocket(int nr) {
        synchronized (centraleConnections) {
            CentraleConnection cc = centraleConnections.get(nr);
            try {
               cc.client.close();
            } catch (IOException ie) {
                TDSMain.cu.log.warn("Failed to close connection to central unit " + cc.targetCentralUnitNumber);
            } catch (Exception ex) {
                TDSMain.cu.log.warn("Failed to close connection to " + nr, ex);
            }
        }
    }

    public void removeCentraleConnection(CentraleConnection cc) {
        // Converts the byte unit number to the Integer key type used by the map.
        Integer i = (int) cc.targetCentralUnitNumber;
        synchronized (centraleConnections) {
            // The entry is removed by key only when the connection was not replaced by
            // addConnection. Every device whose address belongs to that unit then gets
            // ERROR_DEV_CENTRAL.
            if (centraleConnections.containsKey(i) && cc.activeClosed == false) {
                centraleConnections.remove(i);
                TDSMain.cu.log.info("Connection to central unit " + cc.targetCentralUnitNumber
                        + " removed, remaining = " + centraleConnections.size());
                Enumeration e = TDSMain.cu.getDevices();
                while (e.hasMoreElements()) {
                    TTDevice dev = (TTDevice) e.nextElement();
                    if (dev.getAddress().centrale == cc.targetCentralUnitNumber)
                        dev.setError(Errors.ERROR_DEV_CENTRAL);
                }
            } else {
                TDSMain.cu.log.info(
                        "CentraleCommunicationManager.removeCentraleConnection(): Connection to central unit "
                                + cc.targetCentralUnitNumber + " does not exist, remaining = "
                                + centraleConnections.size());
            }
        }
    }

    /**
     * Duplicates are dropped, because one drain sends everything queued for the unit at that
     * moment. Example: two pushDo(4) calls before the loop runs leave one entry, and one pass
     * empties centrale.dos. notifyAll wakes pop.
     */
    public void pushDo(int nr) {
        synchronized (this) {
            if (!doQueue.contains(nr)) {
                doQueue.add(nr);
                this.notifyAll();
            }
        }
    }

    public void pushLock(int nr) {
        synchronized (this) {
            if (!lockQueue.contains(nr)) {
                lockQueue.add(nr);
                this.notifyAll();
            }
        }
    }

    public void pushControl(int nr) {
        synchronized (this) {
            if (!controlQueue.contains(nr)) {
                controlQueue.add(nr);
                this.notifyAll();
            }
        }
    }

    public void pushReport(int nr) {
        synchronized (this) {
            if (!reportQueue.contains(nr)) {
                reportQueue.add(nr);
                this.notifyAll();
            }
        }
    }

    public void pushAlive(int nr) {
        synchronized (this) {
            if (!aliveQueue.contains(nr)) {
                aliveQueue.add(nr);
                this.notifyAll();
            }
        }
    }

    public void pushUpdate(int nr) {
        synchronized (this) {
            if (!updateQueue.contains(nr)) {
                updateQueue.add(nr);
                this.notifyAll();
            }
        }
    }

    public void pushChartRequest(int nr) {
        synchronized (this) {
            if (!chartRequestQueue.contains(nr)) {
                chartRequestQueue.add(nr);
                this.notifyAll();
            }
        }
    }

    public void pushChartReport(int nr) {
        synchronized (this) {
            if (!chartReportQueue.contains(nr)) {
                chartReportQueue.add(nr);
                this.notifyAll();
            }
        }
    }
    public void pushClockLineReport(int nr) {
        synchronized (this) {
            if (!clockLineQueue.contains(nr)) {
                clockLineQueue.add(nr);
                this.notifyAll();
            }
        }
    }

    // Blocks until a queue has an entry, then takes one in priority order
    private QueueObject pop() {
        // Interrupts are ignored and the wait repeats until some queue is non-empty. The priority
        // order is: lock, control, chart request, chart report, report, clock line, alive, update,
        // DO.
        QueueObject obj = null;
        synchronized (this) {
            try {
                while (lockQueue.isEmpty() && controlQueue.isEmpty() && chartRequestQueue.isEmpty() && chartReportQueue.isEmpty() && reportQueue.isEmpty() && clockLineQueue.isEmpty() && aliveQueue.isEmpty() && updateQueue.isEmpty() && doQueue.isEmpty()) {
                    try {
                        this.wait();
                    }
                    catch (InterruptedException ignore){  }
                }
                if (!lockQueue.isEmpty()) {
                    obj = new QueueObject(lockQueue.removeFirst(), QUEUE_LOCK);
                } else if (!controlQueue.isEmpty()) {
                    obj = new QueueObject(controlQueue.removeFirst(), QUEUE_CONTROL);
                } else if (!chartRequestQueue.isEmpty()) {
                    obj = new QueueObject(chartRequestQueue.removeFirst(), QUEUE_CHART_REQUEST);
                } else if (!chartReportQueue.isEmpty()) {
                    obj = new QueueObject(chartReportQueue.removeFirst(), QUEUE_CHART_REPORT);
                } else if (!reportQueue.isEmpty()) {
                    obj = new QueueObject(reportQueue.removeFirst(), QUEUE_REPORT);
                } else if (!clockLineQueue.isEmpty()) {
                    obj = new QueueObject(clockLineQueue.removeFirst(), QUEUE_CLOCK_REPORT);
                } else if (!aliveQueue.isEmpty()) {
                    obj = new QueueObject(aliveQueue.removeFirst(), QUEUE_ALIVE);
                } else if (!updateQueue.isEmpty()) {
                    obj = new QueueObject(updateQueue.removeFirst(), QUEUE_UPDATE);
                } else if (!doQueue.isEmpty()) {
                    obj = new QueueObject(doQueue.removeFirst(), QUEUE_DO);
                }
            } catch (Exception e) {
                TDSMain.cu.log.warn("Exception in CentraleCommunicationManager#pop", e);
            }
            return obj;
        }
    }

    /**
     * Pairs a unit number with the queue it came from so that run can choose the message type.
     */
    private class QueueObject {
        final int centralUnitNumber;
        final int queue;

        QueueObject(int centralUnitNumber, int queue) {
            this.centralUnitNumber = centralUnitNumber;
            this.queue = queue;
        }
    }

    /**
     * Same check as containsKey but for a byte number. The byte is sign-extended, so values above
     * 127 become negative keys.
     */
    public boolean hasConnectionToCentralUnit(byte centraleNr) {
        synchronized (centraleConnections) {
            return centraleConnections.containsKey((int) centraleNr);
        }
    }

    @Override
    protected String getName() {
        return "CentraleCommunicationManager thread";
    }

    @Override
    protected long getJoinDelayInMillis() {
        // Join timeout reported to the base class: 10 * 1000 ms = 10 s.
        return 10 * 1000;
    }

    /**
     * Same check as hasConnectionToCentralUnit, taking the int key directly.
     */
    public boolean containsKey(int id) {
        synchronized (centraleConnections) {
            return centraleConnections.containsKey(id);
        }
    }

}
