package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.AudioInterface;
import be.jalrovan.audiointerface.domain.AudioPlayer;

/**
 * Command that asks the AudioServer to play a favorite on the current source.
 * <p/>
 * If the index is relative, it is added to the current favorite index known from the theoretical state and wrapped
 * around within the range 0 to maxIndex before the favorite is played.
 */
public class PlayFavoriteOnCurrentSourceCommand extends PlayCommand implements AudioPlayerDependentCommand {

	/**
	 * Kept so a relative command can build the absolute command it plays.
	 */
	private AudioInterface audioInterface;
	private byte favoriteIndex;
	private byte maxIndex;
	private boolean relative;

	public PlayFavoriteOnCurrentSourceCommand(AudioInterface audioInterface, AudioPlayer audioPlayer, byte favoriteIndex) {
		this(audioInterface, audioPlayer, favoriteIndex, (byte) 127, false);
	}

	public PlayFavoriteOnCurrentSourceCommand(AudioInterface audioInterface, AudioPlayer audioPlayer, byte favoriteIndex, byte maxIndex, boolean relative) {
		super(audioPlayer);
		this.audioInterface = audioInterface;
		this.favoriteIndex = favoriteIndex;
		this.maxIndex = maxIndex;
		this.relative = relative;
		super.setAudioPlayerInterface(audioInterface);
	}

	@Override
	protected boolean execute() {
		if (!relative) {
			return audioSystemPlayer.playFavoriteOnCurrentSource(this);
		}
		/* Get position based on theoretical state if possible */
		Byte currentFavoriteIndex = audioSystemPlayer.getTheoreticalState().getTheoreticalPlayerState(getAudioPlayer()).getCurrentFavoriteIndex();
		byte targetFavoriteIndex;
		if (currentFavoriteIndex != null) {
			// The sum is int, so adding two bytes cannot overflow before the range check.
			targetFavoriteIndex = verifyBoundaries(currentFavoriteIndex + this.favoriteIndex, maxIndex);
		} else {
			// With no known current index, the offset itself is used as the target index.
			targetFavoriteIndex = verifyBoundaries(this.favoriteIndex, maxIndex);
		}
		// Sends a new absolute command (not relative, maxIndex 127) carrying the resolved index.
		return audioSystemPlayer.playFavoriteOnCurrentSource(new PlayFavoriteOnCurrentSourceCommand(audioInterface, getAudioPlayer(), targetFavoriteIndex));
	}

	/**
	 * Wraps once at either end. Example with maxIndex 5: current 5 plus 1 gives 6, which becomes
	 * 0; current 0 minus 1 gives -1, which becomes 5.
	 */
	private static byte verifyBoundaries(int favoriteIndex, byte maxIndex) {
		if (favoriteIndex < 0) {
			return maxIndex;
		} else if (favoriteIndex > maxIndex) {
			return 0;
		} else {
			return (byte) favoriteIndex;
		}
	}

	public byte getFavoriteIndex() {
		return favoriteIndex;
	}

	public void setFavoriteIndex(byte favoriteIndex) {
		this.favoriteIndex = favoriteIndex;
	}
}
