/*
 * Asks the finder for the sub-collections of a given collection. With a parent, a listener looks
 * for a returned collection equal to the one the parent holds, gives the parent that instance and
 * resumes it, and otherwise logs and cancels. The collection being searched is kept as
 * parentCollection but is exposed through the generic collection getter and setter of the
 * dependent-command interface.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.event.AudioCollectionsEvent;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.util.Logger;

public class FindSubCollectionsCommand extends FindCommand implements AudioPlayerAndSourceAndCollectionDependentCommand {

    private AudioPlayer audioPlayer;
    private AudioSource audioSource;
    /**
     * Collection whose sub-collections are requested; getAudioCollection and setAudioCollection
     * read and write this field.
     */
    private AudioCollection parentCollection;

    public FindSubCollectionsCommand(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection parentCollection) {
        this(audioPlayer, audioSource, parentCollection, null);
    }

    /**
     * The listener casts the parent to AudioCollectionDependentCommand. It reads the parent's
     * current collection for matching and replaces it with the matched one.
     */
    FindSubCollectionsCommand(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection parentCollection, AudioCollectionDependentCommand parent) {
        super(parent);

        this.audioPlayer = audioPlayer;
        this.audioSource = audioSource;
        this.parentCollection = parentCollection;
    }

    @Override
    protected boolean execute() {
        if (hasParent()) {
            registerListener(new CommandResultListener(AudioCollectionsEvent.class) {
                @Override
                void resultReceived(AudioEvent audioEvent) {
                    for (AudioCollection audioCollection : ((AudioCollectionsEvent) audioEvent).getAudioCollections()) {
                        // Matching uses equals against the parent's collection. The first equal
                        // entry wins and the loop returns, so the warning below runs only when
                        // nothing matched.
                        if (audioCollection.equals(((AudioCollectionDependentCommand) getParent()).getAudioCollection())) {
                            Logger.debug("Requested audio collection found");
                            ((AudioCollectionDependentCommand) getParent()).setAudioCollection(audioCollection);
                            resumeParent();
                            return;
                        }
                    }
                    // On no match the command and its parent are cancelled. The parent must
                    // already hold a collection, because its name is read here.
                    Logger.warn("Requested collection '" + ((AudioCollectionDependentCommand) getParent()).getAudioCollection().getName() + "' not found");
                    cancel();
                }
            });
        }
        // The finder call runs whether or not a parent exists, and its result is this method's
        // return value.
        return audioSystemFinder.findSubCollections(this);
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
        return parentCollection;
    }

    @Override
    public void setAudioCollection(AudioCollection parentCollection) {
        this.parentCollection = parentCollection;
    }
}
