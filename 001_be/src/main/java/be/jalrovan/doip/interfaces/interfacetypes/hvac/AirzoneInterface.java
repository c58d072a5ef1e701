package be.jalrovan.doip.interfaces.interfacetypes.hvac;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.sensors.AirzoneSensor;
import be.jalrovan.doip.devices.sensors.TempSensor;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.queue.TDSInputMessage;

public class AirzoneInterface extends Interface {

    public AirzoneInterface(String name, BusAddress busAddress) {
        super((short) 42, name, busAddress);
    }

    @Override
    public short getTDS() {
        return 14060;
    }

    /**
     * Process the status, target or setting message as received from the sensor
     *
     * @param msg is the received message
     */
    @Override
    protected void processSensorSetting(TDSInputMessage msg) {
        // data[0] is the zone index and data[1] the value, so at least two bytes are expected.
        byte index = msg.data[0];
        // Unknown zone indexes are only logged. Known zones silently ignore commands other than
        // 12, 22 and 23.
        if(this.mSensorzones.containsKey(index)){
            AirzoneSensor tempSens = (AirzoneSensor) this.mSensorzones.get(index);
            if(msg.command == 12){
                tempSens.processStatusAIRZONE(msg.data[1]);
            }else if(msg.command == 22){
                tempSens.processTargetAIRZONE(msg.data[1]);
            }else if(msg.command == 23){
                tempSens.processSettingAIRZONE(msg.data[1]);
            }
        }else{
            TDSMain.cu.log.warn("Process input no sensor defined for interface " + busadr.bus + "." + busadr.address);
        }
    }

    /**
     * Create the actual TDS message to be sent based on the command and
     * channel, here the new target is programmed
     *
     * @param cmd the command to send
     * @param channel the sensor zone index
     * @return the message data
     */
    @Override
    public byte[] getMessageData(byte cmd, byte channel) {
        byte[] data;
        if(cmd == 22){
            TempSensor s = (TempSensor) this.mSensorzones.get(channel);
            data = new byte[2];
            data[0] = channel;
            // Sends the zone's mPrevTarget converted to a TDS byte, preceded by the zone index.
            data[1] = s.getValueAsTDSByte(s.mPrevTarget, false);
            return data;
        }
        return super.getMessageData(cmd, channel);
    }

    @Override
    protected boolean programInterfaceInternal(boolean startup) {
        // Command 11/10 is sent only when an option is set; command 11/9 is always sent.
        if(mOption > 0){
            sendMessage((byte) 11, (byte) 10);
        }
        sendMessage((byte) 11, (byte) 9);
        return true;
    }


}
