/*
 * Streams a single track. When the track is given by index and is not yet prepared, execute first
 * schedules a FindAudioTrackCommand in the root collection with this command as parent and returns
 * false. Once the track is set, execute registers a track change listener for its player and asks
 * the controller to make this the current stream. The listener then marks the parent's stream as
 * activated and resumes the parent.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.AudioTrack;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.TrackChangedEvent;

/**
 * Command that streams the desired track.
 */
class StreamAudioTrackCommand extends StreamAudioCommand {

	StreamAudioTrackCommand(AudioPlayer audioPlayer, AudioSource audioSource, byte trackIndex, StreamDependentCommand parent) {
		super(audioPlayer, audioSource, trackIndex, parent);
	}

	StreamAudioTrackCommand(AudioPlayer audioPlayer, AudioSource audioSource, AudioTrack stream, StreamDependentCommand parent) {
		// Passing NOT_SET as the index makes execute skip the lookup and stream the given track.
		super(audioPlayer, audioSource, NOT_SET, stream, parent);
	}

	@Override
	protected boolean execute() {
		if (!isStreamPrepared() && getIndex() != NOT_SET) {
			// The index is looked up only in the root collection.
			commandProcessor.schedule(new FindAudioTrackCommand(getAudioPlayer(), getAudioSource(), AudioCollection.ROOT_COLLECTION, getIndex(), this));
			return false;
		}
		if (hasParent()) {
			// Registered before setCurrentStream so that the track change it causes can be seen.
			registerListener(new CommandResultListener(TrackChangedEvent.class) {
				@Override
				void resultReceived(AudioEvent audioEvent) {
					// Events from other players are ignored, so only this player's track change
					// advances the parent.
					if (((TrackChangedEvent) audioEvent).getAudioPlayer().equals(StreamAudioTrackCommand.this.getAudioPlayer())) {
						((StreamDependentCommand) StreamAudioTrackCommand.this.getParent()).setStreamActivated();
						StreamAudioTrackCommand.this.resumeParent();
					}
				}
			});
		}
		return audioSystemStateController.setCurrentStream(this);
	}
}
