/*
 * Represents a screen whose commands and alarm subscriptions travel through its first parent, an
 * OpusInterface. deviceDo turns camera and display-power actions into two-byte 0xF1 messages for
 * that interface, and addAlarm asks the interface to subscribe to a message device. Clock and
 * chart requests are handed to new handler objects that are started at once.
 */
package be.jalrovan.doip.devices.displays;

import be.jalrovan.doip.charts.ChartRequestHandler;
import be.jalrovan.doip.clocks.ClockRequestHandler;
import be.jalrovan.doip.devices.Message;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.ethernet.TDSConnection;
import be.jalrovan.doip.interfaces.interfacetypes.opus.OpusInterface;
import be.jalrovan.doip.queue.TDSInputMessage;

import java.util.HashSet;
import java.util.Set;

public class OpusScreen extends TTDevice implements ISupportAlarm {

    /**
     * Alarms currently raised for this screen.
     */
    private Set<Message> activeAlarms = new HashSet<Message>();

    public OpusScreen(String name, TTAddress address) {
        super(name, address);
        setError((byte) 0);
    }

    public synchronized boolean deviceDo(int command, byte action, byte level, byte option, byte[] data) {
        if(transferDoToOtherCentralUnit(command, action, level, option, data))
            return true;

        OpusInterface opusInterface = (OpusInterface) parents.get(0);
        byte[] messageBody = null;
        // Each handled action becomes a two-byte body, a command byte plus one value: the camera
        // number comes from data[2] for action 101 and from level for the other two.
        if (action == 101) {
            messageBody = new byte[2];
            messageBody[0] = TDSConnection.CCT_SHOW_CAMERA;
            messageBody[1] = data[2];
        }
        else if (action == (byte) 0x81) {
            messageBody = new byte[2];
            messageBody[0] = TDSConnection.CCT_SHOW_CAMERA_AND_START_RECORDING;
            messageBody[1] = level;
        }
        else if (action == 102) {
            messageBody = new byte[2];
            messageBody[0] = TDSConnection.CCT_DISPLAY_POWER;
            messageBody[1] = level;
        }
        //anders doorgeven aan de basisklasse
        else {
            return super.deviceDo(command, action, level, option, data);
        }

        opusInterface.sendMessage((byte) 0xF1, messageBody);
        return true;
    }

    public void addAlarm(Message dev) {
        // The alarm is recorded before the checks below, so it stays in the set even when no
        // subscription is requested.
        activeAlarms.add(dev);
        //via de interface een subscriptie op deze boodschap aanvragen
        OpusInterface opusInterface = (OpusInterface) parents.get(0);

        if (opusInterface.mGuiDev == null)
            return;
        //tenzij er al een subscriptie is
        if (opusInterface.mGuiDev.isSubscribedTo(dev.getAddress().centrale, dev.getAddress().function, dev.getAddress().number))
            return;

        byte[] messageBody = new byte[6];
        messageBody[0] = TDSConnection.CCT_SUBSCRIBE;
        messageBody[1] = dev.getAddress().centrale;
        messageBody[2] = dev.getAddress().function;
        // The 16-bit device number is split into high and low bytes: 0x0123 becomes 0x01, 0x23.
        messageBody[3] = (byte) ((dev.getAddress().number & 0xff00) >> 8);
        messageBody[4] = (byte) (dev.getAddress().number & 0xff);
        messageBody[5] = (byte) 0xFF;

        // The request is fed to the interface as if it had been received, so the interface's own
        // input handling sets up the subscription.
        opusInterface.processInput(new TDSInputMessage(null, (byte) 0xF1, messageBody));
    }

    @Override
    public void removeAlarm(Message dev) {
        activeAlarms.remove(dev);
    }

    public void ClockRequest(byte[] msgdata) {
        if (msgdata[0] != 0x02) {
            byte[] mdata = new byte[4];
            mdata[0] = msgdata[0];
            mdata[1] = msgdata[2];
            // The two values are packed into the top nibbles above the low byte: msgdata {1, 2, 7,
            // 3, 0x45} gives 0x2000 | 0x300 | 0x45 = 0x2345, so mdata is {1, 7, 0x23, 0x45}.
            short encodeLoadWithCentral = (short) (msgdata[1]<<12 | msgdata[3]<<8 | (msgdata[4] & 0xFF));
            mdata[2] = (byte) (encodeLoadWithCentral >> 8);
            mdata[3] = (byte) (encodeLoadWithCentral & 0xFF);

            ClockRequestHandler crh = new ClockRequestHandler(this, mdata, Integer.MAX_VALUE);
            crh.start();
        }
        else {
            // A request starting with 0x02 is passed on unchanged.
            ClockRequestHandler crh = new ClockRequestHandler(this, msgdata, Integer.MAX_VALUE);
            crh.start();
        }

    }

    public void ChartRequest(byte[] msgdata) {
        ChartRequestHandler crh = new ChartRequestHandler(this, msgdata);
        crh.start();
    }
}
