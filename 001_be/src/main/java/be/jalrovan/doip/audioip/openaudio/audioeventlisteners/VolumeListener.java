package be.jalrovan.doip.audioip.openaudio.audioeventlisteners;

import be.jalrovan.TDSMain;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioEventListener;
import be.jalrovan.audiointerface.event.VolumeEvent;
import be.jalrovan.doip.audioip.openaudio.OpenAudioDriver;

/**
 * Registered for VolumeEvent only, so the casts in onAudioEvent always hold; each acknowledged
 * volume is forwarded to the driver for the player it names.
 */
public class VolumeListener extends AudioEventListener {

    private OpenAudioDriver openAudioDriver;

    public VolumeListener(OpenAudioDriver openAudioDriver) {
        super(VolumeEvent.class);
        this.openAudioDriver = openAudioDriver;
    }

    public void onAudioEvent(AudioEvent audioEvent) {
        TDSMain.cu.log.debug("Volume request for player " + ((VolumeEvent) audioEvent).getAudioPlayer() + " acked to be " + ((VolumeEvent) audioEvent).getVolume());
        openAudioDriver.confirmPlayerVolume(((VolumeEvent) audioEvent).getAudioPlayer(), ((VolumeEvent) audioEvent).getVolume());
    }

}
