package be.jalrovan.doip.devices.displays;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.charts.ChartRequestHandler;
import be.jalrovan.doip.clocks.ClockRequestHandler;
import be.jalrovan.doip.clocks.ClockSetHandler;
import be.jalrovan.doip.devices.Message;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.sensors.Sensor;
import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.queue.BusCommands;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.doip.queue.TDSUserOutputMessage;
import be.jalrovan.javahelperclasses.UByte;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Display is an ID14 LCD
 * Behaviour of each device which can be controlled by the LCD or can control it
 */
public class TouchScreen extends DisplayBase {

    /**
     * Amount of visible shown faves on screen
     */
    public byte mFavoritesCount;

    /**
     * Vector with the devices which must be updated
     */
    public Vector DevicesToUpdate;

    /**
     * Registers the display under function type 30. The update list starts with room for 9 and
     * grows by 1, since sendDeviceState keeps at most 8 entries.
     */
    public TouchScreen(byte cen, String dname, short dnbr) {
        super(dname, new TTAddress(cen, (byte) 30, dnbr));
        DevicesToUpdate = new Vector(9, 1);
        mNewProtocol = true;
    }

    protected TouchScreen(String name, TTAddress address) {
        super(name, address);
    }

    /**
     * Overloads the default settings options parser. Handles the touchscreen specific settings
     *
     * @param optiontype
     * @param val
     * @param tok
     */
    @Override
    protected void SetOtpions(String optiontype, int val, StringTokenizer tok) {
        // For option "c", val is the page count and the next two tokens are the favourites count
        // and total sum. Those tokens are taken before super sees the tokenizer, and every option,
        // "c" included, is still passed on.
        if (optiontype.equals("c")) {
            mPageCount = (byte) val;
            mFavoritesCount = Byte.parseByte(tok.nextToken());
            mTotalSum = Integer.parseInt(tok.nextToken());
        }
        //now also set the default settings
        super.SetOtpions(optiontype, val, tok);
    }

    @Override
    public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data) {
        // When another central unit takes the action, it is not also handled locally.
        if (transferDoToOtherCentralUnit(command, action, level, option, data)) {
            return true;
        }

        TDSMain.cu.log.info("LCD do for: " + getName() + ", act = " + action);
        switch (action) {
            // Actions 101 and 109 send the action byte followed by all of data as message type 26,
            // so data must not be null. For example, action 101 with data {5,6} sends {101,5,6}.
            case 101:
            case 109: {
                byte[] tosend = new byte[data.length + 1];
                tosend[0] = action;
                System.arraycopy(data, 0, tosend, 1, data.length);
                sendMessage((byte) 26, tosend);
                break;
            }
            // Action 102 carries no data, only the action and level.
            case 102: {
                sendMessage((byte) 26, new byte[]{action, level});
                break;
            }
            default:
                return super.deviceDo(command, action, level, option, data);
        }
        return true;
    }

    /**
     * Is called when a function set is received
     * In this particular case it is called directly with the raw data
     *
     * @param msgdata
     */
    public boolean FunctionSet(byte[] msgdata) {
        // Needs at least six bytes: type, two address bytes, then command, action and level.
        if ((msgdata == null) || (msgdata.length < 6)) {
            return false;
        }
        // Type 30 with address 0 addresses this display. Only actions 110 and 111 are handled; any
        // other action returns false.
        if ((msgdata[0] == 30) && (msgdata[1] == 0) && (msgdata[2] == 0)) {
            if ((msgdata[4] == 111) || (msgdata[4] == 110)) {
                deviceDo(msgdata[3], msgdata[4], msgdata[5]);
                return true;
            }
        } else if (msgdata[0] == 20) {
            // Assumes whatever is registered at a type-20 address is a Sensor. The command byte is
            // widened unsigned before being handed over.
            Sensor sens = (Sensor) TDSMain.cu.getDevice(new TTAddress(msgdata[0], UByte.BytesToShort(msgdata[1], msgdata[2])));
            if (sens != null) {
                return sens.tryProcessTouchScreenInput(UByte.ByteToShort(msgdata[3]), msgdata[4], msgdata[5]);
            }
        }

        return false;
    }

    @Override
    protected void setActiveDevice(TTDevice dev) {
        super.setActiveDevice(dev);
    }

    /**
     * Don't update the lcd in the general way, but send the data
     * Also called when the actual device is changing
     *
     * @param beep
     */
    @Override
    protected void UpdateLCD(boolean beep) {
        // Beep selects the first type-25 byte (0 or -16). After it, each message line is sent
        // separately, numbered from 1.
        if ((mActDev != null) && (mActDev instanceof Message)) {
            //also send message data !
            if (beep) {
                sendMessage(BusCommands.DispData, (byte) 0);
            } else {
                sendMessage(BusCommands.DispData, (byte) -16);
            }
            for (byte i = 1; i <= ((Message) mActDev).LineCount(); i++) sendMessage(BusCommands.DispData, i, true);
        } else {
            // With no Message active, an empty type-25 message is sent.
            sendMessage(BusCommands.DispData, new byte[0]);
        }
    }

    /**
     * Start processing the request for clock update
     *
     * @param msgdata
     */
    public void ClockRequest(byte[] msgdata) {
        ClockRequestHandler crh = new ClockRequestHandler(this, msgdata);
        crh.start();
    }

    /**
     * Start processing the request for chart update
     *
     * @param msgdata
     */
    public void ChartRequest(byte[] msgdata) {
        ChartRequestHandler crh = new ChartRequestHandler(this, msgdata);
        crh.start();
    }

    /**
     * Answer the report request of the lcd
     *
     * @param msgdata
     */
    public void ReportRequest(byte[] msgdata) {
        int i;
        short nr;
        byte fnc, cen, startbyte;

        TDSMain.cu.log.info("Touchscreen report request");

        startbyte = 0;
        // A leading 0 byte marks the start of a new report. It clears the update list and is
        // skipped. What follows is read in 3-byte groups, and a trailing incomplete group is
        // ignored.
        if ((msgdata.length > 0) && (msgdata[0] == 0)) {
            DevicesToUpdate.clear();
            startbyte = 1;
        }

        for (i = startbyte; i + 2 < msgdata.length; i += 3) {
            //find the device which must be send, and notify your interface
            fnc = msgdata[i];
            // The central number is the high nibble of the second byte. The device number is the
            // low nibble plus the third byte, giving 12 bits. For example, bytes 0x3A,0x05 give
            // cen 3 and nr 0xA05 = 2565.
            cen = (byte) ((msgdata[i + 1] & 0xF0) >> 4);
            nr = (short) ((UByte.ByteToShort((byte) (msgdata[i + 1] & 0x0F)) << 8) | UByte.ByteToShort(msgdata[i + 2]));

            TDSMain.cu.log.info("Touchscreen New Report: c=" + cen + " f=" + fnc + " nr=" + nr);

            //now get the device to update
            if (fnc == (byte) 0xDB) {
                //Favorites for user ...
                sendUserHash(nr);
            } else {
                //setting for permament functionality
                sendDeviceState(fnc, cen, nr);
            }
        }
    }

    private void sendDeviceState(byte fnc, byte cen, short nr) {
        byte setting = fnc;
        TTDevice dev = null;
        // Function 14 always maps to the clock, and the low byte of nr becomes the setting sent.
        // Function 64 maps to a type-20 device. The garage door, counter and timer codes are
        // remapped only for central 0. Every other code is looked up as given, with fnc as the
        // setting.
        if (fnc == 14) {
            dev = TDSMain.cu.mClock;
            setting = (byte) nr;
        } else if (fnc == 64) {
            dev = TDSMain.cu.getDevice(new TTAddress(cen, (byte) 20, nr));
        } else if ((fnc == (byte) 0xDC) && (cen == 0))//garagedoor
        {
            dev = TDSMain.cu.getDevice(new TTAddress(cen, (byte) 42, nr));
        } else if ((fnc == (byte) 0xD9) && (cen == 0))//counter
        {
            dev = TDSMain.cu.getDevice(new TTAddress(cen, (byte) -39, nr));
        } else if ((fnc == (byte) 0x67) && (cen == 0))//timer
        {
            dev = TDSMain.cu.getDevice(new TTAddress(cen, (byte) 40, nr));
        } else {
            dev = TDSMain.cu.getDevice(new TTAddress(cen, fnc, nr));
        }

        //now send the data to the touchscreen
        if (dev != null) {
            // Duplicates are not added again and an existing entry keeps its place. Beyond 8
            // entries, the oldest is dropped.
            if (!DevicesToUpdate.contains(dev)) DevicesToUpdate.add(dev);

            if (DevicesToUpdate.size() > 8) DevicesToUpdate.remove(0);
            // The first parent must be an Interface, and the update goes out on that interface's
            // bus with code -14.
            if (parents.size() > 0) {
                Interface intf = (Interface) parents.get(0);
                if (intf != null) {
                    //tis should send data to the centralunits !!!
                    int busnr = intf.getAddress().bus;
                    TDSMain.cu.sendMessageToBus(new TDSOutputMessage(intf, BusCommands.ExtReport, dev, setting), busnr);
                } else {
                    TDSMain.cu.log.error("No interface for update found: " + getName());
                }
            } else {
                TDSMain.cu.log.error("No interface for update available: " + getName());
            }
        } else {
            TDSMain.cu.log.warn("Touch screen report, Unexpected device: cen = " + cen + ", fnc = " + fnc + ", ld = " + nr);
        }
    }

    /**
     * Same routing as sendDeviceState, but it sends the user number nr instead of a device state.
     */
    private void sendUserHash(short nr) {
        if (parents.size() > 0) {
            Interface intf = (Interface) parents.get(0);
            if (intf != null) {
                //tis should send data to the centralunits !!!
                int busnr = intf.getAddress().bus;
                TDSMain.cu.sendMessageToBus(new TDSUserOutputMessage(intf, (byte) -14, nr), busnr);
            } else {
                TDSMain.cu.log.error("No interface for update found: " + getName());
            }
        } else {
            TDSMain.cu.log.error("No interface for update available: " + getName());
        }
    }

    /**
     * After initialisation it is very nessecary to update the parents
     * Otherwise this device is not accessible
     *
     * @param starting
     */
    @Override
    public void initialize(boolean starting) {
        // Runs the same way whether or not starting is set.
        updateParents((short) 0);
    }

    /**
     * Start processing the request for clock set
     *
     * @param data
     */
    public void ClockSet(byte[] data) {
        ClockSetHandler crh = new ClockSetHandler(data);
        crh.start();
    }

    @Override
    protected TTDevice getNextActDev(TTDevice currentDev) {
        // Stepping to the next active device cycles through alarms only.
        return GetNextAlarm(currentDev);
    }
}
