/*
 * Streams a queue in a collection and then starts playback, as a chain of resumptions rather than
 * one call. The first execute schedules a StreamAudioCollectionCommand with this command as its
 * parent and returns false. That child calls setStreamActivated and resumes this command, so the
 * next execute schedules a SetPlayingCommand. Once that child calls setPlaySent and resumes it
 * again, execute returns true. Each flag must be set before the resume, or the same step would be
 * scheduled a second time.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.AudioTrack;

/**
 * Command that sets a queue in the desired collection in the desired source on the AudioServer and plays it right
 * away.
 */
public class SetAndPlayQueueCommand extends PlayCommand implements AudioPlayerAndSourceAndCollectionDependentCommand, StreamDependentCommand {

	private boolean queueActivated;
	private AudioSource audioSource;
	/**
	 * Not set by the constructor, so it stays null until setAudioCollection is called.
	 */
	private AudioCollection audioCollection;
	/**
	 * Passed on as the child's index; unless it equals NOT_SET, the child first schedules an
	 * AddToQueueCommand.
	 */
	private final byte collectionIndex;
	private AudioTrack queue;
	private boolean playSent;

	public SetAndPlayQueueCommand(AudioPlayer audioPlayer, AudioSource audioSource, byte collectionIndex, AudioTrack queue) {
		super(audioPlayer);
		this.audioSource = audioSource;
		this.collectionIndex = collectionIndex;
		this.queue = queue;
	}

	/**
	 * Returns false while a child step is outstanding, and true only after both flags have been
	 * set by the children.
	 */
	@Override
	protected boolean execute() {
		/* Activate the queue first, then send play, each step resuming this command when done */
		if (!queueActivated) {
			commandProcessor.schedule(new StreamAudioCollectionCommand(getAudioPlayer(), audioSource, collectionIndex, queue, this));
			return false;
		} else if (!playSent) {
			commandProcessor.schedule(new SetPlayingCommand(getAudioPlayer(), this));
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void setPlaySent() {
		playSent = true;
	}

	@Override
	public void setStreamActivated() {
		queueActivated = true;
	}

	@Override
	public AudioSource getAudioSource() {
		return this.audioSource;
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
