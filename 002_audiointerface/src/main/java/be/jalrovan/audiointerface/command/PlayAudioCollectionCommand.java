/*
 * Plays a collection on a player through the injected player service, optionally picking a
 * sub-collection by index first. With an index, the first execute schedules a sub-collection
 * lookup with this command as parent and returns false. That lookup sets the found collection
 * through setAudioCollection, which marks the index as resolved, and then resumes this command. A
 * later execute then plays the chosen collection.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;

public class PlayAudioCollectionCommand extends PlayCommand implements AudioPlayerAndSourceAndCollectionDependentCommand {

    private AudioSource audioSource;
    private AudioCollection audioCollection;
    private int index;
    /**
     * Set by setAudioCollection for any non-null collection, so it stays false only until the
     * lookup delivers its result; setting null leaves it unchanged.
     */
    private boolean indexResolved;

    public PlayAudioCollectionCommand(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection) {
        this(audioPlayer, audioSource, audioCollection, NOT_SET, null);
    }

    public PlayAudioCollectionCommand(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection, int index) {
        this(audioPlayer, audioSource, audioCollection, index, null);
    }

    /**
     * This form has no index, so execute plays the given collection directly.
     */
    PlayAudioCollectionCommand(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection, AudioCollectionDependentCommand parent) {
        this(audioPlayer, audioSource, audioCollection, NOT_SET, parent);
    }

    PlayAudioCollectionCommand(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection, int index, AudioCollectionDependentCommand parent) {
        super(audioPlayer, parent);

        this.audioSource = audioSource;
        this.audioCollection = audioCollection;
        this.index = index;
    }

    @Override
    protected boolean execute() {
        if (index != NOT_SET && !indexResolved) {
            // Resolve the indexed sub-collection first; this command resumes once it has been set
            commandProcessor.schedule(new FindSubCollectionCommand(getAudioPlayer(), audioSource, audioCollection, index, this));
            return false;
        }
        return audioSystemPlayer.playCollection(this);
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
        // A null collection clears the field but does not undo indexResolved.
        if (audioCollection != null) {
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
