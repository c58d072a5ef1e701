/*
 * Polls a Daikin HVAC interface over HTTP and forwards airco set commands to it as binary frames.
 * setSensors registers a DaikinDriverSensor per zone and builds the status-request frame, with one
 * bit per zone. run then loops until needToStop: it either batches queued messages that share a
 * command into one set frame or, when the queue is empty, waits and sends the status request. Each
 * reply is split into a little-endian header and a body, then passed to processStatusReport, which
 * lets each zone's sensor detect changes and notifies mInterface, or to processSetReport, which
 * logs zones whose setting failed. Communication failures put error 111 on mInterface until a
 * later reply succeeds.
 */
package be.jalrovan.doip.airco;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.sensors.ExternalTempSensor;
import be.jalrovan.doip.devices.sensors.Sensor;
import be.jalrovan.doip.devices.sensors.TempSensor;
import be.jalrovan.doip.http.HTTPURLConnection;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.javahelperclasses.UByte;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class DaikinDriver extends AircoDriver
{
    /**
     * Mode bit values. getSensMode writes one of them as the 16-bit mode field of a set frame, and
     * DaikinDriverSensor compares the status report's mode byte against them.
     */
    protected static final short MODE_UNKNOWN = 0x1000;
    protected static final short MODE_FAN = 0x01;
    protected static final short MODE_HEAT = 0x02;
    protected static final short MODE_COOL = 0x04;
    protected static final short MODE_SETPOINT = 0x10;
    protected static final short MODE_VENT = 0x20;
    protected static final short MODE_DRY = 0x40;
    protected static final short MODE_AUTOHEAT = 0x100;
    protected static final short MODE_AUTOCOOL = 0x200;


    /**
     * Command numbers are the little-endian value of frame bytes 4..7. For example, 0x74, 0x11,
     * 0x01, 0x00 as written by setSensors reads as 0x11174, a status request.
     */
    private static final int Get_IU_Conn = 0x11170; // get connection state of IU AC units
    private static final int Rep_IU_Conn = 0x11171; // report connection state of IU AC units
    private static final int Get_IU_Prop = 0x11172; // get IU AC unit properties
    private static final int Rep_IU_Prop = 0x11173; // report IU AC unit properties
    private static final int Get_IU_Stat = 0x11174; // get IU AC unit status
    private static final int Rep_IU_Stat = 0x11175; // report IU AC unit status
    private static final int Set_IU_Stat = 0x11176; // set IU AC unit status
    private static final int Rep_IU_Sett = 0x11177; // report result of IU AC unit settings

    /**
     * Status request frame built once by setSensors and sent on every idle poll, so setSensors has
     * to be called before run() polls.
     */
    byte[] getBytes;

    // constructor for Daikin
    public DaikinDriver(String ip, int port, AircoInterface parent)
    {
        super();
        ipAddress = ip;
        mPortNr = port;
        mInterface = parent;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setSensors(Hashtable sensors)
    {
        // The 80-byte frame holds the length in byte 0 (bytes 1..3 stay zero) and the command in
        // bytes 4..6. From byte 16 onward, one bit per zone marks which units should report.
        getBytes = new byte[80];
        int messLength = 80;
        getBytes[0] = (byte) messLength;
        getBytes[4] = 0x74;
        getBytes[5] = 0x11;
        getBytes[6] = 0x01;
        mSensorList = new HashMap<>(sensors.size());
        mSensorKeyList = new HashMap<>(sensors.size());
        // Keys and elements are walked in step, which relies on the two enumerations returning
        // entries in the same order.
        Enumeration keysen = sensors.keys();
        Enumeration e = sensors.elements();
        while (e.hasMoreElements()) {
            Byte index = (Byte) keysen.nextElement();
            TempSensor tsen = (TempSensor) e.nextElement();
            // Both maps are keyed by the sensor's zone, not by the table key; mSensorKeyList maps
            // the zone back to the key that mInterface.updateSensor needs. A repeated zone
            // overwrites the earlier entry.
            Byte sensID = Byte.valueOf((byte) tsen.mZone);
            mSensorList.put(sensID, new DaikinDriverSensor(tsen.mSpeedCount, tsen.mExternalAutoSpeed));
            mSensorKeyList.put(sensID, index);
            // add id's to status message
            int nr = sensID.byteValue();
            // Zone nr sets bit nr % 8 of byte 16 + nr / 8. For example, zone 10 sets bit 2 (0x04)
            // of byte 17, and the OR keeps other zones' bits in that byte.
            int bnr = (nr / 8) + 16;
            byte result = getBytes[bnr];
            byte b1 = (byte) ((0x01 << nr % 8) & 0xFF);
            result = (byte) ((result & 0xff) | b1); // set the correct bit in the byte
            getBytes[bnr] = result;
        }

    }


    @Override
    public void run()
    {
        InputStream is = null;
        OutputStream os = null;
        HTTPURLConnection h = null;
        URL url = null;
        int[] daikinIDs = null;

        // Each pass either sends a combined set frame built from queued messages or, with an empty
        // queue, waits and sends the status request. The reply is read and dispatched in the same
        // pass.
        while (!needToStop) {
            try {
                TDSOutputMessage[] messages = null;
                byte cmd = 0;
                int tellerAantalMessages = 0;
                boolean send = false;

                // The queue is only touched under its own lock. The first message fixes the
                // command, and every later message with the same command joins the batch; i--
                // makes up for the shift after each remove. daikinIDs is sized before removal, so
                // it has room for the whole batch.
                synchronized (inputQueue) {
                    if (inputQueue.size() > 0) {
                        send = true;
                        messages = new TDSOutputMessage[inputQueue.size()];
                        daikinIDs = new int[inputQueue.size()];
                        Arrays.fill(daikinIDs, -1);
                        TDSOutputMessage m = (TDSOutputMessage) inputQueue.get(0);
                        inputQueue.remove(0);
                        cmd = m.mCommand;
                        messages[tellerAantalMessages] = m;
                        tellerAantalMessages++;
                        TDSMain.cu.log.debug("DAIKIN preparing to send command " + cmd + " to IP " + ipAddress);
                        for (int i = 0; i < inputQueue.size(); i++) // combine messages with the same command number
                        {
                            TDSOutputMessage mess = (TDSOutputMessage) inputQueue.get(i);
                            if (mess.mCommand == cmd) {
                                messages[tellerAantalMessages] = mess;
                                tellerAantalMessages++;
                                inputQueue.remove(i);
                                i--;
                            }
                        }
                    }
                }

                byte[] tosend = null;
                if (messages != null) {
                    switch (cmd) // translate Jalrovan aircon commands to Daikin messages
                    {
                        case 0x16: // set
                            // A set frame has a 32-byte header, with the total length
                            // little-endian in bytes 0..3, the set command in bytes 4..6 and the
                            // unit count in byte 8, followed by 24 bytes per unit. For example,
                            // two messages give 32 + 48 = 80 bytes.
                            int messLength = 32 + (24 * (tellerAantalMessages));
                            int counter;
                            tosend = new byte[messLength];
                            tosend[0] = (byte) (tosend.length & 0xFF);
                            tosend[1] = (byte) ((tosend.length & 0xFF00) >> 8);
                            tosend[2] = (byte) ((tosend.length & 0xFF0000) >> 16);
                            tosend[3] = (byte) ((tosend.length & 0xFF000000) >> 24);
                            tosend[4] = 0x76;
                            tosend[5] = 0x11;
                            tosend[6] = 0x01;
                            tosend[8] = (byte) tellerAantalMessages;
                            counter = 32;
                            for (int i = 0; i < tellerAantalMessages; i++)
                            {
                                if (messages[i] != null) {
                                    // Within each unit block: zone at 0, 255 at 4, power at 8, the
                                    // two mode bytes at 10..11, the target float at 16..19, speed
                                    // at 20, direction at 21, zero at 22; byte 23 is skipped.
                                    ExternalTempSensor sens = (ExternalTempSensor) messages[i].mReportDev;
                                    tosend[counter] = (byte) sens.mZone;
                                    // The zone is stored at its batch position so that
                                    // processSetReport can check each unit's failure bit.
                                    daikinIDs[i] = sens.mZone;
                                    counter += 4;
                                    tosend[counter] = (byte) 255;
                                    counter += 4;
                                    // Power is sent as on only when the sensor is on and not in
                                    // protection.
                                    if (sens.mPower && !sens.mProtection) {
                                        tosend[counter] = (byte) 1;
                                    } else {
                                        tosend[counter] = (byte) 0;  //turned off is same a no protection
                                    }
                                    counter += 2; // one skipped byte
                                    byte[] m = UByte.ShortToByteArray(getSensMode(sens));
                                    tosend[counter] = m[1];
                                    counter++;
                                    tosend[counter] = m[0];
                                    counter++;

                                    counter += 4; // skipped bytes
                                    // mDisplayTarget is in tenths of a degree plus 2730, so 2950
                                    // becomes 22.0. The float's bytes are written in reverse of
                                    // floatToBytes' order, least significant first.
                                    double val = (((double) sens.mDisplayTarget) / 10) - 273;
                                    byte[] floatval = this.floatToBytes((float) val);
                                    tosend[counter] = floatval[3];
                                    tosend[counter + 1] = floatval[2];
                                    tosend[counter + 2] = floatval[1];
                                    tosend[counter + 3] = floatval[0];
                                    counter += 4;
                                    // For a target outside 16..32 the cached target bytes are
                                    // zeroed. The next status report with non-zero target bytes is
                                    // then flagged as changed, and the unit's actual target is
                                    // pushed back to the sensor.
                                    if ((val < 16) || (val > 32)) {
                                        DaikinDriverSensor dds = (DaikinDriverSensor) mSensorList.get(Byte.valueOf((byte) sens.mZone));
                                        dds.target1 = 0;
                                        dds.target2 = 0;
                                        dds.target3 = 0;
                                        dds.target4 = 0;
                                    }
                                    tosend[counter] = getSensSpeed(sens);
                                    counter++;
                                    tosend[counter] = getSensDirection(sens);
                                    counter++;
                                    tosend[counter] = (byte) 0;
                                    counter++;
                                    counter++;
                                } else {
                                    daikinIDs[tellerAantalMessages] = -1;
                                }
                            }
                            break;
                        default: // only set for now
                            break;
                    }
                } else {
                    tosend = this.getBytes;
                }

                boolean interrupted = false;
                // The ten-second wait happens only on idle polls, so a set frame goes out without
                // delay. When sleep returns true, nothing is sent and the loop starts over.
                if (!send) {
                    interrupted = sleep(10000);
                }

                if (needToStop) {
                    return;
                }

                if (!interrupted) {

                    TDSMain.cu.log.debug("DAIKIN preparing http message to send command " + cmd + "to IP " + ipAddress);
                    // The frame is POSTed as a raw octet stream to /cmd/ on the configured
                    // address. The reply is read only after a further one-second wait.
                    url = new URL("http://" + ipAddress + ":" + mPortNr + "/cmd/");
                    h = new HTTPURLConnection(url, 2000, 2000);
                    h.setRequestMethod("POST");
                    h.setRequestProperty("Content-Length", "" + tosend.length);
                    h.setRequestProperty("Content-Type", "application/octet-stream");
                    h.setDoOutput(true);
                    os = h.getOutputStream();
                    os.write(tosend);
                    os.flush();
                    TDSMain.cu.log.debug("DAIKIN trying to make connection to " + ipAddress);
                    h.connect();
                    TDSMain.cu.log.debug("DAIKIN httpurlconnection connected, and wait 1 second");

                    interrupted = sleep(1000);
                    if (needToStop) {
                        return;
                    }

                    if (!interrupted) {

                        is = h.getInputStream();

                        byte[] lengteBytes = new byte[4];
                        int bytesRead = is.read(lengteBytes);
                        byte[] cmdBytes = new byte[4];
                        bytesRead += is.read(cmdBytes);
                        // Bytes 0..3 of the reply give the total length and bytes 4..7 the
                        // command, both little-endian. For example, 0x50, 0, 0, 0 is 80, leaving
                        // 72 body bytes. A length under 8 cannot cover the header, so the pass
                        // ends in the generic exception handler.
                        int lengte = UByte.ByteToShort(lengteBytes[0]) + (UByte.ByteToShort(lengteBytes[1]) << 8) + (UByte.ByteToShort(lengteBytes[2]) << 16) + (UByte.ByteToShort(lengteBytes[3]) << 24);
                        int command = UByte.ByteToShort(cmdBytes[0]) + (UByte.ByteToShort(cmdBytes[1]) << 8) + (UByte.ByteToShort(cmdBytes[2]) << 16) + (UByte.ByteToShort(cmdBytes[3]) << 24);

                        if (lengte < 8) {
                            throw new IllegalStateException("Daikin driver received invalid length " + lengte);
                        }
                        byte[] result = readBody(is, lengte - 8);
                        bytesRead += result.length;
                        // A short read only logs a warning, and the partial body is still
                        // dispatched.
                        if (bytesRead != lengte) {
                            TDSMain.cu.log.warn("Daikin driver number of bytes read is different from length");
                        }
                        switch (command) {
                            case Rep_IU_Stat:
                                this.processStatusReport(result);
                                break;
                            case Rep_IU_Sett:
                                this.processSetReport(result, daikinIDs);
                                break;
                            default:
                                TDSMain.cu.log.error("Received unknown command from Daikin Interface, command = " + command);
                        }
                        // After a successful reply while the interface still shows an error, every
                        // unit's cached temperature and error bytes are zeroed. The next status
                        // report then re-sends those values to the sensors. The error is cleared
                        // afterwards.
                        if (mInterface.getError() != 0) // previously not responding, so reset the units
                        {
                            for (Object ddsenObj : mSensorList.values()) {
                                DaikinDriverSensor ddsen = (DaikinDriverSensor) ddsenObj;
                                ddsen.temp1 = 0;
                                ddsen.temp2 = 0;
                                ddsen.temp3 = 0;
                                ddsen.temp4 = 0;
                                ddsen.errstatus = 0;
                            }
                            mInterface.setError((byte) 0);
                        }

                    }
                }
                TDSMain.cu.log.debug("DAIKIN finished, start loop again");
            } catch (MalformedURLException e) {
                TDSMain.cu.log.error("Invalid Daikin Interface address " + ipAddress + ":" + mPortNr, e);
                mInterface.setError((byte) 111);
            } catch (IOException ioe) {
                if (url != null) {
                    TDSMain.cu.log.error("Daikin Interface not found on " + url.toString());
                } else {
                    TDSMain.cu.log.error("Daikin Interface not found");
                }
                mInterface.setError((byte) 111);
            } catch (Exception e) {
                TDSMain.cu.log.error("Runtime exception in DaikinDriver ", e);
            } finally {
                // Streams and the connection are closed on every path, and close failures are
                // ignored.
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
     * Reads length bytes in chunks of up to 4096, or fewer if the stream ends first. The caller
     * compares the returned size with the header length.
     */
    private static byte[] readBody(InputStream is, int length) throws IOException
    {
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(length, buffer.length));
        int remaining = length;
        while (remaining > 0) {
            int n = is.read(buffer, 0, Math.min(buffer.length, remaining));
            if (n < 0) {
                break;
            }
            body.write(buffer, 0, n);
            remaining -= n;
        }
        return body.toByteArray();
    }

    private void processStatusReport(byte[] report)
    {
        try {
            // Body byte 20 holds the unit count, and unit records start at byte 24. An exception
            // stops the parsing, but units processed before it keep their updates.
            int aantal = report[20];
            int start = 24;
            for (int i = 0; i < aantal; i++) {
                start = processStatusReport(start, report);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Each record is 32 bytes: a zone byte and three unread bytes, then 28 bytes handed to
     * dataChanged, so unit k starts at 24 + 32k. Zones without a registered sensor are skipped but
     * still advance the offset.
     */
    private int processStatusReport(int start, byte[] report)
    {
        byte nr = report[start];
        start += 4;
        Byte sensID = Byte.valueOf(nr);
        if (mSensorList.containsKey(sensID)) {
            DaikinDriverSensor dds = (DaikinDriverSensor) mSensorList.get(sensID);
            boolean[] result = dds.dataChanged(report, start);                  // check only bytes for specified sensor
            if (result[0] || result[1] || result[2]) {                          // values changed
                mInterface.updateSensor((Byte) mSensorKeyList.get(sensID), dds, result);   // update only for specified sensor
            }
        }
        start += 28; // 28 bytes for each unit starting from 24th index
        return start;
    }

    /**
     * The set reply carries a failure bitmask starting at body byte 13, one bit per zone, laid out
     * like the request mask. For example, zone 10 is bit 2 of byte 14. Slots left at -1 are
     * skipped.
     */
    private void processSetReport(byte[] report, int[] daikinIDs)
    {
        for (int i = 0; i < daikinIDs.length; i++) {
            if (daikinIDs[i] != -1) {
                int nr = 13;
                nr += daikinIDs[i] / 8;
                byte result = report[nr];
                int bitnr = daikinIDs[i] % 8;
                int test = (result & 0xFF) & (0x01 << bitnr);
                if (test != 0) {
                    TDSMain.cu.log.error("Failed to set Daikin zone " + daikinIDs[i]);
                }
            }
        }
    }

    private byte getSensSpeed(ExternalTempSensor sens)
    {
        byte interfSetting = sens.getInterfaceSetting();
        // Bits 4..6 of the interface setting select the speed: 0x10 gives 0, 0x20 gives 1, 0x40
        // gives 2, 0x70 gives 100 and anything else gives 0. For example, 0x25 masks to 0x20 and
        // sends 1. DaikinDriverSensor.getSpeed reads 100 back as 89 when external auto speed is
        // set.
        switch (interfSetting & 0x70) {
            case 16:
                return 0;
            case 32:
                return 1;
            case 64:
                return 2;
            case 112:
                return 100;
            default:
                return 0;
        }
    }

    private byte getSensDirection(Sensor sens)
    {
        // A direction of -1 is sent as 7; any other value passes unchanged.
        if (sens.mDirection == -1) {
            return 7;
        } else {
            return (sens.mDirection);
        }
    }

    private short getSensMode(TempSensor sens)
    {
        // These are the codes the driver sensors' getMode returns. 94 becomes auto-cool only with
        // external auto mode enabled, and unrecognised codes fall back to heating.
        switch (sens.mMode) {
            case 94:
                if (sens.mExternalAutoMode) {
                    return MODE_AUTOCOOL;
                } else {
                    return (sens.mCooling) ? (MODE_COOL) : (MODE_HEAT);     // without external auto, follow the cooling state
                }
            case 96:
                return MODE_COOL;
            case 95:
                return MODE_HEAT;
            case 108:
                return MODE_DRY;
            case 105:
                return MODE_VENT;
            default:
                return MODE_HEAT;
        }
    }

    private byte[] floatToBytes(float value)
    {
        // Pads the float's raw bits to 32 characters and cuts them into four bytes, most
        // significant first. For example, 22.0f is 0x41B00000, giving 0x41, 0xB0, 0x00, 0x00.
        int intBits = Float.floatToIntBits(value);
        String stringBits = Integer.toBinaryString(intBits);
        while (stringBits.length() < 32) {
            stringBits = "0" + stringBits;
        }
        byte[] result = new byte[4];
        result[0] = (byte) (Short.parseShort(stringBits.substring(0, 8), 2));
        result[1] = (byte) (Short.parseShort(stringBits.substring(8, 16), 2));
        result[2] = (byte) (Short.parseShort(stringBits.substring(16, 24), 2));
        result[3] = (byte) (Short.parseShort(stringBits.substring(24, 32), 2));

        return result;
    }

}
