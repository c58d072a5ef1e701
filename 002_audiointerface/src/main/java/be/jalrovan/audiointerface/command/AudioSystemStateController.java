/*
 * Sends state-changing and query requests for a player, such as resume, pause, stop, volume, mute,
 * shuffle, queue, stream, power off and grouping. Every method verifies what it needs through the
 * inherited checks: on failure a lookup is scheduled and false is returned. On success it builds
 * envelopes with MessageFactory, sets this command as originator on each and sends them, returning
 * true. Several methods also write to the shared TheoreticalState. setPlaying, setPaused and
 * setStopped write a requested state before verifying, then compare it with the state captured at
 * entry to decide whether to send at all. setVolume clamps to the configured bounds and skips
 * requests matching the last known volume.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.Interpreter;
import be.jalrovan.audiointerface.MessageFactory;
import be.jalrovan.audiointerface.communicator.Communicator;
import be.jalrovan.audiointerface.communicator.io.MessageEnvelope;
import be.jalrovan.audiointerface.domain.PlayerState;
import be.jalrovan.audiointerface.domain.TheoreticalState;

class AudioSystemStateController extends AudioSystemPropertyVerifier
{
	private Communicator communicator;
	private MessageFactory messageFactory;
	private TheoreticalState theoreticalState;

	/**
	 * Inclusive bounds applied by setVolume; volumeMin is tested first, so it wins if volumeMin
	 * exceeds volumeMax.
	 */
	private final int volumeMin, volumeMax;

	AudioSystemStateController(Interpreter interpreter, CommandProcessor commandProcessor,
	                           Communicator communicator, MessageFactory messageFactory,
	                           TheoreticalState theoreticalState, int volumeMin, int volumeMax)
	{
		super(interpreter, commandProcessor);
		this.communicator = communicator;
		this.messageFactory = messageFactory;
		this.theoreticalState = theoreticalState;

		this.volumeMin = volumeMin;
		this.volumeMax = volumeMax;
	}

//****** Get current song details

	boolean getCurrentTrackDetails(GetCurrentTrackDetailsCommand getCurrentTrackDetailsCommand)
	{
		if (verifyPlayerOrSchedule(getCurrentTrackDetailsCommand))
		{
			MessageEnvelope[] newMessage = messageFactory.createFindCurrentTrackDetailsMessage(
					getCurrentTrackDetailsCommand.getAudioPlayer());

			// A null message array means the factory has no request for this case; the command
			// still counts as handled and nothing is sent.
			if (newMessage == null)
				return true;

			for (int i = 0; i < newMessage.length; i++)
				newMessage[i].setOriginator(getCurrentTrackDetailsCommand);

			communicator.sendMessage(newMessage);

			return true;
		}
		else
		{
			return false;
		}
	}

	boolean getCurrentPlayerState(GetCurrentPlayerStateCommand getCurrentPlayerStateCommand)
	{
		if (verifyPlayerOrSchedule(getCurrentPlayerStateCommand))
		{
			MessageEnvelope[] newMessage = messageFactory.createFindCurrentPlayerStateMessage(
					getCurrentPlayerStateCommand.getAudioPlayer());

			for (int i = 0; i < newMessage.length; i++)
				newMessage[i].setOriginator(getCurrentPlayerStateCommand);

			communicator.sendMessage(newMessage);

			return true;
		}
		else
		{
			return false;
		}
	}

	boolean setPlaying(SetPlayingCommand setPlayingCommand)
	{
		TheoreticalState.TheoreticalPlayerState theoreticalPlayerState =
				theoreticalState.getTheoreticalPlayerState(setPlayingCommand.getAudioPlayer());
		PlayerState initialPlayerState = theoreticalPlayerState.getCurrentPlayerState();
		// LOADING is written before verification, so it remains if a player lookup is scheduled
		// instead.
		theoreticalPlayerState.setCurrentPlayerState(PlayerState.LOADING);

		if (verifyPlayerOrSchedule(setPlayingCommand))
		{
			PlayerState currentPlayerState = theoreticalPlayerState.getCurrentPlayerState();
			// When the check reports a stop or cancel, nothing is sent and no log line is written.
			// The method still returns true and leaves the state as the other request set it.
			if (!TheoreticalState.stopOrCancelWasRequestedDuringConversation(currentPlayerState, initialPlayerState))
			{
				// update theoretical state
				theoreticalPlayerState.setCurrentPlayerState(PlayerState.PLAY_REQUESTED);

				// send message
				MessageEnvelope[] newMessage = messageFactory.createResumeMessage(
						setPlayingCommand.getAudioPlayer());

				for (int i = 0; i < newMessage.length; i++)
					newMessage[i].setOriginator(setPlayingCommand);

				communicator.sendMessage(newMessage);
			}

			return true;
		}
		else
		{
			// Command was scheduled because not enough info was explicitly given
			return false;
		}
	}

	boolean setPaused(SetPausedCommand setPausedCommand)
	{
		TheoreticalState.TheoreticalPlayerState theoreticalPlayerState =
				theoreticalState.getTheoreticalPlayerState(setPausedCommand.getAudioPlayer());
		PlayerState initialPlayerState = theoreticalPlayerState.getCurrentPlayerState();
		// PAUSE_REQUESTED itself is the optimistic state here, unlike setPlaying, which goes
		// through LOADING first.
		theoreticalPlayerState.setCurrentPlayerState(PlayerState.PAUSE_REQUESTED);

		if (verifyPlayerOrSchedule(setPausedCommand))
		{
			PlayerState currentPlayerState = theoreticalPlayerState.getCurrentPlayerState();
			// The opposite guard to setPlaying: a play or load arriving during verification
			// suppresses the pause message.
			if (!TheoreticalState.playOrLoadWasRequestedDuringConversation(currentPlayerState, initialPlayerState))
			{
				// send message
				MessageEnvelope[] newMessage = messageFactory.createPauseMessage(
						setPausedCommand.getAudioPlayer());

				for (int i = 0; i < newMessage.length; i++)
					newMessage[i].setOriginator(setPausedCommand);

				communicator.sendMessage(newMessage);
			}

			return true;
		}
		else
		{
			// Command was scheduled because not enough info was explicitly given
			return false;
		}
	}

	boolean setStopped(SetStoppedCommand setStoppedCommand)
	{
		TheoreticalState.TheoreticalPlayerState theoreticalPlayerState =
				theoreticalState.getTheoreticalPlayerState(setStoppedCommand.getAudioPlayer());
		PlayerState initialPlayerState = theoreticalPlayerState.getCurrentPlayerState();
		theoreticalPlayerState.setCurrentPlayerState(PlayerState.STOP_OR_OFF_REQUESTED);

		if (verifyPlayerOrSchedule(setStoppedCommand))
		{
			PlayerState currentPlayerState = theoreticalPlayerState.getCurrentPlayerState();
			// Same guard as setPaused, so a play or load arriving meanwhile leaves
			// STOP_OR_OFF_REQUESTED recorded but sends no stop.
			if (!TheoreticalState.playOrLoadWasRequestedDuringConversation(currentPlayerState, initialPlayerState))
			{
				// send message
				MessageEnvelope[] newMessage = messageFactory.createStopMessage(
						setStoppedCommand.getAudioPlayer());

				for (int i = 0; i < newMessage.length; i++)
					newMessage[i].setOriginator(setStoppedCommand);

				communicator.sendMessage(newMessage);
			}

			return true;
		}
		else
		{
			// Command was scheduled because not enough info was explicitly given
			return false;
		}
	}

	boolean getVolume(GetVolumeCommand getVolumeCommand)
	{
		if (verifyPlayerOrSchedule(getVolumeCommand))
		{
			MessageEnvelope[] newMessage = messageFactory.createFindVolumeMessage(
					getVolumeCommand.getAudioPlayer());

			for (int i = 0; i < newMessage.length; i++)
				newMessage[i].setOriginator(getVolumeCommand);

			communicator.sendMessage(newMessage);
			return true;
		}
		else
		{
			return false;
		}
	}

	boolean setVolume(SetVolumeCommand setVolumeCommand)
	{
		int correctedVolume;

		// Example with bounds 0 and 100: a request of 120 becomes 100, one of -5 becomes 0, and 40
		// stays 40.
		if (setVolumeCommand.getVolume() < volumeMin)
			correctedVolume = volumeMin;
		else if (setVolumeCommand.getVolume() > volumeMax)
			correctedVolume = volumeMax;
		else
			correctedVolume = setVolumeCommand.getVolume();

		// check if it actually needs to be changed first!
		// if the new volume is the same as the last known volume, cancel this command
		TheoreticalState.TheoreticalPlayerState theoreticalPlayerState =
				theoreticalState.getTheoreticalPlayerState(setVolumeCommand.getAudioPlayer());
		// The null test is needed before unboxing the stored volume. On a match the method returns
		// true without verifying the player or sending anything.
		if (theoreticalPlayerState.getCurrentVolume() != null
				&& correctedVolume == theoreticalPlayerState.getCurrentVolume())
			return true;

		if (verifyPlayerOrSchedule(setVolumeCommand))
		{
			// update theoretical state
			theoreticalPlayerState.setCurrentVolume(correctedVolume);

			// send message
			MessageEnvelope[] newMessage = messageFactory.createSetVolumeMessage(setVolumeCommand.getAudioPlayer(),
					correctedVolume);

			for (int i = 0; i < newMessage.length; i++)
				newMessage[i].setOriginator(setVolumeCommand);

			communicator.sendMessage(newMessage);
			return true;
		}
		else
		{
			// Command was scheduled because not enough info was explicitly given
			return false;
		}
	}

	boolean setMuted(SetMutedCommand setMutedCommand)
	{
		if (verifyPlayerOrSchedule(setMutedCommand))
		{
			// update theoretical state
			theoreticalState.getTheoreticalPlayerState(setMutedCommand.getAudioPlayer())
					.setMuted(setMutedCommand.isMuted());

			MessageEnvelope[] newMessage = messageFactory.createMuteMessage(setMutedCommand.getAudioPlayer(),
					setMutedCommand.isMuted());

			for (int i = 0; i < newMessage.length; i++)
				newMessage[i].setOriginator(setMutedCommand);

			communicator.sendMessage(newMessage);
			return true;
		}
		else
		{
			// Command was scheduled because not enough info was explicitly given
			return false;
		}
	}

	boolean setShuffleAndRepeat(SetShuffleAndRepeatCommand setShuffleAndRepeatCommand)
	{
		if (verifyPlayerOrSchedule(setShuffleAndRepeatCommand))
		{
			MessageEnvelope[] newMessage = messageFactory.createSetShuffleAndRepeatMessage(
					setShuffleAndRepeatCommand.getAudioPlayer(), setShuffleAndRepeatCommand.isShuffle(),
					setShuffleAndRepeatCommand.isRepeat());

			for (int i = 0; i < newMessage.length; i++)
				newMessage[i].setOriginator(setShuffleAndRepeatCommand);

			communicator.sendMessage(newMessage);
			return true;
		}
		else
		{
			// Command was scheduled because not enough info was explicitly given
			return false;
		}
	}

	// Clear the player's play queue
	boolean clearPlayerQueue(ClearPlayerQueueCommand clearPlayerQueueCommand, boolean isPartOfPlayCommand)
	{
		// When the clear belongs to a play command, PLAY_REQUESTED is recorded before verification
		// and stays even if a lookup is scheduled.
		if (isPartOfPlayCommand)
			theoreticalState.getTheoreticalPlayerState(clearPlayerQueueCommand.getAudioPlayer())
					.setCurrentPlayerState(PlayerState.PLAY_REQUESTED);

		if (verifyPlayerOrSchedule(clearPlayerQueueCommand))
		{
			MessageEnvelope[] newMessage = messageFactory.createClearPlayerQueueMessage(
					clearPlayerQueueCommand.getAudioPlayer());

			for (int i = 0; i < newMessage.length; i++)
				newMessage[i].setOriginator(clearPlayerQueueCommand);

			communicator.sendMessage(newMessage);
			return true;
		}
		else
		{
			// Command was scheduled because not enough info was explicitly given
			return false;
		}
	}

	boolean addToQueue(AddToQueueCommand addToQueueCommand)
	{
		// Source and collection are verified, but the message itself carries only the player and
		// the collection.
		if (verifyPlayerAndSourceAndCollectionOrSchedule(addToQueueCommand))
		{
			MessageEnvelope[] newMessage = messageFactory.createAddToQueueMessage(addToQueueCommand.getAudioPlayer(),
					addToQueueCommand.getAudioCollection());

			for (int i = 0; i < newMessage.length; i++)
				newMessage[i].setOriginator(addToQueueCommand);

			communicator.sendMessage(newMessage);
			return true;
		}
		else
		{
			// Command was scheduled because not enough info was explicitly given
			return false;
		}
	}

	boolean setCurrentStream(StreamAudioCommand streamAudioCommand)
	{
		// Uses the root-collection track check, so an unknown stream track is looked up in the
		// source's root collection.
		if (verifyPlayerAndSourceAndTrackOrSchedule(streamAudioCommand))
		{
			MessageEnvelope[] newMessage = messageFactory.createSetCurrentStreamMessage(
					streamAudioCommand.getAudioPlayer(), streamAudioCommand.getAudioTrack());

			for (int i = 0; i < newMessage.length; i++)
				newMessage[i].setOriginator(streamAudioCommand);

			communicator.sendMessage(newMessage);
			return true;
		}
		else
		{
			return false;
		}
	}

	boolean setOff(SetOffCommand setOffCommand)
	{
		// update theoretical state
		theoreticalState.getTheoreticalPlayerState(setOffCommand.getAudioPlayer())
				.setCurrentPlayerState(PlayerState.STOP_OR_OFF_REQUESTED);

		if (verifyPlayerOrSchedule(setOffCommand))
		{
			// send message
			MessageEnvelope[] newMessage = messageFactory.createOffMessage(
					setOffCommand.getAudioPlayer());

			for (int i = 0; i < newMessage.length; i++)
				newMessage[i].setOriginator(setOffCommand);

			communicator.sendMessage(newMessage);
			return true;
		}
		else
		{
			return false;
		}
	}

//********************* Groups ***********************

	boolean group(GroupCommand groupCommand)
	{
		// update theoretical state
		theoreticalState.getTheoreticalPlayerState(groupCommand.getAudioPlayer())
				.setCurrentGroup(groupCommand.getExistingGroup());

		if (verifyPlayerOrSchedule(groupCommand))
		{
			// create message
			MessageEnvelope[] newMessage = messageFactory.createGroupMessage(groupCommand.getExistingGroup(),
					groupCommand.getAudioPlayer());

			for (int i = 0; i < newMessage.length; i++)
				newMessage[i].setOriginator(groupCommand);

			communicator.sendMessage(newMessage);
			return true;
		}
		else
		{
			// Command was scheduled because not enough info was explicitly given
			return false;
		}
	}

	boolean ungroup(UngroupCommand ungroupCommand)
	{
		// update theoretical state
		theoreticalState.getTheoreticalPlayerState(ungroupCommand.getAudioPlayer())
				.setCurrentGroup(null);

		if (verifyPlayerOrSchedule(ungroupCommand))
		{
			// create message
			MessageEnvelope[] newMessage = messageFactory.createUngroupMessage(ungroupCommand.getExistingGroup(),
					ungroupCommand.getAudioPlayer());

			for (int i = 0; i < newMessage.length; i++)
				newMessage[i].setOriginator(ungroupCommand);

			communicator.sendMessage(newMessage);
			return true;
		}
		else
		{
			// Command was scheduled because not enough info was explicitly given
			return false;
		}
	}
}
