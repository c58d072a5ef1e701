/*
 * Polls an air-conditioning gateway over HTTP and pushes setpoint commands to it from a worker
 * thread whose run loop handles both. SetSensors must be called before the thread starts: it
 * builds the reusable status request and two tables that map each sensor's zone byte to its
 * per-zone state object and to its original key. Each round, the loop drains messages that share a
 * command from the shared mInputQ under its lock, builds one XML body, POSTs it, and passes the
 * reply to readXml. readXml sends status replies through ProcessStatusReport to
 * mInterface.UpdateSensor. A failed round sets an error code on mInterface, and a later round that
 * reaches the response clears it.
 */
package be.jalrovan.doip.airco;

import Main.TDSMain;

import be.jalrovan.doip.devices.Sensor;
import be.jalrovan.doip.devices.TempSensor;
import be.jalrovan.doip.http.HTTPURLConnection;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.doip.timezone.Calendar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SamsungDriver extends AircoDriver {
    /**
     * Stays empty until SetSensors fills it, so a poll before then posts an empty body.
     */
    private String xmlGetAll = "";
    /**
     * Every request body, status or command, is wrapped between this prefix and xmlEnd.
     */
    private String xmlStartGet = "<?xml version=\"1.0\" encoding =\"UTF-8\"?><root>";
    private String xmlEnd = "</root>";
    /**
     * getSensSpeed writes these values into the fanSpeed attribute for the low, medium and high
     * bit patterns.
     */
    public static String SPEEDLOW = "low";
    public static String SPEEDMED = "mid";
    public static String SPEEDHIGH = "high";
    public static String SPEEDAUTO = "auto";

    /**
     * Built once in the constructor and reused by readXml for every reply; it stays null if the
     * configuration below throws.
     */
    DocumentBuilderFactory docBuilderFactory;
    DocumentBuilder docBuilder;

    public SamsungDriver(String ip, int port, AircoInterface parent) {
        mIpAddress = ip;
        mPortNr = port;
        mInterface = parent;
        try {
            docBuilderFactory =DocumentBuilderFactory.newInstance();
            try {
                // Responses must not resolve external entities
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException fe) {
                // Parser does not support these features; keep its defaults
            }
            // Entity references are kept as nodes instead of being expanded, on top of the
            // disabled external entities above.
            docBuilderFactory.setExpandEntityReferences(false);
            docBuilder =docBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            TDSMain.cu.log.Log(2, "SamsungDriver: ParserConfigurationException occured while parsing XML string");
        }

    }

    /**
     * Rebuilds the status request and both zone tables from scratch; sensors maps Byte keys to
     * TempSensor values. The header carries the dataStamp time of this call, and every later poll
     * reuses that same text.
     */
    @Override
    public void SetSensors(Hashtable sensors) {
        xmlGetAll = xmlStartGet;
        xmlGetAll += "<header sa=\"mfc\" da=\"dms\" messageType=\"request\" dataTime=\"" + dataStamp() + "\"" +
                "dvmControlMode=\"individual\"/>";
        xmlGetAll += "<getStatusUpload><all/></getStatusUpload>";
        mSensorList = new Hashtable(sensors.size());
        mSensorKeyList = new Hashtable(sensors.size());
        // The key and element enumerations are advanced together, so each TempSensor is paired
        // with the key read in the same step.
        Enumeration keysen = sensors.keys();
        for (Enumeration e = sensors.elements(); e.hasMoreElements();) {
            Byte index = (Byte) keysen.nextElement();
            TempSensor tsen = (TempSensor) e.nextElement();
            // The zone is the lookup key for replies; if two sensors share a zone, the later one
            // overwrites the earlier one in both tables.
            Byte sensID = new Byte(tsen.mZone);
            mSensorList.put(sensID, new SamsungDriverSensor());
            mSensorKeyList.put(sensID, index);
        }
        xmlGetAll += xmlEnd;
    }

    /**
     * Loops until mNeedToStop is set. A round with queued messages sends a command at once; a
     * round with an empty queue sleeps five seconds and then posts the status request.
     */
    @Override
    public void run() {
        InputStream is = null;
        OutputStream os = null;
        HTTPURLConnection h = null;
        URL url = null;
        int[] SamsungIDs = null;
        while (!mNeedToStop) {
            try {
                byte cmd = 0x00;
                TDSOutputMessage[] messages = null;
                int teller = 0;
                boolean send = false;
                // Under the queue lock, takes the oldest message plus every later message with the
                // same command and removes them; i steps back after each removal so the shifted
                // element is not skipped. Example: queue [A(0x16), B(other), C(0x16)] gives
                // messages [A, C] and leaves [B].
                synchronized (mInputQ) {
                    if (mInputQ.size() > 0) {
                        send = true;
                        // Both arrays are sized to the full queue length before any removal, so
                        // slots past teller stay empty.
                        messages = new TDSOutputMessage[mInputQ.size()];
                        SamsungIDs = new int[mInputQ.size()];
                        TDSOutputMessage m = (TDSOutputMessage) mInputQ.get(0);
                        mInputQ.remove(0);
                        cmd = m.mCommand;
                        messages[teller++] = m;
                        for (int i = 0; i < mInputQ.size(); i++) {
                            TDSOutputMessage mess = (TDSOutputMessage) mInputQ.get(i);
                            if (mess.mCommand == cmd) {
                                messages[teller++] = mess;
                                mInputQ.remove(i);
                                i--;
                            }
                        }
                    }
                }
                String tosend = "";
                if (messages != null) {
                    // Only command 0x16 builds a body; any other command leaves tosend empty, and
                    // it is still posted.
                    switch (cmd) {
                        case 0x16:
                            for (int i = 0; i < teller; i++) {
                                if (messages[i] != null) {
                                    // Each message adds a complete root document, and several
                                    // messages are concatenated into one body.
                                    tosend += xmlStartGet;
                                    TempSensor sens = (TempSensor) messages[i].mReportDev;
                                    tosend += "<header sa=\"mfc\" da=\"dms\" messageType=\"command\" dataTime=\""
                                            + dataStamp() + "\"dvmControlMode=\"individual\"/>";
                                    tosend += "<setControl><simple ";
                                    String pow = "ON";
                                    // Protection forces OFF even when the sensor's power flag is
                                    // on.
                                    if (!sens.mPower || sens.mProtection) {
                                        pow = "OFF";
                                    }
                                    tosend += "Power=\"" + pow + "\" ";
                                    // Example: mDisplayTarget 2955 gives 295.5 - 273 = 22.5, and
                                    // the int cast truncates it to 22.
                                    double val = (sens.mDisplayTarget / 10.0 - 273);
                                    int setT = (int) val;
                                    tosend += "setTemp=\"" + setT + "\" ";
                                    String mode = "";
                                    mode = getSensMode(sens);
                                    tosend += "opMode=\"" + mode + "\" ";
                                    boolean direction = getSensDirection(sens);
                                    String dir = "true";
                                    if (direction == false) {
                                        dir = "false";
                                    }
                                    tosend += "airSwing_UD=\"" + dir + "\" airSwing_LR=\"" + dir  + "\" ";
                                    String speed = "";
                                    speed = getSensSpeed(sens);
                                    tosend += "fanSpeed=\"" + speed + "\"/> ";
                                    // The address joins the fixed "11." prefix, the zone and the
                                    // system; zone 3, system 1 gives "11.3.1".
                                    tosend += "<indoorList> <indoor addr=\"11." ;
                                    tosend += sens.mZone + "." + sens.mSystem + "\"> </indoorlist></setControl>";
                                    tosend += xmlEnd;
                                } else {
                                    SamsungIDs[teller] = -1;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // No queued messages means this round is a status poll.
                    tosend = xmlGetAll;
                }
                boolean interrupted = false;
                // Only poll rounds wait, so commands go out without delay. An interrupt during the
                // wait skips straight to the next round without posting.
                if (!send) {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception ie) {
                        interrupted = true;
                    }
                }
                // Checked after the wait so that a stop request made while sleeping ends the
                // thread without sending another request.
                if (mNeedToStop) {
                    return;
                }
                if (interrupted) {
                    continue;
                }
                url = new URL("http://" + mIpAddress + ":" + mPortNr + "/servlet/MIMEReceiveServlet");
                h = new HTTPURLConnection(url, 10000, 10000);
                h.setRequestMethod("POST");
                // The body is encoded as ASCII, and Content-length is set from that byte count.
                byte[] bytes = tosend.getBytes("ASCII");
                h.setRequestProperty("Content-type", "text/xml");
                h.setRequestProperty("Content-length", "" + bytes.length);
                h.setDoOutput(true);
                os = h.getOutputStream();
                os.write(bytes);
                os.flush();
                h.connect();
                // Waits one second before reading the reply; an interrupt here drops the reply and
                // starts a new round.
                try {
                    Thread.sleep(1000);
                } catch (Exception ie) {
                    interrupted = true;
                }
                if (mNeedToStop) {
                    return;
                }
                if (interrupted) {
                    h.disconnect();
                    continue;
                }
                is = h.getInputStream();
                h.getResponseMessage();
                int lengte = h.getContentLength();
                bytes = new byte[lengte];
                // The body is taken in a single read sized to Content-Length; a shorter read is
                // logged and the reply is discarded.
                if (is.read(bytes) == lengte) {
                    String result = new String(bytes,"ASCII");
                    readXml(result,SamsungIDs);
                } else {
                    TDSMain.cu.log.Log(1, "Failed to read response from Samsung driver");
                }

                // Clearing the cached inlet temperature and error sign to empty makes the next
                // status reply register them as changed, so the restored values are pushed again.
                if (mInterface.mError != 0) {
                    for (Enumeration e = mSensorList.elements(); e.hasMoreElements();) {
                        SamsungDriverSensor mdsen = (SamsungDriverSensor) e.nextElement();
                        mdsen.InletTemp = "";
                        mdsen.ErrorSign = "";
                    }
                    mInterface.SetError((byte) 0);
                }
                h.disconnect();
            } catch (MalformedURLException mfue) {
                TDSMain.cu.log.Log(2, "Error in Samsung Driver: URL Malformed");
            } catch (IOException ioe) {
                int code = 0;
                try {
                    code = h.getResponseCode();
                } catch (IOException ioex) {
                    // Ignore and process in else.
                }
                if (code == 500) {
                    TDSMain.cu.log.Log(2, "Received HTTP Error code 500 from ");
                } else {
                    if (url != null) {
                        TDSMain.cu.log.Log(2, "Samsung Interface not found on " + url.toString());
                    } else {
                        TDSMain.cu.log.Log(2, "Samsung Interface not found");
                    }
                }
                mInterface.SetError((byte) 111);
            } catch (Exception e) {
                TDSMain.cu.log.Log(2, "Error in Samsung");
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                }
                if (h != null) {
                    h.disconnect();
                }
            }
        }
    }
    /**
     * Hands each indoor element to the Node overload; the first exception stops the remaining
     * elements and is printed.
     */
    private void  ProcessStatusReport (Document doc) {
        try {
            NodeList groups = doc.getElementsByTagName("indoor");

            for (int i = 0; i < groups.getLength(); i++) {
                Node group = groups.item(i);
                ProcessStatusReport(group);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Decodes the address as the Byte zone key and ignores zones that are not in mSensorList.
     * Surrounding quotes are stripped from every attribute. A missing attribute throws, and the
     * caller's catch handles it.
     */
    private void ProcessStatusReport (Node group ) {
        NamedNodeMap map = group.getAttributes();
        String temp = map.getNamedItem("addr ").getNodeValue().replaceAll("\"","");
        Byte sensID = Byte.decode(temp);
        if (mSensorList.containsKey(sensID)) {
            SamsungDriverSensor mds = (SamsungDriverSensor) mSensorList.get(sensID);
            String [] Data = new String[8];
            Data[0] = map.getNamedItem("power").getNodeValue().replaceAll("\"","");
            Data[1] = map.getNamedItem("setTemp").getNodeValue().replaceAll("\"","");
            Data[2] = map.getNamedItem("roomTemp").getNodeValue().replaceAll("\"","");
            Data[3] = map.getNamedItem("opMode").getNodeValue().replaceAll("\"","");
            Data[4] = map.getNamedItem("airSwing_UD").getNodeValue().replaceAll("\"","");
            Data[5] = map.getNamedItem("airSwing_LR").getNodeValue().replace("\"", "");
            Data[6] = map.getNamedItem("fanSpeed").getNodeValue().replaceAll("\"","");
            Data[7] = map.getNamedItem("error").getNodeValue().replaceAll("\"","");
            // UpdateSensor receives the sensor's original key and is called only when at least one
            // of the three change flags is set.
            boolean[] result = mds.DataChanged(Data);
            if (result[0] || result[1] || result[2]) {
                    mInterface.UpdateSensor((Byte) mSensorKeyList.get(sensID), mds, result);
            }
        }
    }

    /**
     * Set replies are accepted without changing any state.
     */
    private void ProcessSetReport(Document doc, int[] daikinIDs) {
    }
    /**
     * Turns the sensor's numeric mode into opMode text; any value not listed falls back to "HEAT".
     */
    private String getSensMode(Sensor sens) {
        switch (sens.mMode) {
            case 94:   throw new NullPointerException();
            case 95:   return "HEAT";
            case 96:   return "COOL";
            case 0x69:   return "FAN";
            case 108:    return "DRY";
            default:    return "HEAT";
        }
    }

    /**
     * Example: setting 0x25 masked with 0x70 gives 0x20, which maps to "mid"; an unlisted pattern
     * such as 0x30 gives "LOW".
     */
    private String getSensSpeed(TempSensor sens) {
        byte interfSetting = sens.getInterfaceSetting();
        // Fan speed is kept in bits 4..6 of the interface setting
        switch ((int) (interfSetting & 0x70)) {
            case 0x10:
                return SPEEDLOW;
            case 0x20:
                return SPEEDMED;
            case 0x40:
                return SPEEDHIGH;
            case 0x70:
                return "AUTO";
            default:
                return "LOW";
        }
    }

    /**
     * Only -1 turns swing on, and the same value goes to both the up-down and left-right swing
     * attributes.
     */
    private boolean getSensDirection(Sensor sens) {
         switch (sens.mDirection) {
            case -1:    return true;
            default:    return false;
        }
    }


    /**
     * A parse failure is logged and leaves doc null, so nothing further happens. Otherwise the
     * reply is routed by the text of the first element with the given tag name, and any exception
     * during routing is printed.
     */
    private void readXml(String xml,int[] daikinIDs) {
        Document doc = null;
        try {
            doc = docBuilder.parse(new InputSource(new StringReader(xml)));
        } catch (SAXException e) {
            TDSMain.cu.log.Log(2, "SamsungDriver: Failed to parse XML String");
        } catch (IOException e) {
            TDSMain.cu.log.Log(2, "SamsungDriver: IOException occured while parsing XML string");
        }
        try {
            if (doc != null) {
                NodeList packet = doc.getElementsByTagName("getStatusUpLoad");
                Node p = packet.item(0);
                String command = p.getTextContent();
                if (command.equals("setResponse")) {
                    ProcessSetReport(doc,daikinIDs);
                } else if(command.equals("getResponse")) {
                    ProcessStatusReport(doc);
                } else {
                    TDSMain.cu.log.Log(2, "Received unknown command from Samsung Interface, command = " + command);
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Each field taken from Calendar is left-padded to two digits when shorter (7 becomes "07"),
     * except field 1. Field 2 gets +1 first. The parts are joined as "yr-mon-dag uur:min:sec".
     */
    private String dataStamp() {
        String time;
        Calendar date = Calendar.getInstance();
        String min ="" + date.get(12);
        if (min.length() < 2) {
            min = "0" + min;
        }
        String uur ="" + date.get(11);
         if (uur.length() < 2) {
            uur = "0" + uur;
        }
        String dag = ""+date.get(5);
        if (dag.length() < 2) {
            dag = "0" + dag;
        }
        String mon = ""+(date.get(2) + 1);
        if (mon.length() < 2) {
            mon = "0" + mon;
        }
        String yr = "" + date.get(1);

        String sec = "" + date.get(13);
        if (sec.length() < 2) {
           sec = "0" + sec;
        }
        time = yr + "-" + mon + "-" + dag + " " + uur + ":" + min + ":" + sec;
        return time;
    }

}
