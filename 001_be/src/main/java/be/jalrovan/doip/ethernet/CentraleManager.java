/*
 * Sends this unit's pending lock, control, DO, report, update, alive, chart and clock-line data to
 * the other central units, over one TCP connection per unit. Callers push a unit number onto one
 * of nine queues. The run thread pops the highest-priority entry, drains that Centrale's matching
 * pending list into framed byte buffers and hands them to the CentraleConnection stored in
 * mConnections. AddConnection and CloseSocket keep mConnections in step with live sockets, and
 * CentraleConnector relies on the same map to decide which units to reconnect. The push methods
 * and pop share this object's monitor for queue access and wake-up.
 */
package be.jalrovan.doip.ethernet;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.charts.DoIPChartReport;
import be.jalrovan.doip.charts.DoIPChartRequest;
import be.jalrovan.doip.classes.JProsoftRunnableBase;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.queue.TDSEthernetMessage;
import be.jalrovan.doip.queue.TDSLockMessage;

import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *
 *	The CentraleManager class is one of the most important classes with regard
 *	to communication with other central units.  It takes care of
 *	sending the local information to all the other central units.
 *
 *	This is done through the uses of message queues.  Those can be appended with
 *	new objects using the push methods and removed by pop calls.  A central unit
 *	that is already queued is not queued a second time, so pending messages
 *	for it are sent together.
 *
 *	AddConnection creates a new CentraleConnection object using the received socket.
 *
 *	When the thread is asked to stop, all connections are closed.
 *
 */


public class CentraleManager extends JProsoftRunnableBase {
    /**
     * Frame type codes that CreateSendBuff writes into byte 1 of each outgoing frame; each run
     * handler uses the one that matches its queue.
     */
    public	static  final	byte		IPSET = 1;
    public	static	final	byte		IPREP = 2;
    public	static  final	byte  		IPLOCK = 3;
    public	static	final	byte		IPALIVE = 4;
    public	static	final	byte		IPUPDATE = 5;
    public	static	final	byte		IPCONTROL = 6;
    public	static	final	byte		IPCHARTREQUEST = 7;
    public  static  final   byte    IPCHARTREPORT = 8;
    public  static  final   byte    IPCLOCKREPORT = 9;

    /**
     * Internal tags that pop stores in Qobject.Q so run can switch to the matching handler; they
     * are never written into a frame.
     */
    private static final int Q_LOCK = 1;
    private static final int Q_DO = 2;
    private static final int Q_REPORT = 3;
    private static final int Q_ALIVE = 4;
    private static final int Q_UPDATE = 5;
    private static final int Q_CONTROL = 6;
    private static final int Q_CHARTREQUEST = 7;
    private static final int Q_CHARTREPORT = 8;
    private static final int Q_CLOCKREPORT = 9;

    /**
     * Each queue holds Integer central unit numbers, at most one entry per number, because every
     * push method checks contains before adding. Access goes through this object's monitor in the
     * push methods and in pop.
     */
    private Vector DoQ = new Vector();
    private Vector LockQ = new Vector();
    private Vector ControlQ = new Vector();
    private Vector ReportQ = new Vector();
    private Vector AliveQ = new Vector();
    private Vector UpdateQ = new Vector();
    private Vector ChartRequestQ = new Vector();
    private Vector ChartReportQ = new Vector();
    private Vector ClockLineQ= new Vector();
    /**
     * Run looks entries up by the absolute value of the queued number, and AddConnection scans the
     * values to match a peer IP address.
     */
    public  Hashtable mCentrales = new Hashtable();		//int (=cpu), Centrale
    /**
     * AddConnection and CloseSocket write this map under its own monitor. CentraleConnector reads
     * it to decide which units to reconnect and which to check with Alive messages, and Send uses
     * it to find the target connection.
     */
    public  Hashtable mConnections = new Hashtable();	//int (=cpu), CentraleConnection

    public void run() {
        Qobject queueObject;
        byte[] buff;
        int teller;
        Centrale c;
        TDSLockMessage lockmess;
        boolean rep;

        try {
            /** Now it is necessary to loop through the central unit collection:
             * 1)
             * Check for up/down (alive) information and act on that...
             * 2)
             * Send DO commands, locks and read commands...
             */
            while(!mNeedToStop) {
                // The inner try logs a message that fails and lets the loop keep serving the
                // queues.
                try {
                    //retrieve from the queues
                    queueObject = pop();
                    // Pop returns null when it wakes with nothing queued or is interrupted; the
                    // loop then checks mNeedToStop and pops again.
                    if(queueObject != null) {
                        // The absolute value lets a negative queued number find the same Centrale.
                        // If no Centrale has that number, c is null, and the first access to it in
                        // a handler throws; the inner catch logs that.
                        c = (Centrale)mCentrales.get(new Integer(Math.abs(queueObject.Centrale)));

                        switch(queueObject.Q) {
                            //Send a lock message
                            case Q_LOCK:
                                // Bytes 0 to 5 are the header from CreateSendBuff, so lock entries
                                // start at offset 6.
                                buff = CreateSendBuff(1250, IPLOCK, c.mNr);
                                teller = 6;
                                // The lock on mLocks is held while the list is drained and every
                                // frame is sent, so other code that synchronizes on that list
                                // waits until it is empty.
                                synchronized (c.mLocks) {
                                    while(c.mLocks.size() > 0) {
                                        lockmess = (TDSLockMessage)c.mLocks.get(0);

                                        //Add lock to buffer...
                                        if(teller + 4 < buff.length - 1) {
                                            // Each lock takes 4 bytes: function, number high byte,
                                            // number low byte, lock target. The fit test keeps a
                                            // spare byte for the zero that Send writes after the
                                            // data. With 1250 bytes, 310 locks fit, teller ends at
                                            // 1246, and Send counts 1247.
                                            buff[teller] = lockmess.mAdres.fnc;
                                            buff[teller + 1] = (byte)((lockmess.mAdres.number & 0xFF00) >> 8);
                                            buff[teller + 2] = (byte)(lockmess.mAdres.number & 0x00FF);
                                            buff[teller + 3] = lockmess.mLockTarget;

                                            // An entry is removed only after it is in the buffer,
                                            // so a lock that did not fit stays first in the list
                                            // for the next frame.
                                            c.mLocks.remove(0);

                                            //increase teller
                                            teller += 4;
                                        }
                                        else {
                                            // Buffer full: send what is there and start a fresh
                                            // frame with the same header; the loop then retries
                                            // the same entry.
                                            this.Send(buff, teller, new Integer(queueObject.Centrale));
                                            buff = CreateSendBuff(1250, IPLOCK, c.mNr);
                                            teller = 6;
                                        }
                                    }
                                    // This send happens even when nothing was added; the frame
                                    // then holds only the header, and Send counts 7.
                                    this.Send(buff, teller, new Integer(queueObject.Centrale));
                                }
                                break;

                            // Same packing as the lock case, 4 bytes per entry taken from
                            // mControls, but framed with type IPCONTROL.
                            case Q_CONTROL:
                                buff = CreateSendBuff(1250, IPCONTROL, c.mNr);
                                teller = 6;
                                synchronized (c.mControls) {
                                    while(c.mControls.size() > 0) {
                                        lockmess = (TDSLockMessage)c.mControls.get(0);

                                        //Add control to buffer...
                                        if(teller + 4 < buff.length - 1) {
                                            buff[teller] = lockmess.mAdres.fnc;
                                            buff[teller + 1] = (byte)((lockmess.mAdres.number & 0xFF00) >> 8);
                                            buff[teller + 2] = (byte)(lockmess.mAdres.number & 0x00FF);
                                            buff[teller + 3] = lockmess.mLockTarget;

                                            c.mControls.remove(0);

                                            //increase teller
                                            teller += 4;
                                        }
                                        else {
                                            this.Send(buff, teller, new Integer(queueObject.Centrale));
                                            buff = CreateSendBuff(1250, IPCONTROL, c.mNr);
                                            teller = 6;
                                        }
                                    }
                                    this.Send(buff, teller, new Integer(queueObject.Centrale));
                                }
                                break;

                            //Send a DO message
                            case Q_DO:
                                buff = CreateSendBuff(1250, IPSET, c.mNr);
                                teller = 6;
                                synchronized (c.mDos) {
                                    while(c.mDos.size() > 0) {
                                        // DO messages vary in length and are copied whole; one
                                        // that does not fit the remaining space goes first into
                                        // the next frame.
                                        byte[] mess = ((TDSEthernetMessage)c.mDos.get(0)).GetMessageData();

                                        //Add message to buffer...
                                        if(teller + mess.length < buff.length - 1) {
                                            System.arraycopy(mess, 0, buff, teller, mess.length);
                                            c.mDos.remove(0);
                                            teller += mess.length;
                                        }
                                        else {
                                            this.Send(buff, teller, new Integer(queueObject.Centrale));
                                            buff = CreateSendBuff(1250, IPSET, c.mNr);
                                            teller = 6;
                                        }
                                    }
                                    this.Send(buff, teller, new Integer(queueObject.Centrale));
                                }
                                break;

                            //Read a TT-Device state from central unit c
                            case Q_REPORT:
                            case Q_UPDATE:
                                // Reports and updates share one handler; they differ only in the
                                // frame type and the rep flag passed to getReportData.
                                if (queueObject.Q == Q_REPORT) {
                                    buff = CreateSendBuff(2500, IPREP, c.mNr);
                                }
                                else {
                                    buff = CreateSendBuff(2500, IPUPDATE, c.mNr);
                                }

                                teller = 6;
                                rep = true;
                                if(queueObject.Q == Q_UPDATE) {
                                    rep = false;
                                }

                                // getReportData fills buff and returns a length. A non-negative
                                // result is the last part and ends the loop; a negative one is
                                // sent with its sign removed, and another call follows. The
                                // counter caps this at 100 calls. Both sends go to c.mNr rather
                                // than to the queued number.
                                for(int beveiliging = 100; beveiliging > 0; beveiliging--){
                                    int len = c.getReportData(buff, rep);
                                    if (len >= 0){
                                        this.Send(buff, len, new Integer(c.mNr));
                                        break;
                                    }else{
                                        this.Send(buff, len * -1, new Integer(c.mNr));
                                    }
                                }
                                break;

                            //Send an Alive message
                            case Q_ALIVE:
                                // The destination byte takes the number as it was queued, while
                                // the frame goes to the connection for the absolute value of
                                // c.mNr. Only the 6 header bytes are counted, so Send reports a
                                // length of 7.
                                buff = CreateSendBuff(10, IPALIVE, queueObject.Centrale);
                                this.Send(buff, 6, new Integer(Math.abs(c.mNr)));
                                break;

                            case Q_CHARTREQUEST:
                                //Remove from chartrequest queue and send one by one
                                DoIPChartRequest req = null;
                                // Only one request is taken per pop, so locks and controls queued
                                // in the meantime get their turn before the next chart request.
                                synchronized(c.mChartRequests) {
                                    req = (DoIPChartRequest)c.mChartRequests.get(0);
                                    c.mChartRequests.remove(0);
                                }
                                //If we have more, push one more on the queue
                                if(c.mChartRequests.size() > 0) this.pushChartRequest(queueObject.Centrale);
                                if(req != null) {
                                    byte[] data = req.GetRequestData();
                                    // The buffer is the 6-byte header, the data and one spare
                                    // byte. Passing buff.length - 2 makes Send's increment land on
                                    // the last index. For 10 data bytes the buffer is 17 long and
                                    // 15 is passed; the length field then says 16, and index 16 is
                                    // zeroed.
                                    buff = CreateSendBuff(7 + data.length, IPCHARTREQUEST, c.mNr);
                                    System.arraycopy(data, 0, buff, 6, data.length);
                                    this.Send(buff, buff.length - 2, new Integer(queueObject.Centrale));
                                }
                                break;

                            case Q_CHARTREPORT:
                                //Remove from chartreport queue and send one by one
                                DoIPChartReport crep = null;
                                // Same one-per-pop handling as chart requests, with report data
                                // and type IPCHARTREPORT.
                                synchronized(c.mChartReports) {
                                    crep = (DoIPChartReport)c.mChartReports.get(0);
                                    c.mChartReports.remove(0);
                                }
                                //If we have more, push one more on the queue
                                if(c.mChartReports.size() > 0) this.pushChartReport(queueObject.Centrale);
                                if(crep != null) {
                                    byte[] data = crep.GetReportData();
                                    buff = CreateSendBuff(7 + data.length, IPCHARTREPORT, c.mNr);
                                    System.arraycopy(data, 0, buff, 6, data.length);
                                    this.Send(buff, buff.length - 2, new Integer(queueObject.Centrale));
                                }
                                break;

                            case Q_CLOCKREPORT:
                                // Clock lines are ready-made byte arrays, packed whole like DO
                                // messages into 1250-byte frames of type IPCLOCKREPORT.
                                buff = CreateSendBuff(1250, IPCLOCKREPORT, c.mNr);
                                teller = 6;
                                synchronized(c.mClockLines) {
                                    while(c.mClockLines.size() > 0) {
                                        byte[] data = (byte[])c.mClockLines.get(0);

                                        //Add clock line to buffer...
                                        if(teller + data.length < buff.length - 1) {
                                            System.arraycopy(data, 0, buff, teller, data.length);
                                            c.mClockLines.remove(0);

                                            //increase teller
                                            teller += data.length;
                                        }
                                        else {
                                            this.Send(buff, teller, new Integer(queueObject.Centrale));
                                            buff = CreateSendBuff(1250, IPCLOCKREPORT, c.mNr);
                                            teller = 6;
                                        }
                                    }
                                    this.Send(buff, teller, new Integer(queueObject.Centrale));
                                }
                                break;
                        }
                    }
                }
                catch(Exception ee) {
                    TDSMain.cu.log.error("Centrale manager, failed to create message");
                    ee.printStackTrace();
                }
            }

            //So... stop thread pressed.
            //--> close all connections
            Enumeration e = mConnections.elements();
            // Reached once mNeedToStop is set. Each connection thread is told to stop, closed, and
            // given up to 5 seconds to end before the next one is handled.
            while(e.hasMoreElements()) {
                CentraleConnection cc = (CentraleConnection)e.nextElement();
                cc.mRunning = false;	//Set CentraleConnection to false, to close the thread
                cc.Close();
                try {
                    cc.join(5000L);
                }
                catch(Exception ex) {
                }

                // A thread still running after the join is only logged; the map is cleared anyway.
                if(cc.isAlive()) TDSMain.cu.log.warn("Unable to finish Centrale Connection");
            }

            //Remove the connections from the collection
            mConnections.clear();
        }catch(Exception e) {
            // Any exception outside the per-message try, such as one during shutdown, ends the
            // thread after logging.
            TDSMain.cu.log.error("An Exception occured in the run method of " + this.getClass().getName());
            e.printStackTrace();
        }
    }

    /**
     * Builds a zeroed buffer of lengte bytes with this header: start byte 2, type b, two length
     * bytes left for Send, this unit's cpu number, and the destination number cut to its low 8
     * bits.
     */
    private byte[] CreateSendBuff(int lengte, byte b, int destNumber) {
        byte[] buff = new byte[lengte];
        buff[0] = 2;
        buff[1] = (b);
        buff[4] = (TDSMain.cu.cpu);
        buff[5] = (byte)destNumber;
        return buff;
    }

    public void Send(byte[] buff, int teller, Integer nr) {
        // The counted length is one more than teller, and the byte at that new index is zeroed, so
        // the buffer needs at least teller + 2 bytes. Example: 6 header bytes plus one 4-byte lock
        // give teller 10. The length bytes become 0 and 11, buff[11] is set to 0, and 11 is passed
        // on.
        teller++;
        buff[2] = (byte)((teller & 0xFF00) >> 8);
        buff[3] = (byte)(teller & 0x00FF);
        buff[teller] = 0;

        //Send to central unit nr
        if (mConnections.containsKey(nr)) {
            // A frame for a unit with no connection is dropped without notice. Only a
            // NullPointerException from the lookup or the send is caught here; other exceptions
            // reach the caller.
            try {
                CentraleConnection cc = (CentraleConnection) mConnections.get(nr);
                cc.Send(buff, teller);
            } catch (NullPointerException npe) {
                TDSMain.cu.log.critical("Exception in CentraleManager.send");
            }
        }
    }

    public void AddConnection(Socket sock) {
        // The peer address is the only thing used to find the Centrale this socket belongs to.
        String ip = sock.getInetAddress().getHostAddress();
        Centrale c = null;

        // The match and any replacement happen under the mConnections monitor, the same one
        // CloseSocket(CentraleConnection) uses.
        synchronized(mConnections) {
            //Find an accepted IPAddress...
            Enumeration e = mCentrales.elements();

            while(e.hasMoreElements()) {
                Centrale candidate = (Centrale)e.nextElement();
                if(candidate.mIpAdres.equals(ip)) {
                    c = candidate;
                    //Only one connection per central unit: when one already exists,
                    //the central unit numbers decide which connection is kept.
                    if(mConnections.containsKey(new Integer(c.mNr))) {
                        //Compare the central unit number...
                        if(c.mNr < TDSMain.cu.cpu) {
                            // When both sides connect to each other, the unit numbers decide which
                            // link stays. A peer numbered lower than this unit keeps the existing
                            // connection, and the new socket is closed. Example: this unit is 3; a
                            // second socket from unit 2 is dropped, while one from unit 5 replaces
                            // the old one.
                            try {
                                TDSMain.cu.log.info("Failed adding the connection to " + c.mNr + " (" + ip + "), a connection to this central unit already exists");
                                sock.close();
                            }
                            catch(Exception ex) {}
                            return;
                        }
                        else {
                            // A peer numbered equal to or above this unit replaces the old
                            // connection. Because the new one is put under the same key,
                            // mActiveClosed stops CloseSocket(CentraleConnection) from removing
                            // the map entry or flagging devices when the old connection ends.
                            TDSMain.cu.log.info("Adding connection to " + c.mNr + " (" + ip + "), removing existing connection");
                            ((CentraleConnection)mConnections.get(new Integer(c.mNr))).mActiveClosed = true;
                            ((CentraleConnection)mConnections.get(new Integer(c.mNr))).Close();
                            mConnections.remove(new Integer(c.mNr));
                            break;
                        }
                    }
                    else break;
                }
            }
        }

        try {
            //When a new connection starts, start a thread for it.
            if(c != null) {
                // Disables Nagle's algorithm so small frames, such as Alive messages, go out
                // without delay.
                sock.setTcpNoDelay(true);

                //Make a host - centrale link
                CentraleConnection cc = new CentraleConnection(sock, this, c.mNr);
                cc.start();
                synchronized(mConnections) {
                    TDSMain.cu.log.info("Centrale Manager: adding a connection to the list, name = " + cc.getName() + ", key = " + c.mNr + " (" + ip + ")");
                    mConnections.put(new Integer(c.mNr), cc);
                }
                //Require an update from the new CU
                CentraleUpdater cupd = new CentraleUpdater(c, false);
                // The update runs on its own thread, so AddConnection returns without waiting for
                // it; CentraleConnector calls AddConnection from its own loop.
                Thread trh = new Thread(cupd, "Centrale Updater "+c.mNr);
                trh.start();
            }
            else {
                // c stays null when no Centrale has the peer address, and such sockets are closed.
                TDSMain.cu.log.info("A central unit connection was made from a device that is not in the central unit list");
                sock.close();
            }
        }
        catch(Exception e) {
            TDSMain.cu.log.critical("Problem adding the Central unit connection to the connection list");
        }
    }

    /**
     * Shuts down the input of the connection to central unit nr, which ends
     * the thread of that CentraleConnection.
     */
    public void CloseSocket(int nr) {
        // Only input is shut down; the socket itself and the map entry are left for the
        // connection's own teardown.
        CentraleConnection cc = (CentraleConnection)mConnections.get(new Integer(nr));

        try {
            cc.mClient.shutdownInput();	//Cause exception in CentraleConnection, and kill the thread...
        }
        catch(IOException ie) {
            // Here cc is known to be non-null, so its number can be logged. The general catch
            // below also covers a null cc, when nr has no connection, and so logs nr instead.
            TDSMain.cu.log.warn("Failed to close connection to central unit " + cc.mNr);
        }
        catch(Exception ex) {
            TDSMain.cu.log.warn("Failed to close connection to " + nr);
        }
    }

    public void CloseSocket(CentraleConnection cc) {
        // Taking the connection object rather than a number lets a replaced connection be told
        // apart by its mActiveClosed flag.
        Integer nr = new Integer(cc.mNr);
        //Remove from mConnections
        synchronized(mConnections) {
            if(mConnections.containsKey(nr)) {
                //Not when the connection was closed on purpose to be replaced
                if(!cc.mActiveClosed) {
                    // A connection that ended on its own is removed, and every device addressed on
                    // that central unit gets error value 3.
                    mConnections.remove(nr);
                    TDSMain.cu.log.info("Connection to central unit " + cc.mNr + " closed, remaining = " + this.mConnections.size());

                    //Set all devices of this central unit in error state...
                    Enumeration e = TDSMain.cu.GetDevices();
                    while(e.hasMoreElements()) {
                        TTDevice dev = (TTDevice)e.nextElement();
                        if(dev.getAddress().centrale == cc.mNr) dev.setError((byte)3);
                    }
                }
                else TDSMain.cu.log.info("CentraleManager.CloseSocket(): Connection to central unit " + cc.mNr + " does not exist, remaining = " + mConnections.size());
            }
            else TDSMain.cu.log.info("CentraleManager.CloseSocket(): Connection to central unit " + cc.mNr + " does not exist, remaining = " + mConnections.size());
        }
    }

    //Pushing the do - report - lock - alive commands to the queue
    public void pushDo(int nr) {
        // Adds the unit to the DO queue unless it is already there, and wakes pop. A unit queued
        // twice is served once; the handler then drains everything pending for it, including
        // entries added while it waited.
        synchronized(this) {
            if(!DoQ.contains(new Integer(nr))) {
                DoQ.addElement(new Integer(nr));
                this.notify();
            }
        }
    }

    public void pushLock(int nr) {
        synchronized(this) {
            if(!LockQ.contains(new Integer(nr))) {
                LockQ.addElement(new Integer(nr));
                this.notify();
            }
        }
    }

    public void pushControl(int nr) {
        synchronized(this) {
            if(!ControlQ.contains(new Integer(nr))) {
                ControlQ.addElement(new Integer(nr));
                this.notify();
            }
        }
    }

    public void pushReport(int nr) {
        synchronized(this) {
            if(!ReportQ.contains(new Integer(nr))) {
                ReportQ.addElement(new Integer(nr));
                this.notify();
            }
        }
    }

    public void pushAlive(int nr) {
        synchronized(this) {
            if(!AliveQ.contains(new Integer(nr))) {
                AliveQ.addElement(new Integer(nr));
                this.notify();
            }
        }
    }

    public void pushUpdate(int nr) {
        synchronized(this) {
            if(!UpdateQ.contains(new Integer(nr))) {
                UpdateQ.addElement(new Integer(nr));
                this.notify();
            }
        }
    }

    public void pushChartRequest(int nr) {
        synchronized(this) {
            // contains receives the autoboxed int, which equals compares by value, just like the
            // new Integer used in the other push methods.
            if(!ChartRequestQ.contains(nr)) {
                ChartRequestQ.addElement(new Integer(nr));
                this.notify();
            }
        }
    }

    public void pushChartReport(int nr) {
        synchronized(this) {
            if(!ChartReportQ.contains(nr)) {
                ChartReportQ.addElement(new Integer(nr));
                this.notify();
            }
        }
    }

    public void pushClockLineReport(int nr) {
        synchronized(this) {
            if(!ClockLineQ.contains(nr)) {
                ClockLineQ.addElement(new Integer(nr));
                this.notify();
            }
        }
    }

    /**
     * Takes the next central unit from the queue with the highest priority,
     * waiting when all queues are empty.
     *
     * @return the queue object, or null when nothing was queued
     */
    private Qobject pop() {
        // Stays null unless a queue has an entry after the possible wait.
        Qobject nr = null;
        synchronized(this) {
            try {
                // Waits only when all nine queues are empty, and only once. The wake-up from a
                // push normally finds an entry, but an interrupt, or a wake-up with nothing
                // queued, returns null.
                if(LockQ.size() == 0 && ControlQ.size() == 0 && DoQ.size() == 0 && ReportQ.size() == 0 && AliveQ.size() == 0 && UpdateQ.size() == 0 && ChartReportQ.size() == 0 && ChartRequestQ.size() == 0 && ClockLineQ.size() == 0) this.wait();

                //Locks first
                if(LockQ.size() > 0) {
                    // Priority order is locks, controls, chart requests, chart reports, reports,
                    // clock lines, alive, updates, and DO last. Each call takes only the head of
                    // the first non-empty queue.
                    nr = new Qobject((Integer)LockQ.elementAt(0), Q_LOCK);
                    LockQ.removeElementAt(0);
                }
                //Controls second
                else if(ControlQ.size() > 0) {
                    nr = new Qobject((Integer)ControlQ.elementAt(0), Q_CONTROL);
                    ControlQ.removeElementAt(0);
                }
                //Charts third
                else if(ChartRequestQ.size() > 0) {
                    nr = new Qobject((Integer)ChartRequestQ.elementAt(0), Q_CHARTREQUEST);
                    ChartRequestQ.removeElementAt(0);
                }
                else if(ChartReportQ.size() > 0) {
                    nr = new Qobject((Integer)ChartReportQ.elementAt(0), Q_CHARTREPORT);
                    ChartReportQ.removeElementAt(0);
                }
                //Report commands...
                else if(ReportQ.size() > 0) {
                    nr = new Qobject((Integer)ReportQ.elementAt(0), Q_REPORT);
                    ReportQ.removeElementAt(0);
                }
                //5th... the clock updates
                else if(ClockLineQ.size() > 0) {
                    nr = new Qobject((Integer)ClockLineQ.elementAt(0), Q_CLOCKREPORT);
                    ClockLineQ.removeElementAt(0);
                }
                else if(AliveQ.size() > 0) {
                    nr = new Qobject((Integer)AliveQ.elementAt(0), Q_ALIVE);
                    AliveQ.removeElementAt(0);
                }
                else if(UpdateQ.size() > 0) {
                    nr = new Qobject((Integer)UpdateQ.elementAt(0), Q_UPDATE);
                    UpdateQ.removeElementAt(0);
                }
                //Last... DO commands...
                else if(DoQ.size() > 0) {
                    // DO frames go out only when every other queue is empty.
                    nr = new Qobject((Integer)DoQ.elementAt(0), Q_DO);
                    DoQ.removeElementAt(0);
                }
            }
            catch(Exception e) {
                TDSMain.cu.log.warn("Exception in CentraleManager.Pop()");
            }
        }
        return nr;
    }

    /**
     * Pairs a queued unit number with the tag of the queue it came from; Centrale keeps the number
     * as queued, sign included.
     */
    private class Qobject {
        public int Centrale, Q;

        public Qobject(Integer i1, int q) {
            Centrale = i1.intValue();
            Q = q;
        }
    }


    /**
     * The byte is widened with its sign before boxing, so it matches the key with the same signed
     * value.
     */
    public boolean hasConnectionToCentralUnit(byte mLock) {
        return mConnections.containsKey(new Integer(mLock));
    }

    @Override
    protected String getName() {
        return "Centrale Manager thread";
    }

    /**
     * Gives the base class 10000 milliseconds as this thread's join delay.
     */
    @Override
    protected long getJoinDelayInMillis() {
        return 10000;
    }
}
