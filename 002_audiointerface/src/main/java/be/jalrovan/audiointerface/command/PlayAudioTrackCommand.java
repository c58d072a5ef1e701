/*
 * Plays a track on a player through the player service; the track is either given directly or
 * picked by index from a collection. With an index, the first execute schedules a
 * FindAudioTrackCommand with this command as parent and returns false. That lookup hands back the
 * track via setAudioTrack, which flags the index as resolved, so a later execute goes straight to
 * playTrack.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.AudioTrack;

public class PlayAudioTrackCommand extends PlayCommand implements AudioPlayerAndSourceAndCollectionAndTrackDependentCommand {

    private AudioSource audioSource;
    private AudioCollection audioCollection;
    private AudioTrack audioTrack;
    private int index;
    /**
     * Turns true when a non-null track is set, and it is checked only while an index is present.
     */
    private boolean indexResolved;

    public PlayAudioTrackCommand(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection, AudioTrack audioTrack) {
        this(audioPlayer, audioSource, audioCollection, audioTrack, null);
    }

    public PlayAudioTrackCommand(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection, int index) {
        this(audioPlayer, audioSource, audioCollection, index, null);
    }

    /**
     * Delegates with NOT_SET and then assigns the track field directly. The setter is bypassed
     * here, but with no index the resolved flag is never consulted.
     */
    PlayAudioTrackCommand(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection, AudioTrack audioTrack, AudioTrackDependentCommand parent) {
        this(audioPlayer, audioSource, audioCollection, NOT_SET, parent);

        this.audioTrack = audioTrack;
    }

    PlayAudioTrackCommand(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection, int index, AudioTrackDependentCommand parent) {
        super(audioPlayer, parent);

        this.audioSource = audioSource;
        this.audioCollection = audioCollection;
        this.index = index;
    }

    @Override
    protected boolean execute() {
        if (index != NOT_SET && !indexResolved) {
            // Resolve the indexed track first; this command resumes once it has been set
            commandProcessor.schedule(new FindAudioTrackCommand(getAudioPlayer(), audioSource, audioCollection, index, this));
            return false;
        }
        return audioSystemPlayer.playTrack(this);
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

    @Override
    public AudioTrack getAudioTrack() {
        return audioTrack;
    }

    @Override
    public void setAudioTrack(AudioTrack audioTrack) {
        this.audioTrack = audioTrack;
        // Example: with index 5, execute schedules the lookup, the lookup's listener sets the
        // track at position 5 of the list here, and the next execute plays it.
        if (audioTrack != null) {
            indexResolved = true;
        }
    }

    boolean hasIndex() {
        return index != NOT_SET;
    }
    
    int getIndex() {
        return index;
    }
}
