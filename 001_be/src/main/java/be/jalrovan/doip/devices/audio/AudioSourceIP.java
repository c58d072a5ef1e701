/*
 * Audio source whose source actions go out on the bus as three bytes: -128, the raw mParam, and
 * the action code unchanged.
 */
package be.jalrovan.doip.devices.audio;

import be.jalrovan.doip.queue.BusCommands;

public class AudioSourceIP extends ExtendedAudioSource {
    public AudioSourceIP(byte cen, String dname, short dnbr, byte param, boolean cont) {
        super(cen, dname, dnbr, param, cont);
    }

    @Override
    protected void SendIPAudioSrcMsg(byte audAct) {
        sendMessage(BusCommands.AudioFunction, (byte) 0, new byte[]{-128, this.mParam, audAct});
    }
}
