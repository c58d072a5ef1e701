/*
 * Drives a DALI-2 dimmer interface on the bus. Startup programming sends command 5. The
 * interface's reply to command 5 triggers ramp programming, a 0x86 message and, from firmware
 * version 10, a DALI-2 initialisation message. Incoming messages update each dimmer's state, error
 * codes and ballast colour-temperature range, looked up in the inherited mDimmers map by channel
 * byte. Payloads for the DALI-2 set command come from getMessageData, where channel -1 stands for
 * every dimmer and any other channel for one dimmer. Commands not handled here fall through to the
 * base class.
 */
package be.jalrovan.doip.interfaces.interfacetypes.dimmer;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.ProgCommands;
import be.jalrovan.doip.devices.dimmers.Dali2Dimmer;
import be.jalrovan.doip.devices.dimmers.Dimmer;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.InterfaceInfo;
import be.jalrovan.doip.queue.BusCommands;
import be.jalrovan.doip.queue.TDSInputMessage;
import be.jalrovan.javahelperclasses.UByte;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;

public class TDS13621 extends DimmerInterfaceBase {

    public TDS13621(String name, BusAddress busAddress) {
        super((short) 239, name, busAddress);
    }

    @Override
    public short getTDS() {
        return 13621;
    }

    @Override
    protected boolean programInterfaceInternal(boolean startup) {
        // Command 5 is sent only when startup is true; the method reports success either way.
        if (startup) {
            sendMessage((byte) 5, (byte) 0);
        }
        return true;
    }

    @Override
    public boolean processInput(TDSInputMessage msg) {
        switch (msg.command) {
            case 4:
                // Channel -1 makes getMessageData concatenate the mode-based initialisation data
                // of every dimmer.
                sendMessage(BusCommands.Dali2SetCommand, (byte) -1);
                return true;
            case 5:
                sendMessage((byte) 11, ProgCommands.DIMRMP1);
                sendMessage((byte) 11, ProgCommands.DIMRMP2);
                sendMessage((byte) 0x86, (byte) 0);
                // The firmware version comes from the interface info held by this interface's bus
                // for its address. Below version 10 only a warning is logged and no DALI-2
                // initialisation is sent.
                InterfaceInfo ai = TDSMain.cu.busses[getAddress().bus].getInterfaceInfo(getAddress().address);
                if(ai.versions[0] < 10){
                    TDSMain.cu.log.warn("Dali2 initialisation message only allowed from version 10. Please upgrade interface");
                }else {
                    sendMessage(BusCommands.Dali2SetCommand, (byte) -1);
                }
                return true;
            case BusCommands.ErrorReport:
                processDaliErrorReport(msg);
                return true;
            case BusCommands.DimmerSet:
                // A state message needs a channel byte and a state byte. Shorter ones are logged
                // but still reported as handled, so the base class never sees them.
                if(msg.data.length < 2){
                    TDSMain.cu.log.warn("Wrong dali 2 state message for device "+name);
                    return true;
                }
                // Every dimmer on this interface is cast to Dali2Dimmer. A channel with no dimmer
                // gives null and the message is dropped.
                Dali2Dimmer dim = (Dali2Dimmer) this.mDimmers.get(msg.data[0]);
                if(dim != null){
                    dim.setState(msg.data[1]);
                }
                return true;
            case BusCommands.Dali2SetCommand:
                if(msg.data.length < 1){
                    TDSMain.cu.log.warn("Received empty dali 2 message for device "+name);
                    return true;
                }
                // The first byte is a category, and only category 5 (ballast range) is handled. It
                // is stripped before parsing, so {5, 3, a, b, c, d} becomes {3, a, b, c, d}.
                if(msg.data[0] == 5){
                    byte[] resultBfr=new byte[msg.data.length-1];
                    System.arraycopy(msg.data, 1, resultBfr, 0, msg.data.length-1);
                    processDali2BallastRangeQuery(resultBfr);
                }else{
					TDSMain.cu.log.warn("Received unknown dali 2 message categorie "+msg.data[0]+" for device "+name);
				}
                return true;
            default:
                break;
        }
        return super.processInput(msg);
    }

    private void processDali2BallastRangeQuery(byte[] data) {
        // A bad length is only logged. The loop still parses every whole 5-byte record and ignores
        // the remainder; for example, 12 bytes give records at offsets 0 and 5, and bytes 10 and
        // 11 are dropped.
        if(data.length % 5 != 0){
            TDSMain.cu.log.warn("Wrong dali 2 ballast range data length for device "+name);
        }
        for(int i=0;i+5<=data.length;i+=5){
            byte[] dimmerMessage=new byte[5];
            System.arraycopy(data, i, dimmerMessage, 0, 5);
            // Record layout is channel, then two bytes of minimum kelvin, then two bytes of
            // maximum kelvin, each pair joined by UByte.BytesToShort.
            short minimumKelvin=UByte.BytesToShort(data[i+1],data[i+2]);
            short maximumKelvin=UByte.BytesToShort(data[i+3],data[i+4]);

            Dali2Dimmer dimmer = (Dali2Dimmer) this.mDimmers.get(dimmerMessage[0]);
            if(dimmer == null){
                continue;
            }
            dimmer.setBallastKelvinRange(minimumKelvin, maximumKelvin);
        }
    }

    @Override
    public byte[] getMessageData(byte cmd, byte channel) {
        // Channel -1 builds the mode-based data for all dimmers. Any other channel must map to a
        // Dali2Dimmer, whose state-based message is returned.
        if(cmd == BusCommands.Dali2SetCommand && channel == -1){
            return getInitializeDimmersMessage(true);
        }else if(cmd == BusCommands.Dali2SetCommand){
            return ((Dali2Dimmer) mDimmers.get(channel)).getInitializationCommandMessageBasedOnCurrentState();
        }
        return super.getMessageData(cmd, channel);
    }

    /**
     * @param msg contains a reporting message from one of the dali controllers
     */
    private void processDaliErrorReport(TDSInputMessage msg) {
        // dimteller is the dimmer channel being updated; teller is the read offset into the
        // message data.
        Byte dimteller = 0;
        int teller = 0;
        Dimmer dim;
        // A first byte of -1 marks an interface-wide error. Every dimmer gets the error array {2,
        // data[1]}.
        if(msg.data[0] == -1){
            if(msg.data.length < 2){
                TDSMain.cu.log.error("Wrong error report for DALI interface: " + this.name);
                return;
            }
            for(Iterator e = this.mDimmers.values().iterator(); e.hasNext(); ){
                ((Dimmer) e.next()).setError(new byte[]{2,msg.data[1]});
            }
            return;
        }
        try{
            // Otherwise the data is a run of per-channel entries for channels 0, 1, 2 and so on.
            // Each call returns the offset of the next entry. An exception, such as reading past a
            // truncated entry, is logged with the channel and offset, and updates already applied
            // are kept.
            while(teller < msg.data.length){
                dim = this.mDimmers.get(dimteller);
                teller = updateDimError(dim,msg.data,teller);
                dimteller++;
            }
        }catch(Exception ex){
            TDSMain.cu.log.error("Wrong error report on dimmer index " + dimteller + " with message offset " + teller + "for DALI interface: " + this.name);
            return;
        }


    }

    /**
     * An entry byte of 0 clears the error and uses one byte. Otherwise that byte, read unsigned,
     * is the entry length including itself, and that many bytes are copied from it. For example,
     * {0, 3, 7, 8} clears channel 0, gives channel 1 {3, 7, 8} and ends at offset 4. For a channel
     * with no dimmer the offset advances by one byte, whatever that byte's value.
     */
    private int updateDimError(Dimmer dim, byte[] messageData, int pos) {
        int teller = pos;
        if(dim != null){
            if(messageData[teller] == 0){
                dim.setError(null);
                teller++;
            }else{
                byte[] errors = new byte[UByte.ByteToShort(messageData[teller])];
                System.arraycopy(messageData, teller, errors, 0, UByte.ByteToShort(messageData[teller]));
                dim.setError(errors);
                teller += UByte.ByteToShort(messageData[teller]);
            }
        } else{
            teller++;
        }
        return teller;
    }

    /**
     * create an array of bytes containing all the codes to select and initialize a new light.
     * This might differ based on the state or dimmer mode for the individual ballasts
     * @param BasedOnDimmode Set to true to use a lighting mode instead of the state to determine the initialisation message
     * @return The array of initialisation data
     */
    private byte[] getInitializeDimmersMessage(boolean BasedOnDimmode){
        byte[] messageToAdd;
        // Each dimmer's message is appended in the map's iteration order. With no dimmers the
        // result is an empty array.
        ByteArrayOutputStream message = new ByteArrayOutputStream();

        //add data of all dimmers
        for(Iterator e = this.mDimmers.values().iterator(); e.hasNext(); ){
            Dali2Dimmer d = ((Dali2Dimmer) e.next());
            // Null map values are skipped, so they add nothing to the message.
            if(d == null){
                continue;
            }

            // This class only ever calls this with true, from getMessageData for channel -1.
            if(BasedOnDimmode){
                messageToAdd = d.getInitializationCommandMessageBasedOnDimmerMode();
            }else{
                messageToAdd = d.getInitializationCommandMessageBasedOnCurrentState();
            }
            for(byte newByte : messageToAdd){
                message.write(newByte);
            }
        }

        return message.toByteArray();
    }
}
