/*
 * Holds what a stream command needs: the player, the source, an index or a track, and whether the
 * stream is prepared. Subclasses check isStreamPrepared together with the index to decide whether
 * a lookup step must run first, and a child of that step is expected to mark the stream prepared
 * before this command runs again.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.AudioTrack;

/**
 * Base command that streams the desired audio, given by index or as track.
 */
public abstract class StreamAudioCommand extends StateControlCommand implements AudioPlayerAndSourceAndTrackDependentCommand {

	private AudioSource audioSource;
	/**
	 * NOT_SET means the track was given directly and no lookup by index is needed.
	 */
	private final byte index;
	private AudioTrack stream;
	/**
	 * Only ever set to true, by setStreamPrepared or setAudioTrack, and never reset.
	 */
	private boolean streamPrepared;

	StreamAudioCommand(AudioPlayer audioPlayer, AudioSource audioSource, byte index, StreamDependentCommand parent) {
		this(audioPlayer, audioSource, index, null, parent);
	}

	/**
	 * Passing a track does not mark the stream prepared; subclasses skip the lookup only because
	 * such a call passes NOT_SET as its index.
	 */
	StreamAudioCommand(AudioPlayer audioPlayer, AudioSource audioSource, byte index, AudioTrack stream, StreamDependentCommand parent) {
		super(audioPlayer, parent);
		this.audioSource = audioSource;
		this.index = index;
		this.stream = stream;
	}

	public boolean isStreamPrepared() {
		return streamPrepared;
	}

	public void setStreamPrepared() {
		this.streamPrepared = true;
	}

	protected byte getIndex() {
		return index;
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
	public AudioTrack getAudioTrack() {
		return stream;
	}

	@Override
	public void setAudioTrack(AudioTrack audioTrack) {
		// Any track delivered here, even null, counts as prepared, so the lookup step will not be
		// scheduled again.
		this.streamPrepared = true;
		this.stream = audioTrack;
	}
}
