/*
 * Watches error events for messages that begin with "Unable to play" and, for those, sends a
 * SetStoppedCommand for the event's player through the audio interface; any other error message is
 * ignored.
 */
package be.jalrovan.doip.audioip.openaudio.audioeventlisteners;

import be.jalrovan.audiointerface.AudioInterface;
import be.jalrovan.audiointerface.command.SetStoppedCommand;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioEventListener;
import be.jalrovan.audiointerface.event.ErrorEvent;

public class HeosCliErrorListener extends AudioEventListener {
    private static final String UNABLE_TO_PLAY = "Unable to play";
    private AudioInterface audioInterface;

    public HeosCliErrorListener(AudioInterface audioInterface)
    {
        super(ErrorEvent.class);
        this.audioInterface = audioInterface;
    }

    @Override
    public void onAudioEvent(AudioEvent audioEvent)
    {
        // This is a prefix match, so any message that goes on after the phrase also triggers the
        // stop.
        if (((ErrorEvent)audioEvent).getMessage().startsWith(UNABLE_TO_PLAY)) {
            audioInterface.execute(new SetStoppedCommand(((ErrorEvent)audioEvent).getAudioPlayer()));
        }
    }
}
