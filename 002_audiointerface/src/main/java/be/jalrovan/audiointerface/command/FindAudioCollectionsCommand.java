/*
 * Requests the audio system's collections for a player and source. When the command serves a
 * parent, it picks one collection from the reply and hands it to that parent. The pick matches
 * either the name of the collection the parent already holds or a position given as
 * collectionIndex. The one-shot listener is registered before the finder request is made. It then
 * either resumes the parent with the chosen collection or cancels this command, and with it the
 * parent.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.event.AudioCollectionsEvent;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.util.Logger;

/**
 * An audio collection is a category of grouped tracks in the audio system.
 * The find audio collections command has an asynchronous return type, providing an array of all the AudioCollection objects found.
 * When the command has a parent, a listener is registered to pass the requested collection to the parent,
 * either by matching its name or by its index.
 */
public class FindAudioCollectionsCommand extends FindCommand implements AudioPlayerAndSourceDependentCommand {

    private AudioPlayer audioPlayer;

    private AudioSource audioSource;

    /**
     * NOT_SET (-1) selects by the parent's collection name, and 0 or above by position in the
     * reply; a byte limits the position to 127.
     */
    private byte collectionIndex;

    /**
     * Top-level form: with no parent, execute() registers no listener and only sends the request.
     */
    public FindAudioCollectionsCommand(AudioPlayer audioPlayer, AudioSource audioSource) {
        this(audioPlayer, audioSource, null);
        collectionIndex = NOT_SET;
    }

    /**
     * Selects by name, so the parent must already hold a collection with a name to compare against
     * the reply.
     */
    FindAudioCollectionsCommand(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollectionDependentCommand parent) {
        super(parent);
        this.audioPlayer = audioPlayer;
        this.audioSource = audioSource;
        this.collectionIndex = NOT_SET;
    }

    /**
     * Selects by position in the reply array; passing NOT_SET here falls back to the name match.
     */
    FindAudioCollectionsCommand(AudioPlayer audioPlayer, AudioSource audioSource, byte collectionIndex, AudioCollectionDependentCommand parent) {
        super(parent);
        this.audioPlayer = audioPlayer;
        this.audioSource = audioSource;
        this.collectionIndex = collectionIndex;
    }

    @Override
    protected boolean execute() {
        // The listener exists before the request is sent, so a reply that arrives at once is still
        // received.
        if (hasParent()) {
            registerListener(new CommandResultListener(AudioCollectionsEvent.class) {
                @Override
                void resultReceived(AudioEvent audioEvent) {
                    AudioCollection audioCollection = null;
                    if (collectionIndex == NOT_SET) {
                        // The loop scans the whole array without stopping, so with duplicate names
                        // the last match wins.
                        for (int i = 0; i < ((AudioCollectionsEvent) audioEvent).getAudioCollections().length; i++) {
                            AudioCollection foundCollection = ((AudioCollectionsEvent) audioEvent).getAudioCollections()[i];
                            if (foundCollection.getName().equals(((AudioCollectionDependentCommand) getParent()).getAudioCollection().getName())) {
                                Logger.debug("Requested audio collection found");
                                audioCollection = foundCollection;
                            }
                        }
                        if (audioCollection == null) {
                            Logger.warn("Requested audio collection '" + ((AudioCollectionDependentCommand) getParent()).getAudioCollection().getName() + "' not found");
                            // A collection missing by name cancels the command and its parent,
                            // like a missing index.
                            cancel();
                            return;
                        }
                    } else {
                        // Example: index 2 of three collections picks the third; index 3 of three
                        // finds none, logs a warning and cancels.
                        if (collectionIndex < ((AudioCollectionsEvent) audioEvent).getAudioCollections().length) {
                            audioCollection = ((AudioCollectionsEvent) audioEvent).getAudioCollections()[collectionIndex];
                        }
                        if (audioCollection == null) {
                            Logger.warn("Requested audio collection with index " + collectionIndex + " of " + ((AudioCollectionsEvent) audioEvent).getAudioCollections().length + " wasn't found");
                            // cancel() also cancels the parent and resumes it, so the executor's
                            // wait for the child ends early.
                            cancel();
                            return;
                        }
                    }
                    ((AudioCollectionDependentCommand) getParent()).setAudioCollection(audioCollection);
                    // Called only after the parent holds the collection, so the collection is set
                    // when the parent runs again.
                    resumeParent();
                }
            });
        }
        // The finder's result decides whether this command completes now or stays pending.
        return audioSystemFinder.findAudioCollections(this);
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

}
