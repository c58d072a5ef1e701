/*
 * Puts a collection into a player's queue over two passes of execute. The first pass schedules a
 * ClearPlayerQueueCommand that receives this command and returns false. Once setQueueCleared has
 * been called, the next pass delegates to the audio system state controller's addToQueue. When the
 * command was built with a StreamAudioCollectionCommand parent, it also listens for a
 * TrackChangedEvent before adding, and on that event marks the parent's stream as prepared and
 * resumes it.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.TrackChangedEvent;

public class AddToQueueCommand extends StateControlCommand implements AudioPlayerAndSourceAndCollectionDependentCommand {

    private boolean queueCleared;
    private AudioSource audioSource;
    /**
     * This index is fixed at construction and passed unchanged to the ClearPlayerQueueCommand.
     */
    private final byte collectionIndex;
    /**
     * Null until setAudioCollection is called; neither constructor sets it.
     */
    private AudioCollection audioCollection;

    public AddToQueueCommand(AudioPlayer audioPlayer, AudioSource audioSource, byte collectionIndex) {
        super(audioPlayer);
        this.audioSource = audioSource;
        this.collectionIndex = collectionIndex;
    }

    /**
     * Only this constructor attaches a parent. That makes hasParent true, so the
     * stream-preparation listener in execute is registered.
     */
    AddToQueueCommand(AudioPlayer audioPlayer, AudioSource audioSource, byte collectionIndex, StreamAudioCollectionCommand parent) {
        super(audioPlayer, parent);
        this.audioSource = audioSource;
        this.collectionIndex = collectionIndex;
    }

    @Override
    protected boolean execute() {
        if (!queueCleared) {
            // Passing this lets the clear command refer back to it. No add happens on this pass.
            commandProcessor.schedule(new ClearPlayerQueueCommand(getAudioPlayer(), audioSource, collectionIndex, this));
            return false;
        } else {
            if (hasParent()) {
                // The listener is registered before addToQueue is called, so it is already in
                // place when the resulting track change is reported.
                registerListener(new CommandResultListener(TrackChangedEvent.class) {
                    @Override
                    void resultReceived(AudioEvent audioEvent) {
                        // Shuffle and repeat are scheduled for any TrackChangedEvent received
                        // here. Only the parent update below checks that the event comes from this
                        // command's player.
                        commandProcessor.schedule(new SetShuffleAndRepeatCommand(getAudioPlayer(), true, true));
                        if (((TrackChangedEvent) audioEvent).getAudioPlayer().equals(getAudioPlayer())) {
                            ((StreamAudioCollectionCommand) getParent()).setStreamPrepared();
                            resumeParent();
                        }
                    }
                });
            }
            return audioSystemStateController.addToQueue(this);
        }
    }

    void setQueueCleared() {
        this.queueCleared = true;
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
