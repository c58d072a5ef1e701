/*
 * Represents one device interface at a bus address and is the hub between the bus and the devices
 * attached to it. Devices are registered through setDevice into per-kind maps keyed by their
 * number. Incoming messages enter through processInput, which tries a command-specific handler and
 * otherwise falls back to handleGenericInputMessage to update buttons, sensors, audio, displays
 * and state registers. Outgoing traffic goes through the sendMessage overloads: getMessageData
 * builds the payload for a command and info pair, and getBusProgramData builds the configuration
 * blocks. programInterface picks which configuration messages to send from the numeric style. The
 * error code and the state registers are shared with a diagnostics push that runs whenever either
 * one changes.
 */
package be.jalrovan.doip.interfaces;

import be.jalrovan.Globals;
import be.jalrovan.TDSCentrale;
import be.jalrovan.TDSMain;
import be.jalrovan.TTOSVersion;
import be.jalrovan.TTObject;
import be.jalrovan.doip.constants.ProgCommands;
import be.jalrovan.doip.constants.Sensors;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.Button;
import be.jalrovan.doip.devices.FbButton;
import be.jalrovan.doip.devices.GuiDev;
import be.jalrovan.doip.devices.Message;
import be.jalrovan.doip.devices.Relay;
import be.jalrovan.doip.devices.SecurityButton;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.audio.AudSource;
import be.jalrovan.doip.devices.audio.AudioZone;
import be.jalrovan.doip.devices.dimmers.Dimmer;
import be.jalrovan.doip.devices.displays.DisplayBase;
import be.jalrovan.doip.devices.displays.Oled;
import be.jalrovan.doip.devices.displays.ServusScreen;
import be.jalrovan.doip.devices.displays.TempDisplay;
import be.jalrovan.doip.devices.displays.TouchScreen;
import be.jalrovan.doip.devices.functionset.ExtFncSet;
import be.jalrovan.doip.devices.functionset.OptFncSet;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.devices.motors.MotorOnAutobus;
import be.jalrovan.doip.devices.rgb.RGBBaseFnc;
import be.jalrovan.doip.devices.rgb.RGBFnc;
import be.jalrovan.doip.devices.sensors.ExternalTempSensor;
import be.jalrovan.doip.devices.sensors.PulseSensor;
import be.jalrovan.doip.devices.sensors.Sensor;
import be.jalrovan.doip.devices.sensors.TempSensor;
import be.jalrovan.doip.exceptions.InvalidDeviceForInterfaceException;
import be.jalrovan.doip.interfaces.inputhandlers.InputMessageHandler;
import be.jalrovan.doip.interfaces.inputhandlers.InputMessageHandlerFactory;
import be.jalrovan.doip.queue.BusCommands;
import be.jalrovan.doip.queue.TDSBus;
import be.jalrovan.doip.queue.TDSInputMessage;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.javahelperclasses.UByte;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Base interface type. Subclasses change behaviour by overriding the protected hooks, such as
 * getInterfaceUpgrader, getStartButtonIndex, programInterfaceInternal, prepareStop and
 * ensureStopped, and the message builders.
 */
public class Interface extends TTObject {

    /**
     * Constructor.
     *
     * @param interfaceStyle Interface style.
     * @param interfaceName Interface name.
     * @param busAddress Bus address.
     */
    protected Interface(short interfaceStyle, String interfaceName, BusAddress busAddress) {

        // The name is the string that toString returns and that appears in the log lines.
        name = interfaceName;
        busadr = busAddress;
        // The style code drives nearly every branch in this class: the programming sequence, the
        // payload sizes, the search frame, the option parsing and getTDS.
        style = interfaceStyle;
    }

    public final String name;

    /**
     * Mutable and public; a later change only affects messages that are built after it.
     */
    public short style;

    /**
     * The bus index selects the bus in TDSMain.cu.busses. The address indexes the interface info
     * table as an unsigned value.
     */
    protected final BusAddress busadr;

    /**
     * Relays keyed by Byte device number. Bit n of the relay-set payload comes from the relay at
     * key n.
     */
    protected final Hashtable mRelais =		new Hashtable(0);

    /**
     * Unlike the other maps, dimmers are kept in a TreeMap, so they are iterated in ascending key
     * order.
     */
    protected final TreeMap<Byte, Dimmer> mDimmers =		new TreeMap<>();

    /**
     * Motors keyed by their index byte. getMotorMessageData looks a motor up by the info byte of
     * the message.
     */
    protected final Hashtable mMotors =		new Hashtable(0);

    /**
     * Buttons keyed by Byte position. The key bits in the program bytes and the LED bytes come
     * from keys 0 to 7, offset by getStartButtonIndex where the code adds it.
     */
    public final Hashtable mButtons =		new Hashtable(0);

    public final Hashtable mAudiozones = 	new Hashtable(0);

    /**
     * Sensor zones keyed by input index. Several code paths cast the entries to a narrower sensor
     * class depending on the style, so the style and the stored sensor types must agree.
     */
    protected final Hashtable mSensorzones = new Hashtable(0);

    public final Hashtable mAudiosources = 	new Hashtable(0);

    /**
     * Holds at most one display. A later DisplayBase passed to setDevice replaces the earlier one.
     */
    protected DisplayBase mLcd = 			null;

    public GuiDev mGuiDev = 			null;

    /**
     * When true, programInterfaceInternal also sends the LED feedback message (command 4) while
     * programming.
     */
    public boolean hasFeedBack = false;

    // True if leds off in night mode
    private boolean mFBLedsNightMode = false;

    /**
     * Option bits set by setOptions. Bit 0 allows IR input from groups 8 and 24 on interfaces
     * other than bus 0 address 0. The whole byte is copied into the OPTION, 10 and BUTTON program
     * blocks.
     */
    protected byte mOption;

    /**
     * LED option byte. It is only sent as the last byte of the BUTTON program block and is reset
     * to 0 whenever the multi-token form of setOptions runs.
     */
    protected byte mLedOption;

    /**
     * Sensor resolved by setOptions. processKeyPress sends functions 21 and 22 to it for group 24
     * keys; it is null unless the multi-token options were parsed.
     */
    private Sensor mSens;

    /**
     * Audio zone resolved by setOptions. It receives the translated group 120 and group 40 keys,
     * which are dropped while it is null.
     */
    private AudioZone mAudio;

    /**
     * RGB function resolved by setOptions. Group 56 keys control it.
     */
    private RGBBaseFnc mRGB;

    /**
     * Last card or tag id that procesTag decoded. It is echoed back as three bytes by
     * getMessageData for command 15 with info 10 or 11.
     */
    private int mCardID;

    public boolean mPortaEnbabled = false;

    /**
     * Starts at -128 so that the first setError call with any other value gets past the equality
     * check and reaches every device.
     */
    private byte mError = (byte) -128;

    /**
     * Created lazily on the first BootLoader message and dropped once its ProcessInput returns
     * true.
     */
    protected InterfaceUpgraderInterface mUpgrade = null;

    /**
     * Created lazily by processProgramm and dropped once it reports completion. While it exists,
     * getProgramMemoryData delegates to it.
     */
    protected InterfDownloader mDownload = null;

    /**
     * Sorts a device into the map for its kind using the first instanceof test that matches, so
     * the order of the tests decides the map for a class that fits more than one branch. A second
     * device with the same number replaces the first. Devices of any other kind are ignored
     * without a log entry.
     */
    public void setDevice(byte nbr, TTDevice d) {

        if (d instanceof Relay) {
            mRelais.put(new Byte(nbr), d);
        } else if (d instanceof Dimmer) {
            mDimmers.put(new Byte(nbr), (Dimmer) d);
        } else if (d instanceof MotorOnAutobus) {
            mMotors.put(new Byte(nbr), d);
        } else if (d instanceof Button) {
            mButtons.put(new Byte(nbr), d);
        } else if (d instanceof Sensor) {
            mSensorzones.put(new Byte(nbr), d);
        } else if (d instanceof AudioZone) {
            mAudiozones.put(new Byte(nbr), d);
        } else if (d instanceof AudSource) {
            mAudiosources.put(new Byte(nbr), d);
        } else if (d instanceof DisplayBase) {
            mLcd = (DisplayBase) d;
        }

    }

    public BusAddress getAddress() {
        return busadr;
    }

    /**
     * A display counts as present as soon as setDevice has stored any DisplayBase.
     */
    private boolean hasLCD() {
        return mLcd != null;
    }

    /**
     * Set the LED night mode status and send the message if its changed.
     * 
     * @param status True to set the LED night mode and false to disable the LED night mode.
     */
    public void setFBLedsNightMode(boolean status) {

        // Sends the LED feedback message (command 4, info 0) only when the flag actually flips.
        // getLedStatusByte and getLedPinkByte then report all LEDs off while night mode is on.
        if (mFBLedsNightMode != status) {
            mFBLedsNightMode = status;
            sendMessage((byte) 4, (byte) 0);
        }
    }

    /**
     * The short overloads all end in the five-argument sendMessage with a null device, a null data
     * array and addend false unless given.
     */
    public void sendMessage(byte cmd, byte info) {
        sendMessage(cmd, info, false);
    }

    private void sendMessage(byte cmd, byte info, boolean addend) {
        sendMessage(cmd, info, null, addend);
    }

    public final void sendMessage(byte cmd, byte[] data) {
        sendMessage(cmd,(byte)0,null,data,false);
    }

    public final void sendMessage(byte cmd, byte info, byte[] data, boolean addend) {
        sendMessage(cmd, info, null, data, addend);
    }

    /**
     * Relay-set and motor-set commands go to the shared relay queue, where addend is not passed.
     * Every other command goes to the bus at busadr.bus with the addend flag. Any exception,
     * including a bus index outside the array, is caught here and only logged when PCDebug is off,
     * so callers never see a failed send.
     */
    public void sendMessage(byte cmd, byte info, TTDevice dev, byte[] data, boolean addend) {
        TDSOutputMessage omsg;
        try {

            omsg = new TDSOutputMessage(this,cmd,dev, info, data, null);
            if (BusCommands.RelaySet == cmd || cmd == BusCommands.MotorSet) {
                TDSMain.cu.relaisqueue.send(omsg);
            } else {
                TDSMain.cu.busses[busadr.bus].send(omsg, addend);
            }
        } catch (Exception e) {
            if (TDSMain.cu.PCDebug == false) {
                TDSMain.cu.log.warn("Failed to send message for interface: " + name + " (error message:" + e.getMessage() + ")");
            }
        }
    }

    /**
     * Returns an estimated delay for a command. For relay sets it adds NotUpdated() * OuptWait * 2
     * over every relay, so three relays that each return 1 with OuptWait 5 give 30. A motor set is
     * a flat OuptWait * 2, and any other command gives 0.
     */
    public int getMessageTime(byte command, byte info) {
        int delay = 0;
        Relay r;

        switch (command) {
            case BusCommands.RelaySet:
                try {
                    // A relay whose NotUpdated call throws adds nothing, and the sum over the
                    // other relays goes on.
                    Enumeration en = mRelais.keys();
                    while (en.hasMoreElements()) {
                        Byte b = (Byte) en.nextElement();
                        r = (Relay) mRelais.get(b);
                        try {
                            delay += r.NotUpdated() * Globals.OuptWait * 2;
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                    TDSMain.cu.log.error("Error calculating Msg delay!");
                }
                break;
            case BusCommands.MotorSet:
                delay = Globals.OuptWait * 2;
                break;
            default:
        }

        return delay;
    }

    /**
     * Packs a per-button flag into one byte, or returns a stored or derived byte, depending on the
     * program command. Commands without a case return 0.
     */
    protected byte getProgramByte(byte prgcmd) {

        byte prgbyte = 0;
        short st = 0;
        switch (prgcmd) {
            // Bit n is set when the button at key n is bistable; buttons 0 and 3 bistable give
            // 0b1001 = 9. The compound |= narrows to byte, so keys 8 and up drop out, and a button
            // whose check throws leaves its bit clear.
            case 0x01:
                // get Btn normal/by mode
                Enumeration en = mButtons.keys();
                while (en.hasMoreElements()) {
                    Byte b = (Byte) en.nextElement();
                    Button r = (Button) mButtons.get(b);
                    try {
                        st = 0;
                        if (r.mBistable) {
                            st = 1;
                        }
                    } catch (Exception e) {
                    }
                    prgbyte |= (st << b.byteValue());
                }
                break;
            // Same packing as case 0x01, but the bit is set for inverted buttons.
            case ProgCommands.INVERT:
                // get inverting button
                en = mButtons.keys();
                while (en.hasMoreElements()) {
                    Byte b = (Byte) en.nextElement();
                    Button r = (Button) mButtons.get(b);
                    try {
                        st = 0;
                        if (r.mInverted) {
                            st = 1;
                        }
                    } catch (Exception e) {
                    }
                    prgbyte |= (st << b.byteValue());
                }
                break;
            case ProgCommands.OPTION:
                // get options
                prgbyte = mOption;
                break;
            // The low nibble is Globals.DlaLong and the high nibble is fixed at 3. DlaLong 5 gives
            // 0x35 = 53. Values above 15 are masked to their low nibble.
            case 0x16:
                // get impulse times
                final int shrt = Globals.DlaLong;
                final int lng = 3;
                prgbyte = (byte) ((shrt & 0x0F) + ((lng & 0xF) * 16));
                break;
            default:
        }
        return prgbyte;
    }


    /**
     * Builds the payload bytes for an outgoing command and info pair, the same pair that
     * sendMessage takes. It returns null for commands that carry no data and for unknown commands,
     * which are logged. The interface info is looked up first because the program paths need its
     * firmware versions.
     */
    public byte[] getMessageData(byte command, byte info) {
        final InterfaceInfo ai = TDSMain.cu.busses[busadr.bus].getInterfaceInfo(UByte.ByteToShort(busadr.address));
        byte[] databfr = null;

        switch (command) {
            case BusCommands.ProgrammMem:
                return getProgramMemoryData(info, ai);
            case -121:
                // With no display this returns null rather than failing.
                if (mLcd != null) {
                    databfr = mLcd.getMessageData(command, info);
                }
                break;
            case 4:
                // Two bytes: the feedback LED state bits and the error-blink bits, each covering
                // eight buttons.
                databfr = new byte[2];
                databfr[0] = getLedStatusByte();
                databfr[1] = getLedPinkByte();
                break;
            case 5:
            case 12:
                return null;
            case 10:
                databfr = new byte[1];
                databfr[0] = info;
                break;
            case BusCommands.Programm:
                return getBusProgramData(info, ai);
            case 13:
                // Copies the first six bytes of Globals.IdCode in order.
                databfr = new byte[6];
                databfr[5] = Globals.IdCode[5];
                databfr[4] = Globals.IdCode[4];
                databfr[3] = Globals.IdCode[3];
                databfr[2] = Globals.IdCode[2];
                databfr[1] = Globals.IdCode[1];
                databfr[0] = Globals.IdCode[0];
                break;
            case 15:
            case 25:
                // Info 3 under command 15 is answered by the central clock. Info 10 and 11 return
                // the stored card id. Everything else, including every command 25 request, is
                // passed to the display.
                if ((info == (byte) 3) && (command == 15)) {
                    return TDSMain.cu.mClock.getMessageData(command, info);
                } else if (((info == (byte) 10) || (info == (byte) 11)) && (command == 15)) {
                    // card id
                    databfr = new byte[4];
                    databfr[0] = info;
                    // Splits the 24-bit id big-endian: 0x012345 gives 0x01, 0x23, 0x45. Bits above
                    // 24 are dropped.
                    databfr[1] = (byte) ((mCardID & 0xFF0000) / 65536);
                    databfr[2] = (byte) ((mCardID & 0xFF00) / 256);
                    databfr[3] = (byte) (mCardID & 0xFF);
                } else {
                    try {
                        // With no display, or when the display throws, the reply falls back to a
                        // 17-byte block that holds only the info byte, so a reply is still sent.
                        databfr = mLcd.getMessageData(command, info);
                    } catch (Exception ee) {
                        TDSMain.cu.log.error("Error in Interface, Get LCD data ", ee);
                        databfr = new byte[17];
                        databfr[0] = info;
                    }
                }
                break;
            case BusCommands.RelaySet:
                // Bit n is set when relay n has a non-zero state. The second byte carries the
                // global wait factor. A relay whose getState throws keeps the state of the
                // previous relay, because st is not reset inside the loop.
                int stbyte = 0;
                int st = 0;
                try {
                    final Enumeration en = mRelais.keys();
                    while (en.hasMoreElements()) {
                        final Byte b = (Byte) en.nextElement();
                        final Relay r = (Relay) mRelais.get(b);
                        try {
                            st = r.getState();
                            if (st != 0) {
                                st = 1;
                            }
                        } catch (Exception e) {
                        }
                        stbyte |= (st << b.byteValue());
                    }
                } catch (Exception e) {
                    TDSMain.cu.log.error("Error calculating Msg data!");
                }
                databfr = new byte[2];
                databfr[0] = (byte) stbyte;
                databfr[1] = Globals.OuptWait; // wait factor
                break;
            case BusCommands.MotorSet:
                databfr = getMotorMessageData(command, info);
                break;
            case 18:
                return null;
            case BusCommands.SensTarget:
            {// send external sensor targets
                // Reserves four bytes per sensor zone but writes only the sensors marked invalid.
                // Each record is index, display target high byte, display target low byte and
                // interface setting. The invalid flag is cleared as each sensor is written, so a
                // second call right after returns an empty array.
                final byte[] temp1 = new byte[mSensorzones.size() * 4];
                int teller1 = 0;
                final Enumeration e = mSensorzones.elements();
                while (e.hasMoreElements()) {
                    // Requires every sensor zone to be an ExternalTempSensor when this command is
                    // built.
                    final ExternalTempSensor sens = (ExternalTempSensor) e.nextElement();
                    if (sens.getInvalid()) {
                        temp1[teller1] = sens.mIndex;
                        temp1[teller1 + 1] = (byte) ((sens.mDisplayTarget & 0xFF00) >> 8);
                        temp1[teller1 + 2] = (byte) (sens.mDisplayTarget & 0xFF);
                        temp1[teller1 + 3] = sens.getInterfaceSetting();
                        teller1 += 4;
                        sens.setInvalid(false);
                    }
                }
                // Trims the buffer to the records that were written: two invalid sensors out of
                // five give an 8-byte payload.
                databfr = new byte[teller1];
                System.arraycopy(temp1, 0, databfr, 0, teller1);
            }
            break;
            case BusCommands.SensSetting:
                // send External sensor setting
                databfr = new byte[2];
                // The info byte selects the sensor, which must exist and be a TempSensor.
                final TempSensor sen = (TempSensor) mSensorzones.get(new Byte(info));
                databfr[0] = info;
                databfr[1] = sen.getSetting();
                break;
            case BusCommands.PageSet:
                if (mLcd != null) {
                    databfr = mLcd.getMessageData(command, info);
                }
                break;

            default:
                TDSMain.cu.log.warn("Interface " + name + ": Command " + command + " not found");
        }
        return databfr;
    }

    /**
     * The motor is found by the info byte, so the message must carry the motor index.
     */
    private byte[] getMotorMessageData(byte command, byte info) {
        MotorOnAutobus m = (MotorOnAutobus) mMotors.get(new Byte(info));
        return m.getMessageData(command, info);
    }


    /**
     * While a downloader is active its data is returned. Otherwise the data comes from a file
     * named after hashCode(), read in one call of available() bytes. Any failure is logged and
     * yields null.
     */
    protected byte[] getProgramMemoryData(byte info, InterfaceInfo ai) {

        if (mDownload != null) {
            return mDownload.getProgramMemoryData(info, ai);
        }

        byte[] databfr = null;
        InputStream inputStream = null;
        try {
            inputStream = TDSCentrale.openInputStream("/data/log/prosoft/download/", "interface" + hashCode() + "/download1.cfg");
            databfr = new byte[inputStream.available()];
            inputStream.read(databfr, 0, inputStream.available()); // Read data from Stream
            inputStream.close();
        } catch (FileNotFoundException e) {
            TDSMain.cu.log.error("Interface file " + hashCode() + " not found ");
            return null;
        } catch (IOException e) {
            TDSMain.cu.log.error("Interface file " + hashCode() + " IO error ");
            return null;
        } catch (Exception e) {
            TDSMain.cu.log.error("Interface file " + hashCode() + " Exception: " + e.getLocalizedMessage());
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    TDSMain.cu.log.warn("Problem reading download1 file for interface = " + name);
                }
            }
        }
        return databfr;
    }

    /**
     * Builds one configuration block selected by the info byte. The first byte is usually the
     * block id, followed by the packed settings. An unknown info gives null.
     */
    protected byte[] getBusProgramData(byte info, InterfaceInfo ai) {
        byte[] databfr = null;
        byte progOption = 0x0;
        switch (info) {
            case 1:
                databfr = new byte[2];
                databfr[0] = info;
                databfr[1] = getProgramByte((byte) 0x01); // get normal/by mode
                break;
            case ProgCommands.ANAINP:
                // The block length depends on the style: two, three, four or nine bytes, that is
                // the option byte plus one, two, three or eight sensor bytes. For style 58 the
                // length also depends on the OS version.
                switch (style) {
                    case 47:
                    case 48:
                    case 50:
                    case 53:
                    case 54:
                    case 61:
                    case 62:
                    case 64:
                        // only 1 byte length
                        databfr = new byte[2];
                        break;
                    case 52:
                        databfr = new byte[3];
                        break;
                    case 58:
                        if(TDSMain.cu.ttOSVersion.get()==TTOSVersion.Version.G3) {
                            databfr = new byte[3];
                        } else {
                            databfr = new byte[9];
                        }
                        break;
                    case 81:
                    case 82:
                        databfr = new byte[4];
                        break;
                    default:
                        // 8 vars needed
                        databfr = new byte[9];
                }

                // option byte depends on interface style and firmware version
                if ((style == 21) || (style == 58) || (style == 12)) {
                    databfr[0] = ProgCommands.ANAINP;
                    progOption = ProgCommands.ANAINP;
                    if(TDSMain.cu.ttOSVersion.get() == TTOSVersion.Version.G3 && style == 58)  {
                        databfr[0] = ProgCommands.ANAINP2;
                        progOption = ProgCommands.ANAINP2;
                    }
                } else if ((style == 247) || (style == 11)) {
                    // Firmware versions are compared unsigned. A first version byte above 205
                    // selects the second analog format.
                    if (UByte.ByteToShort(ai.versions[0]) > 205) {
                        databfr[0] = ProgCommands.ANAINP2;
                        progOption = ProgCommands.ANAINP2;
                    } else {
                        databfr[0] = ProgCommands.ANAINP;
                        progOption = ProgCommands.ANAINP;
                    }
                } else if ((style == 30) || (style == 31)) {
                    // The block id is always ANAINP2 for these styles, but the sensor encoding
                    // follows the firmware: above 107 gives ANAINP2, exactly 0 gives encoding 0,
                    // and anything else gives ANAINP.
                    databfr[0] = ProgCommands.ANAINP2;
                    if (UByte.ByteToShort(ai.versions[0]) > 107) {
                        progOption = ProgCommands.ANAINP2;
                    } else if(UByte.ByteToShort(ai.versions[0]) == 0) {
                        progOption = 0;
                    } else {
                        progOption = ProgCommands.ANAINP;
                    }
                } else {
                    databfr[0] = ProgCommands.ANAINP2;
                    progOption = ProgCommands.ANAINP2;
                }

                // fill sensor message
                Enumeration en = mSensorzones.keys();
                while (en.hasMoreElements()) {
                    try {
                        final Byte key = (Byte) en.nextElement();
                        // On style 58 under G3, key 0 is written at index 2 and every other key at
                        // index 1, matching the swapped inputs that processAnalogInput applies.
                        if((style == 58) && (TDSMain.cu.ttOSVersion.get() == TTOSVersion.Version.G3)) {
                            // positions 0 and 1 are swapped
                            byte keyPosition = 0;
                            if(key.byteValue() == 0) {
                                keyPosition = 1;
                            } else {
                                keyPosition = 0;
                            }
                            databfr[keyPosition + 1] = ((Sensor) mSensorzones.get(key)).getProgramByte(progOption);
                        } else {
                            databfr[key.byteValue() + 1] = ((Sensor) mSensorzones.get(key)).getProgramByte(progOption);
                        }
                    } catch (Exception ex) {
                        TDSMain.cu.log.error("Error in Interface, programming Analog input module: " + name);
                    }
                }
                break;

            case ProgCommands.SECINT:
                // Ten bytes: the block id, the low byte of each of eight zone numbers at key + 1,
                // and a bit mask in byte 9 for zone numbers above 255. Zone 300 at key 2 stores 44
                // in byte 3 and sets bit 2, so byte 9 is 4.
                short negen = 0;
                databfr = new byte[10];
                databfr[0] = info;
                en = mButtons.keys();
                while (en.hasMoreElements()) {
                    short zonenr = 0;
                    final Byte b1 = (Byte) en.nextElement();
                    final SecurityButton r = (SecurityButton) mButtons.get(b1);
                    try {
                        zonenr = r.mZoneNr;
                        databfr[b1.byteValue() + 1] = (byte) zonenr;
                        if (zonenr > 255) {
                            negen |= (1 << b1.byteValue());
                        }
                    } catch (Exception e) {
                    }
                }
                databfr[9] = (byte) negen;
                break;
            case ProgCommands.INVERT:
                databfr = new byte[2];
                databfr[0] = info;
                databfr[1] = getProgramByte((byte) 0x04);
                break;
            case ProgCommands.OPTION:
                databfr = new byte[3];
                databfr[0] = info;
                databfr[1] = mOption;
                databfr[2] = getProgramByte((byte) 0x16);
                break;
            case ProgCommands.SENSINP:
                // Seventeen bytes headed by 9. For sensor key k, the zone goes to 2k+1 and the
                // system byte to 2k+2, so keys 0 to 7 fill the block.
                databfr = new byte[17];
                databfr[0] = 9;
                en = mSensorzones.keys();
                while (en.hasMoreElements()) {
                    try {
                        final Byte key = (Byte) en.nextElement();
                        databfr[(key.byteValue() * 2) + 1] = (byte) ((Sensor) mSensorzones.get(key)).mZone;
                        databfr[(key.byteValue() * 2) + 2] = ((Sensor) mSensorzones.get(key)).mSystem;
                    } catch (Exception e) {
                    }
                }
                break;
            case 10:
                databfr = new byte[2];
                databfr[0] = info;
                databfr[1] = mOption;
                break;
            case ProgCommands.BUTTON:
                // Six bytes in fixed order: id, bistable bits, inverted bits, option byte, impulse
                // times and LED option.
                databfr = new byte[6];
                databfr[0] = info;
                databfr[1] = getProgramByte((byte) 0x01);
                databfr[2] = getProgramByte((byte) 0x04);
                databfr[3] = mOption;
                databfr[4] = getProgramByte((byte) 0x16);
                databfr[5] = mLedOption;
                break;
            case 40:
                databfr = new byte[1];
                databfr[0] = info;
                break;
            case ProgCommands.PROGZERO:
                // A freshly allocated array is already zero, so the loop only makes the eight zero
                // bytes after the leading 2 explicit.
                databfr = new byte[9];
                databfr[0] = 2;
                for (byte i = 0; i < 8; i++) {
                    databfr[i + 1] = 0;
                }
                break;

            default:
        }
        return databfr;
    }

    /**
     * A handler from the factory takes precedence. When the factory returns null the generic
     * switch runs. Any exception is logged with the command and yields false.
     */
    public boolean processInput(TDSInputMessage m) {
        try {
            InputMessageHandler handler = InputMessageHandlerFactory.createInputMessageHandler(m.command, this);
            boolean isHandled;

            if (handler == null) {
                isHandled = handleGenericInputMessage(m);
            } else {
                isHandled = handler.handleInputMessage(m);
            }
            return isHandled;
        } catch (Exception e) {
            TDSMain.cu.log.error("Interface ProcessInput:  buscommand exited " + m.command + " from/for Interface " + name, e);
        }

        return false;
    }

    /**
     * Returns true for every command except a GuiCommand that arrives with no GUI device attached.
     * Unknown commands are logged and still count as handled.
     */
    public boolean handleGenericInputMessage(TDSInputMessage m) {
        switch (m.command) {
            case BusCommands.SwitchPulse:
            case BusCommands.SwitchPressed:
            case BusCommands.SwitchReleased:
            case BusCommands.SwicthVeryLongPressed:
                processKeyPress(m);
                break;
            case 4:
                processUpdateInterface();
                break;
            case BusCommands.Ready:
                processReady(m);
                break;
            case 13:
                sendMessage((byte) 13, (byte) 0x00); // send key info
                break;
            case BusCommands.AudioFunction:
                // Applies to every zone whose parameter equals data[0]. Source 37 in data[1]
                // switches the zone off. Any other value switches it on and selects that source.
                Enumeration ee = mAudiozones.elements();
                while (ee.hasMoreElements()) {
                    AudioZone az = (AudioZone) ee.nextElement();
                    if (az.mParam == m.data[0]) {
                        if (m.data[1] == 37) {
                            az.SetPowerState(false);
                        } else {
                            az.SetPowerState(true);
                            az.SetActiveSource(m.data[1]);
                        }
                    }

                }
                break;
            case 25:
                // A second byte of 100 or more marks a volume update for the matching zones, taken
                // from data[2]. Otherwise the whole payload is source info for every source whose
                // parameter equals data[0].
                if (m.data[1] >= 100) {
                    // volume for audio zones
                    ee = mAudiozones.elements();
                    while (ee.hasMoreElements()) {
                        AudioZone az = (AudioZone) ee.nextElement();
                        if (az.mParam == m.data[0]) {
                            az.SetVolume(m.data[2]);
                        }
                    }
                    break;
                }
                ee = mAudiosources.elements();
                while (ee.hasMoreElements()) {
                    AudSource as = (AudSource) ee.nextElement();
                    if (as.mParam == m.data[0]) {
                        as.SetSourceInfo(m.data);
                    }

                }
                break;

            case 15:
            case 27:
                // Group -128 marks a card or tag reading. Any other group carries analog or pulse
                // sensor values.
                if (m.group == -128) {
                    procesTag(m);
                } else {
                    processAnalogInput(m);
                }
                break;

            case BusCommands.RelaySet:
                processRelaySet();
                break;
            case BusCommands.StatusKeys:
                processStatusKeys(m);
                break;

            case BusCommands.SensTarget:
            case BusCommands.SensSetting:
                processSensorSetting(m);
                break;
            case BusCommands.ProgrammMem:
                processProgramm(m);
                break;
            case BusCommands.FunctionSet:
                final TouchScreen lcd = getTouchScreen();
                // The touch screen gets the first chance. The generic functionSet runs when there
                // is no touch screen or when it returns false.
                if ((lcd == null) || (lcd.FunctionSet(m.data) == false)) {
                    functionSet(m.data);
                }
                break;
            case BusCommands.PageSet:
                if (mLcd != null) {
                    mLcd.ProcessPageSet(m.data);
                }
                break;
            case BusCommands.RegisterState:
                processRegisterState(m);
                break;
            case BusCommands.BootLoader:
                // Buses above 4 are acknowledged without starting an upgrade.
                if (getAddress().bus > 4) {
                    return true; // CPU bus, ...
                }
                if (mUpgrade == null) {
                    mUpgrade = getInterfaceUpgrader();
                }
                // The upgrader is kept across messages until its ProcessInput returns true, after
                // which a new upgrade starts from scratch.
                if (mUpgrade.ProcessInput(m)) {
                    mUpgrade = null;
                    System.gc();
                }
                break;
            case BusCommands.ErrorReport:
                processErrorReport(m);
                break;
            case BusCommands.GuiCommand:
                if (mGuiDev != null) {
                    mGuiDev.ProcessInput(m.data);
                } else {
                    return false;
                }
                break;
            case 32:
                // The cast to TouchScreen is only reached after getTouchScreen has confirmed the
                // display type; the same holds for the next three cases.
                if (getTouchScreen() != null) {
                    ((TouchScreen) mLcd).ClockRequest(m.data);
                }
                break;
            case BusCommands.CLKSet:
                if (getTouchScreen() != null) {
                    ((TouchScreen) mLcd).ClockSet(m.data);
                }
                break;
            case 0:
                if (getTouchScreen() != null) {
                    ((TouchScreen) mLcd).ReportRequest(m.data);
                }
                break;
            case 34:
                if (getTouchScreen() != null) {
                    ((TouchScreen) mLcd).ChartRequest(m.data);
                }
                break;
            default:
                TDSMain.cu.log.error("Interface ProcessInput:  buscommand not implemented " + m.command);
        }
        return true;
    }

    /**
     * Get an instance of the interface upgrader.
     *
     * @return The interface upgrader.
     */
    protected InterfaceUpgraderInterface getInterfaceUpgrader() {
        // The default upgrader; subclasses return a different implementation.
        return new InterfUpgrader(this);
    }

    /**
     * Dispatches a key event either to a group-specific target (audio, RGB or sensor) or to the
     * button at the derived key. The null checks sit before the try, so the finally block does not
     * run for them. Every return inside the try still runs the finally block, which hands the
     * event to the button if one was found or otherwise writes a "B;" log line with the 0-based
     * key.
     */
    private void processKeyPress(TDSInputMessage m) {
        Button btn = null;
        if (m == null) { // no message exists
            TDSMain.cu.log.error("ProcessKeyPress no message!");
            return;
        }
        if (m.data == null) {
            TDSMain.cu.log.error("ProcessKeyPress no data in message!");
            return;
        }

        try {

            byte ActSw = m.data[0];
            byte aud_fnc;

            // Group 120 only handles commands 1 to 3, and keys 14, 16 and 9 map to audio functions
            // 71, 72 and 73; other keys are ignored.
            if(m.group == 120) {
                if (m.command != 1
                        && m.command != 2
                        && m.command != 3) {
                    return;
                }

                switch(ActSw) {
                    case 14:
                        aud_fnc = 71;
                        break;
                    case 16:
                        aud_fnc = 72;
                        break;
                    case 9:
                        aud_fnc = 73;
                        break;
                    default:
                        return;
                }

                if(mAudio != null) {
                    mAudio.deviceDo(m.command, aud_fnc, (byte) -1);
                }
                return;

            }

            //if IR - Audio
            if(m.group == 40) {
                if (m.command != 1
                        && m.command != 2
                        && m.command != 3) {
                    return;
                }

                // remote control key to audio function
                byte[] ConvRCAudio = {	78,		// 1
                        79,			// 2
                        80,			// 3
                        81,			// 4
                        82,			// 5
                        83,			// 6
                        84,			// 7
                        85,			// 8
                        86,			// 9
                        87,			// 0
                        40,			// "RED"
                        41,			// "GREEN"
                        42,			// "YELLOW"
                        37,			// "BLUE"
                        32,			// POWER
                        38,			// VOL+
                        33,			// VOL
                        39,			// VOL-
                        34,			// DISPLAY
                        77,			// STOP
                        71,			// JOG-
                        72,			// JOG+
                        73,			// JOG++
                        88,			// DEBUG
                        89,			// KLOK
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        120,		// "|<"
                        121,		// ">|"
                        122,		// "EXIT"
                        123,		// "MENU"
                        124,		// "UP"
                        125,		// "DOWN"
                        126,		// "LEFT"
                        127,		// "RIGHT"
                        -128		// "SELECT"
                };

                // Keys at or past the table length are dropped, as is every key when no audio zone
                // was configured.
                if(mAudio != null && ActSw < ConvRCAudio.length) {
                    mAudio.deviceDo(m.command, ConvRCAudio[ActSw], (byte) -1);
                }
                return;

            }

            //if IR - RGB
            if(m.group == 56) {
                if (mRGB != null) {
                    // Digit keys pick a preset colour: key 1 to 9 read mColors[0] to [8], and key
                    // 0 reads mColors[9]. A null preset sends nothing. Keys 35 to 39 step the
                    // colour or the dim level instead.
                    if (ActSw >= 0 && ActSw <= 9) {
                        int index = ActSw - 1;
                        if (index == -1) {
                            index = 9;
                        }
                        Color c = Globals.mColors[index];
                        if (c != null) {
                            mRGB.deviceDo(m.command, (byte) 2, (byte) -1, (byte) 68,
                                    new byte[]{(byte) c.getRed(), (byte) c.getGreen(), (byte) c.getBlue()});

                        }
                    } else if (ActSw == 36) { // prev
                        mRGB.PrevColor();
                    } else if (ActSw == 38) { // next
                        mRGB.NextColor();
                    } else if (ActSw == 35) { // +
                        mRGB.DimStepUp();
                    } else if (ActSw == 39) { // -
                        mRGB.DimStepDown();
                    } else if (ActSw == 37) {
                        mRGB.DimToggle();
                    }
                }
                return;
            }

            // Group 24 keys 9 and 14 send sensor function 21, and keys 11 and 16 send 22, only for
            // commands 1 and 2 and only when a sensor was configured.
            if(m.group == 24 && (ActSw == 9 || ActSw == 14)) {
                if(m.command != 1 && m.command != 2) {
                    return;
                }
                if(mSens == null) {
                    return;
                }

                mSens.deviceDo(m.command, (byte) 21, (byte) -1);
                return;
            }

            if(m.group == 24 && (ActSw == 11 || ActSw == 16)) {
                if(m.command != 1 && m.command != 2) {
                    return;
                }
                if(mSens == null) {
                    return;
                }

                mSens.deviceDo(m.command, (byte) 22, (byte) -1);
                return;
            }

            // IR only allowed on bus 0 address 0 or when enabled in the options
            if (((busadr.bus != 0) || (busadr.address != 0)) && ((mOption & 0x01) == 0)
                    && ((m.group == 8) || (m.group == 24))) {
                TDSMain.cu.log.warn("Input: geen IR toegestaan");
                return;
            }

            // Converts the 1-based key from the message to the 0-based map key.
            ActSw--;

            // remote control
            if (m.group == 8) {
                // Remote keys outside 1 to 8 are offered to the display with their original number
                // and never reach a button. Keys 1 to 8 are shifted by the start button index.
                if ((ActSw < 0) || (ActSw >= 8)) {
                    if (mLcd != null) {
                        if (mLcd.HandleRemote(ActSw + 1)) {
                            return;
                        }
                    }
                    return;
                }
                ActSw += getStartButtonIndex();
            } else {
                // Any non-remote key press wakes the LEDs from night mode, which sends the
                // feedback message when the mode was on.
                setFBLedsNightMode(false);
            }
            btn = (Button) mButtons.get(new Byte(ActSw));

            if (btn == null) {
                return;
            }

            if (mLcd != null) {
                if (mLcd instanceof Oled) {
                    // On an OLED display, a press (command 1 or 2) can switch the page to the one
                    // that belongs to that button.
                    if ((m.command == 2) || (m.command == 1)) {

                        ((Oled) mLcd).CheckPageWithInput(ActSw);
                    }
                }
            }

        } finally {
            if (btn != null) {
                btn.procesKey(m);
            } else {
                TDSMain.cu.log.tds("B;" +
                        m.busaddress.GetLogString() +
                        ";" + (m.data[0] - 1) +
                        ";" + m.command +
                        ";" + m.group
                );
            }
        }

    }

    /**
     * Only a message with data[0] equal to 0 is accepted. The id is the unsigned big-endian value
     * of bytes 2 to 4, so 0x01 0x02 0x03 gives 66051. The id is stored before the user table sees
     * it.
     */
    private void procesTag(TDSInputMessage m) {
        if (m.data[0] != 0) {
            TDSMain.cu.log.error("Checking card/tag wrong message!");
            return;
        }
        final int id = UByte.ByteToShort(m.data[2]) * 65536 + UByte.ByteToShort(m.data[3]) * 256
                + UByte.ByteToShort(m.data[4]);
        mCardID = id;
        TDSMain.cu.userTable.processTag(id, this);
    }

    /**
     * Feeds each programming packet to one downloader that lives across calls, and drops it when
     * ProcessInput returns true. Exceptions are logged and leave the downloader in place for the
     * next packet.
     */
    protected void processProgramm(TDSInputMessage m) {

        try {
            if (mDownload == null) {
                mDownload = new InterfDownloader(this);
            }
            if (mDownload.ProcessInput(m.data)) {
                mDownload = null;
                System.gc();
            }
        } catch (Exception e) {
            TDSMain.cu.log.error("Interface ProcessProgramm:  buscommand exited " + m.command + " from/for Interface " + name, e);
        }

    }

    /**
     * Default packet size for program memory transfers; subclasses return their own size.
     */
    protected int getProgramMemoryPacketSize() {
        return 488;
    }

    /**
     * Handles three layouts. A 2-byte message is index plus one unsigned byte value. Style 241
     * sends 3-byte records of index, high and low. Other styles send a bit mask in data[0]
     * followed by a high and low pair for each set bit.
     */
    private void processAnalogInput(TDSInputMessage m) {
        int ctr = 0;
        if (m.data.length == 2) {
            final byte index = m.data[0];
            if (mSensorzones.containsKey(new Byte(index))) {
                ((Sensor) mSensorzones.get(new Byte(index))).updateValueTDSByte(UByte.ByteToShort(m.data[1]));
            } else {
                TDSMain.cu.log.warn("Process input no sensor defined for interface " + busadr.bus + "." + busadr.address);
            }

        } else {
            if (style == 241) {
                // The condition stops before a partial record, so trailing bytes that cannot form
                // a full triple are ignored.
                while (ctr < m.data.length - 2) {
                    processSensorValData(m.command, m.data[ctr], m.data[ctr + 1], m.data[ctr + 2]);
                    ctr += 3;
                }

            } else {
                // Pairs are read in bit order: mask 0x05 with four value bytes gives index 0 from
                // data[1..2] and index 2 from data[3..4].
                final int indexen = m.data[0];
                for (byte index = 0; index < 8; index++) {
                    if ((indexen & (1 << index)) > 0) {
                        // on G3 the inputs 0 and 1 are swapped
                        byte input = index;
                        // On style 58 under G3, input 0 is reported as sensor 1 and every other
                        // set bit as sensor 0.
                        if(style == 58 && TDSMain.cu.ttOSVersion.get() == TTOSVersion.Version.G3) {
                            if(index == 0) {
                                input = 1;
                            } else {
                                input = 0;
                            }
                        }
                        processSensorValData(m.command, input, m.data[ctr + 1], m.data[ctr + 2]);
                        ctr += 2;
                    }
                }
            }
        }

    }

    /**
     * Combines the two bytes unsigned: 0x01, 0x2C gives 300. The NO DATA marker triggers a full
     * reprogram of the interface. Command 15 updates a normal sensor, any other command adds to a
     * pulse total, and the cast to short turns values above 32767 negative.
     */
    protected void processSensorValData(byte command, byte index, byte highval, byte lowval) {
        int val = (UByte.ByteToShort(highval) * 256) + UByte.ByteToShort(lowval);
        if (mSensorzones.containsKey(new Byte(index))) {
            if (val == Sensors.ERROR_NODATA) {
                TDSMain.cu.log.warn("Process input sensor received 'NO DATA' from " + busadr.bus + "." + busadr.address);
                programInterface(false);
            } else {
                // voor pulse sensors ==> calc value
                if (command == 15) {
                    ((Sensor) mSensorzones.get(new Byte(index))).updateValueShort((short) val);
                } else {
                    ((PulseSensor) mSensorzones.get(new Byte(index))).UpdateTotal((short) val);
                }
            }
        } else {
            // An unknown index is only logged when it carried real data, so NO DATA from an unused
            // input stays quiet.
            if (val != Sensors.ERROR_NODATA) {
                TDSMain.cu.log.warn("Process input sensor not in interface " + busadr.bus + "." + busadr.address + ", index = " + index);
            }
        }
    }

    /**
     * Only style 241 with command 22 is processed, in 5-byte records: sensor index, a 16-bit
     * target, and two further bytes passed unchanged. The loop bound keeps a partial record at the
     * end from being read.
     */
    protected void processSensorSetting(TDSInputMessage m) {
        int ctr = 0;

        if (style == 241 && m.command == 22) {

            while (ctr < m.data.length - 4) {
                if (mSensorzones.containsKey(new Byte(m.data[ctr]))) {
                    final ExternalTempSensor TSens = ((ExternalTempSensor) mSensorzones.get(new Byte(m.data[ctr])));
                    TSens.ProcessInterfaceTargetData(UByte.BytesToShort(m.data[ctr + 1], m.data[ctr + 2]), m.data[ctr + 3], m.data[ctr + 4]);
                } else {
                    TDSMain.cu.log.warn("Process input sensor " + m.data[ctr] + " not defined for interface " + busadr.bus + "." + busadr.address);
                }
                ctr += 5;
            }
        }
    }

    private void processRelaySet() {
        sendMessage(BusCommands.RelaySet, (byte) 0);
    }

    /**
     * A ready report first clears the stored state registers, which notifies diagnostics if they
     * were set. It switches a ServusScreen to the new protocol from firmware 3 on, and reprograms
     * the interface unless the system is starting or reloading.
     */
    protected void processReady(TDSInputMessage m) {
        final InterfaceInfo inf = TDSMain.cu.busses[busadr.bus].getInterfaceInfo(UByte.ByteToShort(busadr.address));
        updateRegisterState(null);
        if (mLcd != null && mLcd instanceof ServusScreen && UByte.ByteToShort(inf.versions[0]) >= 3) {
            mLcd.mNewProtocol = true;
        }

        if (!TDSMain.cu.reloadNBT && !TDSMain.cu.mStarting) {
            programInterface(false);
        }
    }

    /**
     * Messages shorter than 7 bytes give 0. Otherwise the checksum starts at offset 3, or, when
     * the top two bits of data[0] are set, after the register data at (data[0] & 0x0F) + 5:
     * data[0] = 0xC2 gives offset 7.
     */
    protected int getCheckSumFromReady(byte[] inputMessageData) {
        if (inputMessageData.length >= 7) {

            int offset = 3;
            if ((inputMessageData[0] & 0xC0) == 0xC0) {
                // With register data
                offset = (inputMessageData[0] & 0x0F) + 5;
            }
            return UByte.ByteArrayToInt(inputMessageData, offset);
        }
        return 0;

    }

    /**
     * Only style 241. A first byte of 0xFF applies data[1] as the error of every sensor. Otherwise
     * the report is walked per sensor index: a 0 byte clears that sensor's error, and a non-zero
     * byte is a record length that counts the length byte itself. Data [0, 3, a, b] clears sensor
     * 0 and gives sensor 1 the bytes [3, a, b].
     */
    private void processErrorReport(TDSInputMessage m) {
        if (style == 241) {
            if (m.data == null || m.data.length == 0) {
                return;
            }
            if (m.data[0] == (byte) 0xFF) {
                if (m.data.length < 2) {
                    return;
                }
                final Iterator e = mSensorzones.values().iterator();
                while (e.hasNext()) {
                    ((TempSensor) e.next()).setError(m.data[1]);
                }
            } else {
                int sensteller = 0;
                int teller = 0;
                byte[] errors;
                TempSensor sens;
                while (teller < m.data.length) {
                    sens = (TempSensor) mSensorzones.get(new Byte((byte) sensteller));
                    // When no sensor exists at an index, only one byte is skipped, so the index
                    // and the byte position advance together.
                    if (sens != null) {
                        if (m.data[teller] == 0) {
                            sens.setError(null);
                            teller++;
                        } else {
                            final int errLength = UByte.ByteToShort(m.data[teller]);
                            // A record that claims more bytes than are left stops the walk, and
                            // sensors after it are left unchanged.
                            if (errLength > m.data.length - teller) {
                                TDSMain.cu.log.warn("Invalid error report length for interface " + busadr.bus + "." + busadr.address);
                                break;
                            }
                            sens.setError((byte) 0);
                            errors = new byte[errLength];
                            System.arraycopy(m.data, teller, errors, 0, errLength);
                            sens.setError(errors);
                            teller += errLength;
                        }
                    } else {
                        teller++;
                    }
                    sensteller++;
                }

            }
        }
    }

    /**
     * Group -128 is a tag and group 32 is sensor settings. Otherwise data[0] holds the current key
     * bits, and each button whose pressed flag differs from its bit gets synthetic events: a
     * release (command 3) if it was pressed, or a group-0 command 2 followed by command 9 if it
     * was not.
     */
    protected void processStatusKeys(TDSInputMessage m) {
        TDSInputMessage DummyMsg;
        Button btn;

        if (m.group == -128) {
            procesTag(m);
        } else if (m.group == 32) {
            processSensorSetting(m);
        } else {
            for (int keys = 0; keys < 8; keys++) {
                btn = (Button) mButtons.get(new Byte((byte) keys));
                if ((btn != null) && (btn.mPressed != (((m.data[0] >> keys) & 1) == 1))) {
                    final byte[] DummyData = {0x00};
                    DummyMsg = new TDSInputMessage(busadr, (byte) 2, DummyData);
                    DummyMsg.group = 0;
                    if (btn.mPressed) {
                        DummyMsg.command = 3;
                        btn.procesKey(DummyMsg);
                    } else {
                        btn.procesKey(DummyMsg);
                        DummyMsg.command = 9;
                        btn.procesKey(DummyMsg);
                    }
                }
            }
        }
    }

    /**
     * data[0] is the start register of the report. The copy places the whole message, offset byte
     * included, at that position in a zero-filled array: [2, x, y] becomes [0, 0, 2, x, y]. A
     * negative offset is refused.
     */
    private void processRegisterState(TDSInputMessage m) {
        try {
            if (m.data == null || m.data.length == 0 || m.data[0] < 0) {
                TDSMain.cu.log.warn("Failed to process register state for bus: " + busadr.bus + ", adres: " + busadr.address);
                return;
            }
            final byte[] StateRegisters = new byte[m.data[0] + m.data.length];

            System.arraycopy(m.data, 0, StateRegisters, m.data[0], m.data.length);

            updateRegisterState(StateRegisters);
        } catch (Exception e) {
            TDSMain.cu.log.warn("Failed to process register state for bus: " + busadr.bus + ", adres: " + busadr.address);
        }

    }

    /**
     * Update the register state for this interface info. This may notify the PC if the registers changed.
     *
     * @param states The new states for the registers.
     */
    private void updateRegisterState(byte[] states) {

        // Arrays.equals treats two nulls as equal, so a repeated clear does not push diagnostics
        // again.
        try {
            final short adr = UByte.ByteToShort(busadr.address);
            if (Arrays.equals(states, TDSMain.cu.busses[busadr.bus].listener.interfaceInfos[adr].stateRegisters)) {
                // Nothing changed; return
                return;
            }

            // Current content changed, update the content and call the event method.
            TDSMain.cu.busses[busadr.bus].listener.interfaceInfos[adr].stateRegisters = states;

            updateInterfaceInfoToDiagnostics();

        } catch (Exception e) {
            TDSMain.cu.log.warn("Failed to set register state for bus: " + busadr.bus + ", adres: " + UByte.ByteToShort(busadr.address));
        }

    }

    /**
     * Send the interface information to the Prosoft diagnostics server.
     */
    protected void updateInterfaceInfoToDiagnostics() {
        // Diagnostics are only pushed for buses 1 to 4, and only when a server manager exists. The
        // payload names the CPU, bus and address of the entry.
        try {
            if (busadr.bus == 0 || busadr.bus > 4) {
                return;
            }

            if (TDSMain.cu.mServerMan != null) {
                TDSMain.cu.mServerMan.push(new TDSOutputMessage((byte) -15, TDSMain.cu.busses[busadr.bus].listener.interfaceInfos[UByte.ByteToShort(busadr.address)], null, new byte[]{TDSMain.cu.getCpu(), busadr.bus, busadr.address}));
            }
        } catch (Exception e) {
            TDSMain.cu.log.error("Failed to update interface info to diagnostics for bus: " + busadr.bus + ", address: " + UByte.ByteToShort(busadr.address), e);
        }
    }

    /**
     * Equality is delegated to hashCode, so two interfaces with the same CPU and bus address are
     * equal, even if they differ in style or name.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || (o instanceof Interface) == false) {
            return false;
        }
        return this.hashCode() == o.hashCode();
    }

    @Override
    public int hashCode() {
        // The CPU number is shifted above bit 12 and OR-ed with the bus address hash, so the two
        // parts only stay apart while the address hash fits in 12 bits.
        return (TDSMain.cu.getCpu() << 12) | busadr.hashCode();
    }

    public void start() {
        // Clears the error only on bus 0 when the OS is not G3. In every other case mError keeps
        // its initial -128.
        if (busadr.bus == 0 && TDSMain.cu.ttOSVersion.get() != TTOSVersion.Version.G3) {
            // in TTOS versie 3 hebben we de moederkaart error nodig
            setError((byte) 0);
        }
    }


    /**
     * Motors still marked on that are neither running nor at state 0 or 100 are switched off. The
     * others get their motor-set resent. The return value tells whether any message was queued.
     */
    protected boolean programMotors() {
        boolean send = false;
        final Enumeration e = mMotors.elements();
        while (e.hasMoreElements()) {
            final MotorOnAutobus m = (MotorOnAutobus) e.nextElement();
            if (m.isOn()) {
                if ((! m.isRunning()) && m.getState() != 0 && m.getState() != 100) {
                    m.setOn(false);
                } else {
                    TDSMain.cu.log.warn("Motor start during restart: " + m.getName());
                    sendMessage(BusCommands.MotorSet, m.mIndex);
                    send = true;
                }
            }
        }
        return send;
    }

    /**
     * The base class supports no motors; subclasses that can host them override this.
     */
    public MotorOnAutobus createMotor(String name, short motorNumber, byte index) throws InvalidDeviceForInterfaceException {
        throw new InvalidDeviceForInterfaceException();
    }

    /**
     * Logs an "I;" line with the address only when the internal routine reports that it did the
     * programming.
     */
    public final void programInterface(boolean Startup) {
        if (programInterfaceInternal(Startup)) {
            TDSMain.cu.log.tds("I;" + busadr.GetLogString());
        }
    }

    /**
     * Sends the configuration messages for this style. The return value controls the log line in
     * programInterface: relay styles in the 101 to 249 group return Startup, styles without a case
     * log a warning and return false, and every other case returns true, including styles that
     * send nothing.
     */
    protected boolean programInterfaceInternal(boolean Startup) {
        TDSOutputMessage omsg;

        switch (style) {
            case 1:
            case 25:
            case 28:
            case 29:
            case 32:
            case 33:
            case 35:
                break;
            case 2:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 24:
            case 26:
            case 34:
            case 38:
            case 39:
            case 43:
            case 44:
            case 55:
            case 56:
            case 57:
            case 244:
            case 245:
                if (hasLCD()) { // Send LCD Ready
                    // Displays on the new protocol get command 25 info 0, plus one refresh per
                    // line when the active device is a Message. Older displays get command 15 with
                    // infos 1 and 2.
                    if (mLcd.mNewProtocol) {
                        sendMessage((byte) 25, (byte) 0x00);
                        if (mLcd != null) {
                            if (mLcd.mActDev instanceof Message) {
                                for (byte i = 0; i < ((Message) mLcd.mActDev).LineCount(); i++) {
                                    sendMessage((byte) 25, (byte) (1 + i));
                                }
                            }
                        }
                    } else {
                        sendMessage((byte) 15, (byte) 0x01);
                        sendMessage((byte) 15, (byte) 0x02);
                    }
                }
                if (hasFeedBack) {
                    sendMessage((byte) 4, (byte) 0);
                }
                sendMessage(BusCommands.Programm, (byte) 0x01);
                sendMessage(BusCommands.Programm, (byte) 0x04);
                // Only the listed styles also receive block 5 and command 12. Style 24 receives
                // block 3 instead.
                switch (style) { // program Buttons on interface
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 38:
                    case 39:
                    case 43:
                    case 44:
                    case 55:
                    case 56:
                    case 57:
                        sendMessage(BusCommands.Programm, (byte) 0x05); // programBtns
                        sendMessage((byte) 12, (byte) 0x0);
                        break;

                    case 24:
                        sendMessage(BusCommands.Programm, (byte) 0x03); // programBtns
                        break;
                }
                break;
            case 11:
            case 12:
            case 21:
            case 58:
            case 246:
            case 247:
            case 258:
                sendMessage(BusCommands.Programm, (byte) 0x02);
                break;

            case 13:
                sendMessage((byte) 4, (byte) 0x00);
                break;

            case 30:
                // Style 30 sends a clock message directly on its bus and then falls through into
                // the style 31 sequence.
                omsg = new TDSOutputMessage((byte) 19, TDSMain.cu.mClock, (byte) 0);
                TDSMain.cu.busses[busadr.bus].send(omsg);
            case 31:
                programDigInp_16X();
                break;
            case 47:
            case 50:
            case 52:
            case 53:
            case 61:
            case 81:
                sendMessage(BusCommands.Programm, (byte) 0x15);
                sendMessage((byte) 4, (byte) 0x0);
                sendMessage(BusCommands.Programm, (byte) 0x02);
                break;
            case 54:
            case 82:
                sendMessage(BusCommands.Programm, (byte) 0x15);
                sendMessage((byte) 4, (byte) 0x0);
                sendMessage(BusCommands.Programm, (byte) 0x02);
                sendMessage(BusCommands.ProgrammMem, (byte) 0x0);
                // Styles 54 and 82 expect a display to be registered before they are programmed.
                mLcd.UpdateAll(false, false);
                break;
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 111:
            case 112:
            case 113:
            case 114:
            case 151:
            case 243:
            case 248:
            case 249:
                sendMessage(BusCommands.RelaySet, (byte) 0x00);
                return Startup;

            case 203:
            case 205:
                sendMessage(BusCommands.RelaySet, (byte) 0x00);
                break;
            case 241:
                sendMessage(BusCommands.ProgrammMem, (byte) 0x00);
                break;
            default:
                TDSMain.cu.log.warn("No Programming info for interface: " + name);
                return false;
        }
        return true;

    }



    /**
     * Sends blocks 1 and 4 and command 12. Block 2 is sent only when at least one sensor zone
     * exists.
     */
    private void programDigInp_16X() {
        sendMessage(BusCommands.Programm, (byte) 0x01);
        sendMessage(BusCommands.Programm, (byte) 0x04);
        sendMessage((byte) 12, (byte) 0x00);
        if (mSensorzones.isEmpty() == false) {
            sendMessage(BusCommands.Programm, (byte) 0x02);
        }

    }

    /**
     * Only style 241 reacts: every sensor is flagged invalid, so the next sensor target message
     * carries all of their targets.
     */
    private void processUpdateInterface() {
        switch (style) {
            case 241: {
                final Enumeration e = mSensorzones.elements();
                while (e.hasMoreElements()) {
                    ((TempSensor) e.nextElement()).setInvalid(true);
                }

                if (mSensorzones.size() > 0) {
                    sendMessage(BusCommands.SensTarget, (byte) 0x0);
                }

            }
            break;
            default:
        }

    }

    /**
     * A repeated value returns early. A new value is pushed to every relay, dimmer, motor, button,
     * sensor, audio zone and audio source, but not to the display or the GUI device, and is then
     * reported to diagnostics.
     */
    public void setError(byte err) {
        if (mError == err) {
            return;
        }
        mError = err;

        Enumeration e = mRelais.elements();
        while (e.hasMoreElements()) {
            TTDevice dev = (TTDevice) e.nextElement();
            dev.setError(err);
        }

        Iterator e1 = mDimmers.values().iterator();
        while (e1.hasNext()) {
            TTDevice dev = (TTDevice) e1.next();
            dev.setError(err);
        }

        e = mMotors.elements();
        while (e.hasMoreElements()) {
            TTDevice dev = (TTDevice) e.nextElement();
            dev.setError(err);
        }

        e = mButtons.elements();
        while (e.hasMoreElements()) {
            TTDevice dev = (TTDevice) e.nextElement();
            dev.setError(err);
        }

        e = mSensorzones.elements();
        while (e.hasMoreElements()) {
            TTDevice dev = (TTDevice) e.nextElement();
            dev.setError(err);
        }

        e = mAudiozones.elements();
        while (e.hasMoreElements()) {
            TTDevice dev = (TTDevice) e.nextElement();
            dev.setError(err);
        }

        e = mAudiosources.elements();
        while (e.hasMoreElements()) {
            TTDevice dev = (TTDevice) e.nextElement();
            dev.setError(err);
        }

        updateInterfaceInfoToDiagnostics();
    }




    /**
     * Bit b reflects the button at start index + b. State 3 counts as off, any other non-zero
     * state as on. States 1, 3, 2 for buttons 0 to 2 give 0b101 = 5. Night mode forces 0.
     */
    public byte getLedStatusByte() {
        if (mFBLedsNightMode) {
            return 0;
        }

        byte stbyte = 0;
        byte st = 0;
        try {
            final int startbtn = getStartButtonIndex();
            for (int b = 0; b < 8; b++) {
                Button btn = (Button) mButtons.get(new Byte((byte) (b + startbtn)));
                if (btn != null) {
                    st = btn.getState();
                    if (st == 3) {
                        st = 0; // negeer open/dicht
                    }
                    if (st != 0) {
                        st = 1;
                    }
                } else {
                    st = 0;
                }
                stbyte |= (st << b);
            }
        } catch (Exception e) {
            TDSMain.cu.log.error("Error calculating Msg Leddata ");
        }
        return stbyte;

    }


    /**
     * Bit b is set when the button at start index + b has a non-zero FeedBackError. The byte stays
     * 0 unless blinking on error is enabled and night mode is off.
     */
    private byte getLedPinkByte() {
        byte stbyte = 0;
        byte err;

        if (Globals.BlinkOnError && !mFBLedsNightMode) {
            try {
                err = 0;
                final int startbtn = getStartButtonIndex();
                for (int b = 0; b < 8; b++) {
                    Button btn = (Button) mButtons.get(new Byte((byte) (b + startbtn)));
                    if (btn != null) {
                        if (btn.FeedBackError == 0) {
                            err = 0;
                        } else {
                            err = 1;
                        }
                    } else {
                        err = 0;
                    }
                    stbyte |= (err << b);
                }
            } catch (Exception e) {
                TDSMain.cu.log.error("Error calculating Msg Led Pink data ");
            }
        }
        return stbyte;

    }


    /**
     * Offset added to remote key numbers and LED bit positions; subclasses that number their
     * buttons from elsewhere override it.
     */
    public int getStartButtonIndex() {
        return 0;
    }

    /**
     * The two hooks always run in this order; both do nothing in the base class.
     */
    public final void stop() {
        prepareStop();
        ensureStopped();
    }

    public void prepareStop() {
        // Do nothing.
    }

    public void ensureStopped() {
        // Do nothing.
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Maps the style code to a fixed short number. Styles without an entry give 0.
     */
    public short getTDS() {
        switch (style) {
            case 2:
                return 12002;
            case 4:
                return 12004;
            case 5:
                return 12016;
            case 6:
                return 12006;
            case 8:
                return 12008;
            case 9:
                return 12118;
            case 10:
                return 12128;
            case 11:
                return 12308;
            case 12:
                return 12304;
            case 13:
                return 14000;
            case 16:
                return 12005;
            case 23:
                return 14030;
            case 24:
                return 14020;
            case 25:
                return 12140;
            case 26:
                return 12017;
            case 28:
                return 14035;
            case 29:
                return 12110;
            case 30:
            case 31:
                return 12116;
            case 32:
                return 12061;
            case 33:
                return 14050;
            case 34:
                return 12127;
            case 35:
                return 12142;
            case 38:
            case 39:
                return 12001;
            case 43:
            case 44:
                return 12015;
            case 45:
            case 49:
                return 15200;
            case 47:
                return 12021;
            case 50:
                return 12020;
            case 52:
                return 12025;
            case 53:
                return 12024;
            case 54:
                return 12026;
            case 59:
                return 14065;
            case 61:
                return 12019;
            case 64:
                return 12150;
            case 81:
                return 12027;
            case 82:
                return 12028;
            case 151:
                return 13500;
            case 203:
                return 13522;
            case 205:
                return 13530;
            case 220:
                return 12134;
            case 221:
                return 12135;
            case 241:
                return 14061;
            case 243:
                return 13502;
            case 244:
                return 12124;
            case 245:
                return 12125;
            case 246:
                return 12310;
            case 247:
                return 12309;
            case 248:
                return 13501;
            case 249:
                return 13610;
            case 260:
                return 12070;
            case 264:
                return 12340;
            default:
                return 0;
        }
    }

    /**
     * Decodes a function-set request. Byte 0 is the function, the high nibble of byte 1 is the
     * central unit, and the low nibble of byte 1 together with byte 2 forms a 12-bit number: 0x23,
     * 0x45 gives unit 2 and number 0x345 = 837. Byte 3 is the unsigned activation value, and bytes
     * 4 onward are the arguments.
     */
    protected void functionSet(byte[] msgdata) {
        TTDevice dev;
        if (msgdata == null || msgdata.length < 6) {
            TDSMain.cu.log.error("Screen.FunctionSet: invalid message length");
            return;
        }
        final byte cen = (byte) ((msgdata[1] & 0xF0) >> 4);
        final short nr = (short) ((UByte.ByteToShort((byte) (msgdata[1] & 0x0F)) << 8) | UByte.ByteToShort(msgdata[2]));
        dev = null;
        if (msgdata[0] == 14) {
            // For function 14 the target is the clock. A byte 2 above 4 is copied into byte 4,
            // which changes the caller's array.
            if (msgdata[2] > 4) {
                msgdata[4] = msgdata[2];
            }
            dev = TDSMain.cu.mClock;
        } else {
            dev = TDSMain.cu.getDevice(new TTAddress(cen, msgdata[0], nr));
        }
        if (dev == null) {
            TDSMain.cu.log.error("Screen.FunctionSet: Device not found cen = " + cen + ", function = " + msgdata[0] + ", nr = " + nr);
            return;
        }
        TTFncSet f;
        // The message length picks the class: 6 bytes gives two arguments, 7 gives three, and
        // anything longer gives three plus the bytes from index 7 on as extended data.
        if (msgdata.length == 6) {
            f = new TTFncSet(dev, msgdata[4], msgdata[5]);
        } else if (msgdata.length == 7) {
            f = new OptFncSet(dev, msgdata[4], msgdata[5], msgdata[6]);
        } else {
            final byte[] extdata = new byte[msgdata.length - 7];
            for (int i = 0; i < extdata.length; i++) {
                extdata[i] = msgdata[i + 7];
            }
            f = new ExtFncSet(dev, msgdata[4], msgdata[5], msgdata[6], extdata);
        }
        TDSMain.cu.log.tds("F;" + busadr.GetLogString() + ";" + f.mOutp.adr.getLogString());
        f.Activate(UByte.ByteToShort(msgdata[3]));

    }

    /**
     * Returns the display only when it is a TouchScreen, otherwise null.
     */
    public TouchScreen getTouchScreen() {
        if (mLcd != null) {
            if (mLcd instanceof TouchScreen) {
                return (TouchScreen) mLcd;
            }
        }
        return null;

    }

    /**
     * Styles 35 and 25 read one boolean token. A single token for any other style is the option
     * byte. Otherwise the tokens are read in fixed order: audio key, sensor key, RGB index, option
     * and an optional LED option.
     */
    public void setOptions(java.util.StringTokenizer toktok) {
        if ((style == 35) || (style == 25)) {
            mPortaEnbabled = Boolean.parseBoolean(toktok.nextToken());
        } else if (toktok.countTokens() == 1) {
            mOption = (byte) Integer.parseInt(toktok.nextToken());
        } else {
            int audioKey = Integer.parseInt(toktok.nextToken());
            // The audio key holds the central unit in its top 8 bits and the index in its low 16
            // bits.
            short audioIndex = (short) (audioKey & 0xFFFF);
            byte centralUnit = (byte) (audioKey >> 24);
            mAudio = (AudioZone)TDSMain.cu.getDevice(new TTAddress(centralUnit, TTDevs.AUDZONE, audioIndex));

            int sensorKey = Integer.parseInt(toktok.nextToken());
            // The sensor key holds the index in its low 12 bits and the central unit above them:
            // 0x2005 gives unit 2, index 5.
            short sensorIndex = (short) (sensorKey & 0xFFF);
            byte centralUnitSens = (byte) (sensorKey >> 12);
            mSens = (Sensor)TDSMain.cu.getDevice(new TTAddress(centralUnitSens, TTDevs.SENSOR, sensorIndex));

            // Only the low 8 bits of the token are used, and the RGB device is looked up on this
            // interface's own central unit.
            mRGB = (RGBFnc)TDSMain.cu.getDevice(new TTAddress(getAddress().mCentrale, TTDevs.RGB, (short) (Integer.parseInt(toktok.nextToken()) & 0xFF)));

            mOption = (byte) Integer.parseInt(toktok.nextToken());
            mLedOption = 0;
            if (toktok.hasMoreTokens()) {
                mLedOption = (byte) Integer.parseInt(toktok.nextToken());
            }
        }
    }

    /**
     * Resolves or creates the runtime interface for the address through the factory and sends the
     * raw data with info 0.
     */
    public static void sendMessage(byte prosoftCommand, BusAddress address, byte[] data) {
        Interface interf = InterfaceFactory.createRunTimeInterfaceForAddress(address);
        interf.sendMessage(prosoftCommand, data);
    }

    /**
     * Process the given input message by locating the correct interface for that address or creating a new one.
     *
     * @param m The TDS input message to process.
     */
    public static void processInputMessage(TDSInputMessage m) {
        Interface interf = InterfaceFactory.createRunTimeInterfaceForAddress(m.busaddress);
        interf.processInput(m);
    }

    public TTDevice createFeedBackButton(String deviceName, short deviceNumber, boolean key, boolean rem, boolean bis, boolean inv) {
        return new FbButton(getAddress().mCentrale, deviceName, deviceNumber, key, rem, bis, inv);
    }

    /**
     * Only styles 54 and 82 can host this display; every other style returns null.
     */
    public TTDevice createOledDisplay(String deviceName, short deviceNumber) {

        if (style != 54 && style != 82) {
            return null;
        }
        return new TempDisplay(getAddress().mCentrale, deviceName, deviceNumber);

    }

    public byte getError() {
        return mError;
    }

    /**
     * The listed styles are searched with a command 12 frame, all others with a command 4 frame.
     */
    public byte[] getSearchMessage() {
        if ((style == 9) || (style == 34) || (style == 30) || (style == 31) || (style == 10) || (style == 244)
                || (style == 245) || (style == 63)) {
            return getSearchMessage((byte) 12);
        }
        return getSearchMessage((byte) 4);
    }

    protected byte[] getSearchMessage(byte busCommand) {
        final byte[] sendBfr;
        // Five bytes: address, 0xFF, command 12, a zero, then a checksum computed by
        // TDSBus.checkSum over the first four bytes.
        if (busCommand == 12) {
            sendBfr = new byte[5];
            sendBfr[0] = busadr.address;
            sendBfr[1] = (byte) 0xFF;
            sendBfr[2] = 12;
            sendBfr[3] = 0;
            sendBfr[4] = TDSBus.checkSum(sendBfr, 4);
        } else {
            // Seven bytes: address, 0xFF, command 4, the count 2 for the two status bytes that
            // follow, the LED bits, the error-blink bits, and a checksum over the first six bytes.
            sendBfr = new byte[7];
            sendBfr[0] = busadr.address;
            sendBfr[1] = (byte) 0xFF;
            sendBfr[2] = 4;

            byte ledstatus = 0;
            byte pinkstatus = 0;
            // unknown interface types cannot store feedback info, so cannot request it
            final short adr = UByte.ByteToShort(busadr.address);
            // LED data is only filled in for addresses below 100. Higher addresses, or a failure
            // while reading the buttons, send both status bytes as 0.
            if (adr < 100) {
                try {
                    ledstatus = getLedStatusByte();
                    pinkstatus = getLedPinkByte();
                } catch (final Exception e) {
                }
            }
            sendBfr[3] = 2;
            sendBfr[4] = ledstatus;
            sendBfr[5] = pinkstatus;
            sendBfr[6] = TDSBus.checkSum(sendBfr, 6);
        }
        return sendBfr;
    }



}
