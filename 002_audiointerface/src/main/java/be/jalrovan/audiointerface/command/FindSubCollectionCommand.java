/*
 * Looks up one sub-collection of a collection, by name or by position, through the finder's
 * sub-collection call. When built with a parent, it registers a listener for the collections
 * result. That listener passes the collection at the requested index to the parent and resumes it.
 * An index beyond the end of the list throws IllegalStateException rather than cancelling. Player,
 * source and collection can be replaced through setters, while name and index are fixed at
 * construction.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.event.AudioCollectionsEvent;
import be.jalrovan.audiointerface.event.AudioEvent;

public class FindSubCollectionCommand extends FindCommand implements AudioPlayerAndSourceAndCollectionDependentCommand {

    private AudioPlayer audioPlayer;
    private AudioSource audioSource;
    private AudioCollection audioCollection;
    private final String subCollectionName;
    /**
     * Position in the returned collection list, or NOT_SET when the command was built from a name.
     */
    private final int index;

    public FindSubCollectionCommand(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection, String subCollectionName) {
        this(audioPlayer, audioSource, audioCollection, subCollectionName, null);
    }

    public FindSubCollectionCommand(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection, int index) {
        this(audioPlayer, audioSource, audioCollection, index, null);
    }

    /**
     * The package-private constructors take the parent that waits for the chosen collection. The
     * public ones pass null, so execute only calls the finder.
     */
    FindSubCollectionCommand(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection, String subCollectionName, AudioCollectionDependentCommand parent) {
        this(audioPlayer, audioSource, audioCollection, subCollectionName, NOT_SET, parent);
    }

    FindSubCollectionCommand(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection, int index, AudioCollectionDependentCommand parent) {
        this(audioPlayer, audioSource, audioCollection, null, index, parent);
    }

    private FindSubCollectionCommand(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection, String subCollectionName, int index, AudioCollectionDependentCommand parent) {
        super(parent);

        this.audioPlayer = audioPlayer;
        this.audioSource = audioSource;
        // This is the collection being searched, not the result; the result is handed to the
        // parent.
        this.audioCollection = audioCollection;
        this.subCollectionName = subCollectionName;
        this.index = index;
    }

    /**
     * Name lookups and index lookups reach the same finder call, which receives this command; its
     * result is returned as this method's result.
     */
    @Override
    protected boolean execute() {
        if (hasParent()) {
            registerListener(new CommandResultListener(AudioCollectionsEvent.class) {
                @Override
                void resultReceived(AudioEvent audioEvent) {
                    if (index == NOT_SET) {
                        throw new UnsupportedOperationException("Not yet implemented");
                    }
                    // Example: index 2 with three collections passes and hands element 2 to the
                    // parent. With two collections, the exception message names this command's
                    // collection and the count 2.
                    if (((AudioCollectionsEvent) audioEvent).getAudioCollections().length > index) {
                        ((AudioCollectionDependentCommand) getParent()).setAudioCollection(((AudioCollectionsEvent) audioEvent).getAudioCollections()[index]);
                        resumeParent();
                    } else {
                        throw new IllegalStateException("Requested collection " + index + " from " + getAudioCollection().getName()
                                + " but there were only " + ((AudioCollectionsEvent) audioEvent).getAudioCollections().length);
                    }
                }
            });
        }
        return audioSystemFinder.findSubCollection(this);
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

    /**
     * Set by the name constructors and null for index lookups.
     */
    public String getSubCollectionName() {
        return subCollectionName;
    }

    public int getIndex() {
        return index;
    }
}
