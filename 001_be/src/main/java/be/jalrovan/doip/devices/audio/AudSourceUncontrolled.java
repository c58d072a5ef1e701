/*
 * Audio source that accepts every command without acting on it. deviceDo returns true at once, and
 * both SendIPAudioSrcMsg and the five-argument sendMessage are overridden to do nothing.
 */
package be.jalrovan.doip.devices.audio;

import be.jalrovan.doip.devices.TTDevice;

public class AudSourceUncontrolled extends ExtendedAudioSource {
    public AudSourceUncontrolled(byte cen, String dname, short dnbr, byte param, boolean cont) {
        super(cen, dname, dnbr, param, cont);
    }

    @Override
    public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data) {
        return true;
    }

    @Override
    protected void SendIPAudioSrcMsg(byte audAct) {
    }

    @Override
    public void sendMessage(byte cmd, byte info, TTDevice dev, byte[] data, boolean addend) {
    }
}
