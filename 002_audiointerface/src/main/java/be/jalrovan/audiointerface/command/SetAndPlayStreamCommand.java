/*
 * Activates a stream and then plays it, using the same parent and child chain as the queue
 * variant. The first execute schedules a StreamAudioTrackCommand, the child sets streamActivated
 * and resumes this command, the next execute schedules a SetPlayingCommand, and once playSent is
 * set execute returns true. Which child constructor is used depends only on whether trackIndex is
 * NOT_SET.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.AudioTrack;

/**
 * Command that asks the AudioServer to activate the desired stream, given by index or as track, and then plays it.
 */
public class SetAndPlayStreamCommand extends PlayCommand implements StreamDependentCommand {

	private final AudioSource audioSource;
	private final byte trackIndex;
	/**
	 * Stays null when the command is built from an index.
	 */
	private AudioTrack stream;

	private boolean streamActivated;
	private boolean playSent;

	public SetAndPlayStreamCommand(AudioPlayer audioPlayer, AudioSource audioSource, byte trackIndex) {
		super(audioPlayer);
		this.audioSource = audioSource;
		this.trackIndex = trackIndex;
	}

	public SetAndPlayStreamCommand(AudioPlayer audioPlayer, AudioSource audioSource, AudioTrack stream) {
		super(audioPlayer);
		this.audioSource = audioSource;
		// NOT_SET marks that the track is given directly, so execute passes the stream on instead
		// of an index.
		this.trackIndex = NOT_SET;
		this.stream = stream;
	}

	@Override
	protected boolean execute() {
		if (!streamActivated) {
			// The index constructor is expected to receive an index other than NOT_SET; otherwise
			// the null stream is passed on.
			if (trackIndex != NOT_SET) {
				commandProcessor.schedule(new StreamAudioTrackCommand(getAudioPlayer(), audioSource, trackIndex, this));
			} else {
				commandProcessor.schedule(new StreamAudioTrackCommand(getAudioPlayer(), audioSource, stream, this));
			}
			return false;
		} else if (!playSent) {
			commandProcessor.schedule(new SetPlayingCommand(getAudioPlayer(), this));
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void setStreamActivated() {
		streamActivated = true;
	}

	@Override
	public void setPlaySent() {
		playSent = true;
	}
}
