/*
 * Handles an interface with up to eight analog inputs. Startup programming sends command 5. Bus
 * programming sends only program command ANAINP2. Its payload is the command byte followed by one
 * program byte per sensor zone, placed at offset 1 plus the zone key. Zones without a sensor stay
 * 0.
 */
package be.jalrovan.doip.interfaces.interfacetypes.input;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.ProgCommands;
import be.jalrovan.doip.devices.sensors.Sensor;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.InterfaceInfo;

import java.util.Enumeration;

public class TDS12311 extends InputInterfaceBase {

    public TDS12311(String name, BusAddress busAddress) {
        super((short) 258, name, busAddress);
    }

    @Override
    public short getTDS() {
        return 12311;
    }

    @Override
    protected boolean programInterfaceInternal(boolean Startup) {
        if (Startup) {// Interface Programming
            sendMessage((byte) 5, (byte) 0);
        } else {// Bus Programming
            sendMessage((byte) 11, ProgCommands.ANAINP2);
        }
        return true;
    }


    @Override
    protected byte[] getBusProgramData(byte cmd, InterfaceInfo ai) {
        if (cmd == ProgCommands.ANAINP2) {
            // The buffer has room for zone keys 0 to 7 only.
            byte[] bfr = new byte[1 + 8];
            bfr[0] = cmd;

            Enumeration en = mSensorzones.keys();
            while (en.hasMoreElements()) {
                // Each zone is wrapped on its own. A key outside 0 to 7, a null sensor or a
                // failing getProgramByte logs an error and leaves that slot 0 while the other
                // zones are still written.
                try{
                    Byte key = (Byte) en.nextElement();
                    bfr[1+ key.byteValue()] = ((Sensor) mSensorzones.get(key)).getProgramByte(cmd);
                }catch(Exception ex){
                    TDSMain.cu.log.error("Error in Interface, programming Analog input module: "+this.name);
                }
            }
            return bfr;
        } else {
            return super.getBusProgramData(cmd, ai);
        }
    }
}
