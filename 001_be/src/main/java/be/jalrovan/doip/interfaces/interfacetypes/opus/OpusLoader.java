package be.jalrovan.doip.interfaces.interfacetypes.opus;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.ethernet.TDSConnection;
import be.jalrovan.doip.interfaces.InterfaceUpgraderInterface;
import be.jalrovan.doip.queue.TDSInputMessage;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.javahelperclasses.UByte;

/**
 * Answers an OPUS panel's configuration request (CCT_OPUS_GET_CONFIG) with where its configuration
 * is and which timestamp it has. The panel downloads the file itself, reports its progress with
 * CCT_UPDATE_STATE and attaches the new configuration with CCT_OPUS_ATTACH_CONFIG.
 */
class OpusLoader implements InterfaceUpgraderInterface {

    private final String configurationPath;
    private final long configurationTimeStamp;

    OpusLoader(String configurationPath, long configurationTimeStamp) {
        this.configurationPath = configurationPath;
        this.configurationTimeStamp = configurationTimeStamp;
    }

    /**
     * Sends bus, address and central unit of the interface (as in the request), the path as a
     * 2-byte big-endian length followed by its bytes (as command -12 does), then the 8-byte
     * timestamp. The answer is complete in one message, so true is returned.
     */
    @Override
    public boolean ProcessInput(TDSInputMessage message) {
        byte[] path = configurationPath.getBytes();
        byte[] data = new byte[3 + 2 + path.length + 8];
        data[0] = message.busaddress.bus;
        data[1] = message.busaddress.address;
        data[2] = message.busaddress.mCentrale;
        data[3] = (byte) ((path.length & 0xFF00) >> 8);
        data[4] = (byte) (path.length & 0x00FF);
        System.arraycopy(path, 0, data, 5, path.length);
        UByte.AddLongToByteArray(configurationTimeStamp, data, 5 + path.length);

        TDSMain.cu.log.info("Sending OPUS configuration " + configurationPath + " to " + message.device);
        TDSMain.cu.mServerMan.push(new TDSOutputMessage((byte) -13, message.device, TDSConnection.CCT_OPUS_GET_CONFIG, data));
        return true;
    }
}
