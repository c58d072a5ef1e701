/*
 * Streams a collection in two passes. Unless the stream is already prepared or the index is
 * NOT_SET, the first execute schedules an AddToQueueCommand with this command as parent and
 * returns false. Once the stream is marked prepared, the next execute registers a listener for the
 * player's track change and asks the controller to make this the current stream. The listener then
 * marks the parent's stream as activated and resumes the parent.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.AudioTrack;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.TrackChangedEvent;

/**
 * Command that streams the desired collection.
 */
class StreamAudioCollectionCommand extends StreamAudioCommand implements AudioCollectionDependentCommand {

	/**
	 * Not set by the constructor, so it stays null until setAudioCollection is called.
	 */
	private AudioCollection audioCollection;

	StreamAudioCollectionCommand(AudioPlayer audioPlayer, AudioSource audioSource, byte collectionIndex, AudioTrack stream, StreamDependentCommand parent) {
		super(audioPlayer, audioSource, collectionIndex, stream, parent);
	}

	@Override
	protected boolean execute() {
		// Preparation comes from setStreamPrepared or setAudioTrack; until one is called, each
		// execute with a set index schedules another AddToQueueCommand.
		if (!isStreamPrepared() && getIndex() != NOT_SET) {
			commandProcessor.schedule(new AddToQueueCommand(getAudioPlayer(), getAudioSource(), getIndex(), this));
			return false;
		}
		if (hasParent()) {
			// Registered before setCurrentStream so that the track change it causes can be seen.
			registerListener(new CommandResultListener(TrackChangedEvent.class) {
				@Override
				void resultReceived(AudioEvent audioEvent) {
					// Track change events from other players are ignored, so only this command's
					// player advances the parent.
					if (((TrackChangedEvent) audioEvent).getAudioPlayer().equals(StreamAudioCollectionCommand.this.getAudioPlayer())) {
						((StreamDependentCommand) StreamAudioCollectionCommand.this.getParent()).setStreamActivated();
						StreamAudioCollectionCommand.this.resumeParent();
					}
				}
			});
		}
		return audioSystemStateController.setCurrentStream(this);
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
