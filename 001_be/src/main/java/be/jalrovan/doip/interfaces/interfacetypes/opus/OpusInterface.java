/*
 * Binds a bus interface address to one network GUI device at a time and relays messages between
 * them. A device attaches or asks for its configuration through generic input messages. The
 * interface then replaces any earlier device, closing its connection, and publishes fresh
 * interface info with command -15. Configuration download goes through an OpusLoader that
 * setOptions builds from the configuration name and folder, while start reads a link file whose
 * webresource value is sent to newer devices. Clock and chart requests go to the attached screen,
 * and clock-set requests go to a ClockSetHandler.
 */
package be.jalrovan.doip.interfaces.interfacetypes.opus;

import be.jalrovan.TDSCentrale;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.clocks.ClockSetHandler;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.displays.OpusScreen;
import be.jalrovan.doip.ethernet.ConnectionClosedCallback;
import be.jalrovan.doip.ethernet.GuiConnection;
import be.jalrovan.doip.ethernet.OpusGuiDev;
import be.jalrovan.doip.ethernet.TDSConnection;
import be.jalrovan.doip.ethernet.cloud.connection.file.GuiFileReader;
import be.jalrovan.doip.ethernet.cloud.connection.file.IsguiUploadDescription;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.IGuiInterface;
import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.interfaces.InterfaceInfo;
import be.jalrovan.doip.interfaces.InterfaceInfoProvider;
import be.jalrovan.doip.interfaces.InterfaceUpgraderInterface;
import be.jalrovan.doip.queue.BusCommands;
import be.jalrovan.doip.queue.TDSInputMessage;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.javahelperclasses.UByte;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class OpusInterface extends Interface implements IGuiInterface, InterfaceInfoProvider, ConnectionClosedCallback {

    private static final int TDS_CODE = 12070;
    /**
     * Payload sent with command -120 to a device that is being replaced.
     */
    private final byte[] errorReport = new byte[]{(byte) 0x0c};
    /**
     * Stays null for a proxy interface or until setOptions runs.
     */
    private OpusLoader loader;
    private String configurationName;
    private OpusScreen screen;
    private String configurationFolderName;
    private String applicationFolderName;

    /**
     * Remains 0 until a matching GUI description is found; it is compared with the timestamp a
     * device sends when attaching.
     */
    private long configurationTimeStamp;

    /**
     * Null until start reads it from the link file; devices above version 4 receive it in command
     * -12.
     */
    private String webresource;

    private GuiFileReader guiFileReader = new GuiFileReader("iSGUI_V3.txt");

    /**
     * Element 0 becomes tdsHigh and element 1 becomes tdsLow in getInterfaceInfo.
     */
    private byte[] tdsNumberAsByteArray = UByte.ShortToByteArray((short) TDS_CODE);

    public OpusInterface(String iname, BusAddress ba) {
        super((short) 260, iname, ba);
        applicationFolderName = "/gui_data/gui_app/tds12070";
    }

    /**
     * Keeps the text from index 13 of the first line starting with "webresource:", skipping the
     * colon and one more character, so "webresource: abc" yields "abc". If no line matches,
     * webresource keeps its previous value. Read errors are logged, while an error closing the
     * stream is thrown to start.
     */
    private void loadApplicationUpgrade() throws IOException {
        InputStream fr = null;
        boolean endofFile = false;
        int counter = 0;
        BufferedReader df = null;

        try {
            String line;
            fr = TDSCentrale.openInputStream("/jalrovan/httpdir" + applicationFolderName + "/tds12070.link");
            df = new BufferedReader(new InputStreamReader(fr, "UTF-8"));
            while ((line = df.readLine()) != null) {
                if (line.startsWith("webresource:")) {
                    webresource = line.substring(13, line.length());
                    break;
                }
            }
        } catch (Exception e) {
            TDSMain.cu.log.error("Exception load upgrade OPUS", e);
        } finally {
            if (fr != null) {
                fr.close();
            }
        }
    }

    public boolean isProxy() {
        // True when this interface's central differs from TDSMain.cu.getCpu(); a proxy keeps its
        // names but gets no loader.
        return busadr.mCentrale != TDSMain.cu.getCpu();
    }


    @Override
    public void setOptions(StringTokenizer tok) {
        // Expects the configuration name and then its folder as the next two tokens.
        configurationName = tok.nextToken();
        configurationFolderName = tok.nextToken();

        if (isProxy())
            return;

        String configurationPath;
        if (TDSMain.cu.PCDebug) {
            configurationPath = "c:/Temp/opus/" + configurationFolderName + "/" + configurationName + ".zip";
        } else {
            configurationPath = "/data/log/prosoft/opus/" + configurationFolderName + "/" + configurationName + ".zip";
        }

        // The timestamp must be read before the loader is created, because the loader receives it.
        setConfigurationTimeStamp();

        loader = new OpusLoader(configurationPath, configurationTimeStamp);
    }

    @Override
    protected InterfaceUpgraderInterface getInterfaceUpgrader() {
        // Returns null for a proxy, or before setOptions has run.
        return loader;
    }

    public String getConfigurationName() {
        return configurationName;
    }

    public long getConfigurationTimeStamp() {
        return configurationTimeStamp;
    }

    public void setConfigurationTimeStamp() {
        // Without a description, the previous timestamp is kept.
        IsguiUploadDescription description = guiFileReader.getGuiDescription(getConfigurationName(), false);
        if (description == null)
            return;

        this.configurationTimeStamp = description.getTimeStamp();
    }

    @Override
    public String getGuiKey() {
        return getConfigurationName();
    }

    @Override
    public String getInterfaceTypeIdentifier() {
        return "12070";
    }

    @Override
    public boolean handleGenericInputMessage(TDSInputMessage m) {
        // A request from a device other than the current one switches the interface to that
        // device, closing the old connection first; unlike attach, no closed-connection callback
        // is registered here.
        if (m.command == TDSConnection.CCT_OPUS_GET_CONFIG) {
            if (mGuiDev != m.device) {
                if ((mGuiDev != null) && (mGuiDev.mGuiConnection != null)) {
                    closeOldConnection();
                }
                mGuiDev = m.device;
                mGuiDev.mGuiConnection.mBusAddress = getAddress();
                TDSMain.cu.mServerMan.push(new TDSOutputMessage((byte) -15, getInterfaceInfo(), null, new byte[]{getAddress().mCentrale, getAddress().bus, getAddress().address}));
                m.device.addParentInterface(this);
            }
            // The upgrader is created lazily and dropped once it reports completion, so the next
            // request gets a fresh one from getInterfaceUpgrader.
            if (mUpgrade == null)
                mUpgrade = getInterfaceUpgrader();
            boolean upgradeComplete = mUpgrade.ProcessInput(m);
            if (upgradeComplete)
                mUpgrade = null;
            return true;
        } else if (m.command == TDSConnection.CCT_OPUS_ATTACH_CONFIG) { // iSGUI connects
            if (m.device == mGuiDev) // Already Connected
                return true;
            if ((mGuiDev != null) && (mGuiDev.mGuiConnection != null)) {
                closeOldConnection();
            }
            mGuiDev = m.device;
            mGuiDev.mGuiConnection.mBusAddress = getAddress();
            GuiConnection guiConnection = (GuiConnection) mGuiDev.mGuiConnection;
            // Registering the callback lets ConnectionClosed clear mGuiDev when this connection
            // ends.
            guiConnection.AddConnectionClosedCallback(this);
            m.device.addParentInterface(this);
            TDSMain.cu.mServerMan.push(new TDSOutputMessage((byte) -15, getInterfaceInfo(), null, new byte[]{getAddress().mCentrale, getAddress().bus, getAddress().address}));

            // data holds the device's configuration timestamp. A mismatch queues a GET_CONFIG
            // message for the same device, so the first branch sends the configuration; a device
            // reporting 0 against a loaded timestamp, for example, gets one.
            long timestamp = UByte.ByteArrayToLong(m.data);

            if (timestamp != this.configurationTimeStamp) {
                TDSInputMessage newMessage = new TDSInputMessage(getAddress(), TDSConnection.CCT_OPUS_GET_CONFIG, new byte[0]);
                newMessage.device = mGuiDev;
                TDSMain.cu.inputQueue.push(newMessage);
            }

            return true;
        } else if (m.command == -15) {
            if (mGuiDev == null) {
                TDSMain.cu.log.warn("Opus connection lost. Unable to send gui message");
                return false;
            } else {
                mGuiDev.ProcessInput(m.data);
                return true;
            }
        } else if (m.command == BusCommands.CLKReport) {
            // These three cases do not return, so after the request they also fall through to the
            // base handler; screen must be set through setOpusScreen first.
            screen.ClockRequest(m.data);
        } else if (m.command == BusCommands.CHARTReport) {
            screen.ChartRequest(m.data);
        } else if (m.command == BusCommands.CLKSet) {
            ClockSetHandler crh = new ClockSetHandler(m.data);
            crh.start();
        }

        return super.handleGenericInputMessage(m);
    }

    public void setOpusScreen(OpusScreen opusScreen) {
        screen = opusScreen;
    }

    private void closeOldConnection() {
        try {
            // Each step runs only if the previous one did not throw, and the caller replaces
            // mGuiDev whatever happens here.
            mGuiDev.sendMessage((byte) -120, errorReport);
            mGuiDev.mGuiConnection.closeClient(false);
            TDSMain.cu.mServerMan.CloseSocket(mGuiDev.mGuiConnection);
            mGuiDev.mGuiConnection = null;
        } catch (Exception ex) {
            TDSMain.cu.log.error("Error while closing old Opus connection", ex);
        }
    }

    // Forwards a message to the connected GUI device
    @Override
    public void sendMessage(byte cmd, byte info, TTDevice dev, byte[] data, boolean addend) {
        try {
            if (mGuiDev == null)
                return;
            // Command -12 always sends a payload built by getMessageData and ignores data. Command
            // -15 uses data when given and otherwise builds one, and any other command sends data
            // as is. With no device the message is dropped, and send errors are only logged.
            if (cmd == -12)
                mGuiDev.sendMessage(cmd, getMessageData(cmd, info));
            else if (cmd == -15) {
                if (data != null)
                    mGuiDev.sendMessage(cmd, data);
                else
                    mGuiDev.sendMessage(cmd, getMessageData(cmd, info));
            } else
                mGuiDev.sendMessage(cmd, data);
        } catch (Exception ex) {
            TDSMain.cu.log.error("Failed to send message to OPUS " + name, ex);
        }
    }

    @Override
    public byte[] getMessageData(byte command, byte info) {
        // Payload is a two-byte big-endian length followed by the string's bytes, so a 300-byte
        // string starts with 0x01, 0x2C. Devices below version 5 get the fixed apk path, and later
        // ones get the webresource value loaded by start; both branches need an attached
        // OpusGuiDev.
        if ((command == -12) && (((OpusGuiDev) mGuiDev).getVersion() < 5)) {
            String absolutePath = applicationFolderName + "/tds12070-0.apk";
            byte[] absolutePathAsByteArray = absolutePath.getBytes();
            byte[] messagePack = new byte[absolutePathAsByteArray.length + 2];
            messagePack[0] = (byte) ((absolutePathAsByteArray.length & 0xFF00) >> 8);
            messagePack[1] = (byte) (absolutePathAsByteArray.length & 0x00FF);

            System.arraycopy(absolutePathAsByteArray, 0, messagePack, 2, absolutePathAsByteArray.length);
            return messagePack;
        } else if ((command == -12) && (((OpusGuiDev) mGuiDev).getVersion() > 4)) {
            byte[] absolutePathAsByteArray = webresource.getBytes();
            byte[] messagePack = new byte[absolutePathAsByteArray.length + 2];
            messagePack[0] = (byte) ((absolutePathAsByteArray.length & 0xFF00) >> 8);
            messagePack[1] = (byte) (absolutePathAsByteArray.length & 0x00FF);

            System.arraycopy(absolutePathAsByteArray, 0, messagePack, 2, absolutePathAsByteArray.length);
            return messagePack;
        } else {
            return super.getMessageData(command, info);
        }
    }

    @Override
    public InterfaceInfo getInterfaceInfo() {
        InterfaceInfo info = new InterfaceInfo();

        // Without a device, both error fields carry -2; with one, the errors are 0 and the device
        // version and upgrade status are filled in.
        if (mGuiDev == null) {
            info.setLastError((byte) -2);
            info.lastWarningAndError = -2;
        } else {
            OpusGuiDev guiDev = (OpusGuiDev) mGuiDev;
            info.lastWarningAndError = 0;
            info.setLastError((byte) 0);
            info.versions[0] = guiDev.getVersion();
            info.setMemoryProgressStatus(guiDev.getUpgradeStatus());
        }

        info.tdsHigh = tdsNumberAsByteArray[0];
        info.tdsLow = tdsNumberAsByteArray[1];
        info.busNr = getAddress().bus;
        info.adressNr = getAddress().address;
        info.tableVersion = 1;
        info.hwVersion = 1;
        return info;
    }

    @Override
    public void ensureStopped() {
        // Closes the device's client and socket but leaves mGuiDev set.
        if (mGuiDev != null) {
            mGuiDev.mGuiConnection.closeClient(false);
            TDSMain.cu.mServerMan.CloseSocket(mGuiDev.mGuiConnection);
        }
    }

    @Override
    public void ConnectionClosed() {
        // The connection is read before mGuiDev is cleared, and the info is pushed afterwards so
        // it reports the -2 no-device state.
        GuiConnection connection = (GuiConnection) mGuiDev.mGuiConnection;
        connection.RemoveConnectionCloseCallback(this);
        mGuiDev = null;
        TDSMain.cu.mServerMan.push(new TDSOutputMessage((byte) -15, getInterfaceInfo(), null, new byte[]{getAddress().mCentrale, getAddress().bus, getAddress().address}));
    }

    @Override
    public void start() {
        try {
            // Reads the webresource link; any failure is logged and the interface still starts.
            loadApplicationUpgrade();
        } catch (Exception e) {
            TDSMain.cu.log.error("Exception start upgrade OPUS", e);
        }
    }

}
