/*
 * Bluetooth input source: sets the Bluetooth browse path and uses the zone name as the subtitle
 * matched at the first level.
 */
package be.jalrovan.doip.audioip.nuvo.nuvoactions;

public class SetSourceBluetoothAction extends SetSourceInputAction {

    public SetSourceBluetoothAction(String zoneName) {
        mUrl = "/stable/bluetooth/";
        mBaseLevelCategory = zoneName;
    }

    public String toString() {
        return "SetSourceBluetooth action";
    }

    @Override
    public String GetActionType() {
        return toString();
    }

}
