/*
 * Reads a player's volume through the state controller. When a SetVolumeCommand creates it as
 * parent, it also waits for the volume result and then resumes that parent.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.VolumeEvent;

public class GetVolumeCommand extends StateControlCommand implements AudioPlayerDependentCommand {

    public GetVolumeCommand(AudioPlayer audioPlayer) {
        this(audioPlayer, null);
    }

    GetVolumeCommand(AudioPlayer audioPlayer, SetVolumeCommand parent) {
        super(audioPlayer, parent);
    }

    @Override
    protected boolean execute() {
        if (hasParent()) {
            registerListener(new CommandResultListener(VolumeEvent.class) {
                @Override
                void resultReceived(AudioEvent audioEvent) {
                    // Only volume events for this command's player resume the parent. Events for
                    // other players are ignored, and a mismatch never cancels anything.
                    if (((VolumeEvent) audioEvent).getAudioPlayer().equals(getAudioPlayer())) {
                        resumeParent();
                    }
                }
            });
        }
        return audioSystemStateController.getVolume(this);
    }
}
