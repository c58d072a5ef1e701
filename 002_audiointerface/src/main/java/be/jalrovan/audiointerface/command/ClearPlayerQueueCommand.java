package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.QueueClearedEvent;

/**
 * Clears the playlist queue of an audio player.
 * <p/>
 * <p/>When scheduled on behalf of an add to queue command, the requested audio collection is resolved first,
 * and the parent command is resumed once the queue has been cleared.
 */
public class ClearPlayerQueueCommand extends StateControlCommand implements AudioPlayerAndCollectionDependentCommand {

    private AudioSource audioSource;
    private byte collectionIndex;
    private AudioCollection audioCollection;

    public ClearPlayerQueueCommand(AudioPlayer audioPlayer) {
        super(audioPlayer);
    }

    /**
     * Only reachable within the package. It is scheduled for an add to queue command, which
     * becomes the parent and is resumed once the queue is cleared.
     */
    ClearPlayerQueueCommand(AudioPlayer audioPlayer, AudioSource audioSource, byte collectionIndex, AddToQueueCommand parent) {
        super(audioPlayer, parent);
        this.audioSource = audioSource;
        this.collectionIndex = collectionIndex;
    }

    @Override
    protected boolean execute() {
        // When an index is given but no collection is known yet, the collection is looked up first
        // as a child. Returning false keeps this command from being marked executed.
        if (collectionIndex != NOT_SET && audioCollection == null) {
            commandProcessor.schedule(new FindAudioCollectionsCommand(getAudioPlayer(), audioSource, collectionIndex, this));
            return false;
        }
        // Registered before the clear request is sent, so the event raised by the clear is seen.
        if (hasParent()) {
            registerListener(new CommandResultListener(QueueClearedEvent.class) {
                @Override
                void resultReceived(AudioEvent audioEvent) {
                    // Only a cleared event for this same player resumes the parent; events for
                    // other players are ignored.
                    if (((QueueClearedEvent) audioEvent).getAudioPlayer().equals(getAudioPlayer())) {
                        ((AddToQueueCommand) getParent()).setQueueCleared();
                        ((AddToQueueCommand) getParent()).setAudioCollection(audioCollection);
                        resumeParent();
                    }
                }
            });
        }
        // Clear the audio player's playlist queue
        return audioSystemStateController.clearPlayerQueue(this, true);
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
