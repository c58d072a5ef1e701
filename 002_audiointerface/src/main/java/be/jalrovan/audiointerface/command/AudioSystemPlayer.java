/*
 * Turns play commands into outgoing player messages while keeping the shared TheoreticalState
 * model of each player in step. Each method first writes an optimistic state such as LOADING, then
 * asks the inherited verifiers whether player, source, collection and track are known. If one is
 * not, a lookup command wrapping this command is scheduled and the method returns false. Otherwise
 * playTrack and playCollection compare the state captured at entry with the state now and skip
 * sending when the check reports a stop or cancel. In every other case they record PLAY_REQUESTED,
 * build envelopes with MessageFactory, tag each with its originating command and pass them to the
 * Communicator.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.Interpreter;
import be.jalrovan.audiointerface.MessageFactory;
import be.jalrovan.audiointerface.communicator.Communicator;
import be.jalrovan.audiointerface.communicator.io.MessageEnvelope;
import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.PlayerState;
import be.jalrovan.audiointerface.domain.TheoreticalState;
import be.jalrovan.audiointerface.domain.activator.FavoriteActivationDetails;
import be.jalrovan.audiointerface.util.Logger;

/**
 * Shares one TheoreticalState with whatever else holds it, so the state writes made here are seen
 * by later commands for the same player.
 */
class AudioSystemPlayer extends AudioSystemPropertyVerifier
{
	private Communicator communicator;
	private MessageFactory messageFactory;
	private TheoreticalState theoreticalState;

	AudioSystemPlayer(Interpreter interpreter, CommandProcessor commandProcessor,
	                  Communicator communicator, MessageFactory messageFactory, TheoreticalState theoreticalState)
	{
		super(interpreter, commandProcessor);
		this.communicator = communicator;
		this.messageFactory = messageFactory;
		this.theoreticalState = theoreticalState;
	}

	boolean playTrack(PlayAudioTrackCommand playAudioTrackCommand)
	{
		TheoreticalState.TheoreticalPlayerState theoreticalPlayerState =
				theoreticalState.getTheoreticalPlayerState(playAudioTrackCommand.getAudioPlayer());
		// Captured before the LOADING write below, so that the check after verification compares
		// against the state the player had when this call began.
		PlayerState initialPlayerState = theoreticalPlayerState.getCurrentPlayerState();
		// The track is left null while loading; it is set only once verification passes. If
		// verification schedules a lookup, the player stays in LOADING with this source and
		// collection.
		theoreticalPlayerState.setCurrentState(playAudioTrackCommand.getAudioSource(),
				playAudioTrackCommand.getAudioCollection(), null, PlayerState.LOADING);

		if (verifyPlayerAndSourceAndCollectionAndTrackOrSchedule(playAudioTrackCommand))
		{
			PlayerState currentPlayerState = theoreticalPlayerState.getCurrentPlayerState();
			// A true result here means nothing is sent. The theoretical state is left as the other
			// request set it, and the method still returns true.
			if (!TheoreticalState.stopOrCancelWasRequestedDuringConversation(currentPlayerState, initialPlayerState))
			{
				// update theoretical state
				theoreticalPlayerState.setCurrentState(playAudioTrackCommand.getAudioSource(),
						playAudioTrackCommand.getAudioCollection(), playAudioTrackCommand.getAudioTrack(),
						PlayerState.PLAY_REQUESTED);
				// The favorite index comes from the outermost PlayAudioTrackCommand ancestor, not
				// necessarily from this command.
				theoreticalPlayerState.setCurrentFavoriteIndex(getFavoriteIndex(playAudioTrackCommand));

				// send message
				MessageEnvelope[] newMessage;
				// A null collection and the root collection take the same path, so both are played
				// without naming a parent collection.
				if (playAudioTrackCommand.getAudioCollection() != null
						&& !playAudioTrackCommand.getAudioCollection().equals(AudioCollection.ROOT_COLLECTION))
				{
					// Play the track within its parent collection
					newMessage = messageFactory.createPlayTrackMessage(playAudioTrackCommand.getAudioPlayer(),
							playAudioTrackCommand.getAudioSource(), playAudioTrackCommand.getAudioCollection(),
							playAudioTrackCommand.getAudioTrack());

					// Every envelope of a multi-message request gets the same originator, so each
					// carries a reference back to this command.
					for (int i = 0; i < newMessage.length; i++)
						newMessage[i].setOriginator(playAudioTrackCommand);

					communicator.sendMessage(newMessage);
				}
				else
				{
					// No specific collection given, play the track without a parent collection
					newMessage = messageFactory.createPlayTrackMessage(playAudioTrackCommand.getAudioPlayer(),
							playAudioTrackCommand.getAudioSource(), playAudioTrackCommand.getAudioTrack());

					for (int i = 0; i < newMessage.length; i++)
						newMessage[i].setOriginator(playAudioTrackCommand);

					communicator.sendMessage(newMessage);
				}
			}
			else
			{
				Logger.debug("Canceling playTrack request because playerState has changed from " +
						initialPlayerState.name() + " to " + currentPlayerState.name());
			}
			// True covers both a sent request and one suppressed by the state check; only
			// scheduling returns false.
			return true;
		}
		else
		{
			// Command was scheduled because not enough info was explicitly given
			return false;
		}
	}

	boolean playCollection(PlayAudioCollectionCommand playAudioCollectionCommand)
	{
		TheoreticalState.TheoreticalPlayerState theoreticalPlayerState =
				theoreticalState.getTheoreticalPlayerState(playAudioCollectionCommand.getAudioPlayer());
		PlayerState initialPlayerState = theoreticalPlayerState.getCurrentPlayerState();
		theoreticalPlayerState.setCurrentState(playAudioCollectionCommand.getAudioSource(),
				playAudioCollectionCommand.getAudioCollection(), null, PlayerState.LOADING);

		// Unlike playTrack, only player, source and collection are verified, since no track is
		// involved.
		if (verifyPlayerAndSourceAndCollectionOrSchedule(playAudioCollectionCommand))
		{
			PlayerState currentPlayerState = theoreticalPlayerState.getCurrentPlayerState();
			if (!TheoreticalState.stopOrCancelWasRequestedDuringConversation(currentPlayerState, initialPlayerState))
			{
				// update theoretical state
				theoreticalState.updateTheoreticalPlayerState(playAudioCollectionCommand.getAudioPlayer(),
						playAudioCollectionCommand.getAudioSource(), playAudioCollectionCommand.getAudioCollection(),
						null, getFavoriteIndex(playAudioCollectionCommand), PlayerState.PLAY_REQUESTED);

				// send message
				MessageEnvelope[] newMessage = messageFactory.createPlayCollectionMessage(
						playAudioCollectionCommand.getAudioPlayer(), playAudioCollectionCommand.getAudioSource(),
						playAudioCollectionCommand.getAudioCollection());

				for (int i = 0; i < newMessage.length; i++)
					newMessage[i].setOriginator(playAudioCollectionCommand);

				communicator.sendMessage(newMessage);
			}
			else
			{
				Logger.debug("Canceling playTrack request because playerState has changed from " +
						initialPlayerState.name() + " to " + currentPlayerState.name());
			}
			return true;
		}
		else
		{
			// Command was scheduled because not enough info was explicitly given
			return false;
		}
	}

	boolean playFavoriteOnCurrentSource(PlayFavoriteOnCurrentSourceCommand playFavoriteOnCurrentSourceCommand)
	{
		TheoreticalState.TheoreticalPlayerState theoreticalPlayerState =
				theoreticalState.getTheoreticalPlayerState(playFavoriteOnCurrentSourceCommand.getAudioPlayer());
		// The last recorded source change serves as the player's current source; the favorite is
		// activated through that source rather than through a message built here.
		AudioSource currentSource = theoreticalPlayerState.getLastSourceChange();

		// The favorite index is stored before any check, so it is recorded even when there is no
		// current source or the player lookup is scheduled.
		theoreticalPlayerState.setCurrentFavoriteIndex(playFavoriteOnCurrentSourceCommand.getFavoriteIndex());

		if (currentSource != null)
		{
			if (verifyPlayerOrSchedule(playFavoriteOnCurrentSourceCommand))
			{
				currentSource.activate(playFavoriteOnCurrentSourceCommand.getAudioPlayerInterface(),
						new FavoriteActivationDetails(playFavoriteOnCurrentSourceCommand.getAudioPlayer(),
								playFavoriteOnCurrentSourceCommand.getFavoriteIndex()));

				return true;
			}
			else
			{
				// Command was scheduled because not enough info was explicitly given
				return false;
			}
		}
		else
		{
			// With no known source nothing is activated and nothing is scheduled, yet the command
			// counts as handled.
			return true;
		}
	}

	boolean playPrevious(PlayPreviousCommand playPreviousCommand)
	{
		// Unlike playTrack, there is no entry state capture or stop/cancel check here. LOADING and
		// a null track are written even if verification then schedules a lookup.
		theoreticalState.getTheoreticalPlayerState(playPreviousCommand.getAudioPlayer())
				.setCurrentPlayerState(PlayerState.LOADING);
		theoreticalState.getTheoreticalPlayerState(playPreviousCommand.getAudioPlayer()).setCurrentTrack(null);

		if (verifyPlayerOrSchedule(playPreviousCommand))
		{
			// send message
			MessageEnvelope[] newMessage = messageFactory.createPreviousMessage(
					playPreviousCommand.getAudioPlayer());

			for (int i = 0; i < newMessage.length; i++)
				newMessage[i].setOriginator(playPreviousCommand);

			communicator.sendMessage(newMessage);
			return true;
		}
		else
		{
			// Command was scheduled because not enough info was explicitly given
			return false;
		}
	}

	boolean playNextCommand(PlayNextCommand playNextCommand)
	{
		theoreticalState.getTheoreticalPlayerState(playNextCommand.getAudioPlayer())
				.setCurrentPlayerState(PlayerState.LOADING);
		theoreticalState.getTheoreticalPlayerState(playNextCommand.getAudioPlayer()).setCurrentTrack(null);

		if (verifyPlayerOrSchedule(playNextCommand))
		{
			// send message
			MessageEnvelope[] newMessage = messageFactory.createNextMessage(
					playNextCommand.getAudioPlayer());

			for (int i = 0; i < newMessage.length; i++)
				newMessage[i].setOriginator(playNextCommand);

			communicator.sendMessage(newMessage);
			return true;
		}
		else
		{
			// Command was scheduled because not enough info was explicitly given
			return false;
		}
	}

	private Byte getFavoriteIndex(PlayAudioTrackCommand playAudioTrackCommand)
	{
		// The recursion follows parents only while they are PlayAudioTrackCommands, and a matching
		// parent wins over this command's own index. Example: a child with index 3 whose
		// PlayAudioTrackCommand parent has index 5 and no parent yields 5.
		if (playAudioTrackCommand.hasParent() && playAudioTrackCommand.getParent() instanceof PlayAudioTrackCommand)
		{
			return getFavoriteIndex((PlayAudioTrackCommand) playAudioTrackCommand.getParent());
		}
		else if (playAudioTrackCommand.hasIndex())
		{
			// The byte cast keeps only the low 8 bits, so an index of 300 would become 44.
			return (byte) playAudioTrackCommand.getIndex();
		}
		else
		{
			// No index on the PlayAudioTrackCommand or any of its parents
			return (byte) 0;
		}
	}

	private Byte getFavoriteIndex(PlayAudioCollectionCommand playAudioCollectionCommand)
	{
		// Same rule as the track variant: while the parent is a PlayAudioCollectionCommand, that
		// parent's index is used instead of this command's.
		if (playAudioCollectionCommand.hasParent()
				&& playAudioCollectionCommand.getParent() instanceof PlayAudioCollectionCommand)
		{
			return getFavoriteIndex((PlayAudioCollectionCommand) playAudioCollectionCommand.getParent());
		}
		else if (playAudioCollectionCommand.hasIndex())
		{
			return (byte) playAudioCollectionCommand.getIndex();
		}
		else
		{
			// No index on the PlayAudioCollectionCommand or any of its parents
			return (byte) 0;
		}
	}

	TheoreticalState getTheoreticalState()
	{
		return theoreticalState;
	}
}
