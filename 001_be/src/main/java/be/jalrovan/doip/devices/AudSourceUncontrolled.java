/*
 * Audio source that accepts every Do command without acting on it, returning true, and sends
 * nothing through the five-argument SendMsg.
 */
package be.jalrovan.doip.devices;

public class AudSourceUncontrolled extends AudSourceIP {
    public AudSourceUncontrolled(byte cen, String dname, short dnbr, byte param, boolean cont) {
        super(cen, dname, dnbr, param, cont);
    }

    @Override
    public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data) {
        return true;
    }

    @Override
    public void SendMsg(byte cmd, byte info, TTDevice dev, byte[] data, boolean addend) {
    }
}
