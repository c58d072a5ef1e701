/*
 * Asks the finder for all tracks of a collection on a given player and source. With a parent, a
 * listener scans the returned tracks for one equal to the track the parent already holds. It gives
 * the parent that found instance and resumes it, or logs the title and cancels when nothing
 * matches. Player, source and collection have setters as well as getters, from the
 * dependent-command interface this class implements.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.AudioTrack;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioTracksEvent;
import be.jalrovan.audiointerface.util.Logger;

public class FindAudioTracksCommand extends FindCommand implements AudioPlayerAndSourceAndCollectionDependentCommand {

    private AudioPlayer audioPlayer;
    private AudioSource audioSource;
    private AudioCollection audioCollection;

    public FindAudioTracksCommand(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection) {
        this(audioPlayer, audioSource, audioCollection, null);
    }

    /**
     * The parent must be an AudioTrackDependentCommand that already holds the track to match,
     * because the listener casts to that type and reads its track.
     */
    FindAudioTracksCommand(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection, AudioTrackDependentCommand parent) {
        super(parent);

        this.audioPlayer = audioPlayer;
        this.audioSource = audioSource;
        this.audioCollection = audioCollection;
    }

    @Override
    protected boolean execute() {
        if (hasParent()) {
            registerListener(new CommandResultListener(AudioTracksEvent.class) {
                @Override
                void resultReceived(AudioEvent audioEvent) {
                    for (AudioTrack audioTrack : ((AudioTracksEvent) audioEvent).getAudioTracks()) {
                        // A match is decided by equality with the parent's current track. The
                        // parent then gets the instance from the result list in place of the one
                        // it held, and only the first match is used.
                        if (audioTrack.equals(((AudioTrackDependentCommand) getParent()).getAudioTrack())) {
                            Logger.debug("Requested audio track found");
                            ((AudioTrackDependentCommand) getParent()).setAudioTrack(audioTrack);
                            resumeParent();
                            return;
                        }
                    }
                    // The parent's track must be non-null here, since its title is read for the
                    // warning.
                    Logger.warn("Requested audio track '" + ((AudioTrackDependentCommand) getParent()).getAudioTrack().getTitle() + "' not found");
                    cancel();
                }
            });
        }
        return audioSystemFinder.findAudioTracks(this);
    }

    @Override
    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    @Override
    public void setAudioPlayer(AudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    @Override
    public AudioSource getAudioSource() {
        return audioSource;
    }

    @Override
    public void setAudioSource(AudioSource audioSource) {
        this.audioSource = audioSource;
    }

    @Override
    public AudioCollection getAudioCollection() {
        return audioCollection;
    }

    @Override
    public void setAudioCollection(AudioCollection audioCollection) {
        this.audioCollection = audioCollection;
    }
}
