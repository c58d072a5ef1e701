package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;

/**
 * An audio collection is a category of grouped tracks in the audio system.
 * This command looks up a single audio collection, either by name or by index.
 */
public class FindAudioCollectionCommand extends FindAudioCollectionsCommand {

    private final String collectionName;
    private final int index;

    public FindAudioCollectionCommand(AudioPlayer audioPlayer, AudioSource audioSource, int index) {
        super(audioPlayer, audioSource);
        this.index = index;
        collectionName = null;
    }

    public FindAudioCollectionCommand(AudioPlayer audioPlayer, AudioSource audioSource, String collectionName) {
        super(audioPlayer, audioSource);
        // -1 means no index, which makes execute() look the collection up by name.
        this.index = NOT_SET;
        this.collectionName = collectionName;
    }

    @Override
    protected boolean execute() {
        // -1 means a lookup by name. Any other index uses the finder's collections lookup.
        if (index == NOT_SET) {
            return audioSystemFinder.findAudioCollection(this);
        } else {
            return audioSystemFinder.findAudioCollections(this);
        }
    }

    public String getCollectionName() {
        return collectionName;
    }

}
