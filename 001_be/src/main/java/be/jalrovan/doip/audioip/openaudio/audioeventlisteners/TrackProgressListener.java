/*
 * Uses progress reports to spot the start of a track: a report at position 0 triggers a request
 * for that player's current track details, and every other position is ignored.
 */
package be.jalrovan.doip.audioip.openaudio.audioeventlisteners;

import be.jalrovan.audiointerface.AudioInterface;
import be.jalrovan.audiointerface.command.GetCurrentTrackDetailsCommand;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioEventListener;
import be.jalrovan.audiointerface.event.TrackProgressEvent;

public class TrackProgressListener extends AudioEventListener
{
    private AudioInterface audioInterface;

    public TrackProgressListener(AudioInterface audioInterface)
    {
        super(TrackProgressEvent.class);
        this.audioInterface = audioInterface;
    }

    @Override
    public void onAudioEvent(AudioEvent audioEvent)
    {
        // Only the exact value 0 matches, so if the first report of a track comes at a later
        // position, no request is sent.
        if (((TrackProgressEvent) audioEvent).getCurrentPosition() == 0)
        {
            audioInterface.execute(new GetCurrentTrackDetailsCommand(((TrackProgressEvent) audioEvent).getAudioPlayer()));
        }
    }
}
