/*
 * Logs UPnP error events, with a readable hint for codes 701 and 714 and the raw message for
 * anything else. It then asks the audio interface for the current state of the player involved.
 */
package be.jalrovan.doip.audioip.openaudio.audioeventlisteners;

import be.jalrovan.TDSMain;
import be.jalrovan.audiointerface.AudioInterface;
import be.jalrovan.audiointerface.command.GetCurrentPlayerStateCommand;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioEventListener;
import be.jalrovan.audiointerface.event.ErrorEvent;

public class UpnpErrorListener extends AudioEventListener {
    private AudioInterface audioInterface;

    public UpnpErrorListener(AudioInterface audioInterface) {
        super(ErrorEvent.class);
        this.audioInterface = audioInterface;
    }

    @Override
    public void onAudioEvent(AudioEvent audioEvent) {
        // The whole message is compared to the code string, so a message such as "701 Transition"
        // would land in the unknown branch.
        if ("701".equals(((ErrorEvent)audioEvent).getMessage())) {
            TDSMain.cu.log.warn("Received UPnP error 701 - 'Transition not available': this probably means a source " +
                    "that cannot be turned off, was requested to turn off");
        } else if ("714".equals(((ErrorEvent)audioEvent).getMessage())) {
            TDSMain.cu.log.warn("Received UPnP error 714 - 'Illegal MIME-type': this player cannot play the " +
                    "requested stream. There could be something wrong with the stream or maybe a playlist has been " +
                    "added to your radio stations, or vice versa");
        } else {
            TDSMain.cu.log.warn("Received unknown UPnP error " + ((ErrorEvent)audioEvent).getMessage());
        }

        // An error without a player is only logged, since there is no player to query.
        if (((ErrorEvent)audioEvent).getAudioPlayer() != null) {
            audioInterface.execute(new GetCurrentPlayerStateCommand(((ErrorEvent) audioEvent).getAudioPlayer()));
        }
    }
}
