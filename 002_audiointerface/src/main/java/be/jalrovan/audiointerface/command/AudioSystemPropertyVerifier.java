/*
 * Checks in a fixed order whether the properties a command depends on are known to the
 * Interpreter, each check running the narrower ones first. At the first unknown property it
 * schedules a matching Find command on the CommandProcessor, passing the original command into it,
 * and returns false. True means every checked property is valid and the caller may send its
 * message.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.Interpreter;
import be.jalrovan.audiointerface.domain.AudioCollection;

abstract class AudioSystemPropertyVerifier
{
	private final Interpreter interpreter;
	private final CommandProcessor commandProcessor;

	AudioSystemPropertyVerifier(Interpreter interpreter, CommandProcessor commandProcessor)
	{
		this.interpreter = interpreter;
		this.commandProcessor = commandProcessor;
	}

//********************* Verification ***********************

	boolean verifyPlayerOrSchedule(AudioPlayerDependentCommand command)
	{
		// This is the base of every chain below, so a player lookup always comes before any
		// source, collection or track lookup.
		if (!interpreter.isValidAudioPlayer(command.getAudioPlayer()))
		{
			commandProcessor.schedule(new FindAudioPlayersCommand(command));
			return false;
		}
		return true;
	}

	boolean verifyPlayerAndSourceOrSchedule(AudioPlayerAndSourceDependentCommand command)
	{
		if (!verifyPlayerOrSchedule(command))
			return false;

		if (!interpreter.isValidAudioSource(command.getAudioSource()))
		{
			// Only reached with a valid player, so the source lookup can rely on that player.
			commandProcessor.schedule(new FindAudioSourcesCommand(command));
			return false;
		}
		return true;
	}

	boolean verifyPlayerAndSourceAndCollectionOrSchedule(AudioPlayerAndSourceAndCollectionDependentCommand command)
	{
		if (!verifyPlayerAndSourceOrSchedule(command))
			return false;

		if (!interpreter.isValidAudioCollection(command.getAudioCollection()))
		{
			// The collection lookup receives the already validated player and source.
			commandProcessor.schedule(new FindAudioCollectionsCommand(command.getAudioPlayer(),
					command.getAudioSource(), command));
			return false;
		}
		return true;
	}

	boolean verifyPlayerAndSourceAndCollectionAndTrackOrSchedule(
			AudioPlayerAndSourceAndCollectionAndTrackDependentCommand command)
	{
		if (!verifyPlayerAndSourceAndCollectionOrSchedule(command))
			return false;

		if (!interpreter.isValidAudioTrack(command.getAudioTrack()))
		{
			// Look up the track in the command's collection
			commandProcessor.schedule(new FindAudioTracksCommand(command.getAudioPlayer(),
					command.getAudioSource(), command.getAudioCollection(), command));
			return false;
		}
		return true;
	}

	boolean verifyPlayerAndSourceAndTrackOrSchedule(AudioPlayerAndSourceAndTrackDependentCommand command)
	{
		if (!verifyPlayerAndSourceOrSchedule(command))
			return false;

		if (!interpreter.isValidAudioTrack(command.getAudioTrack()))
		{
			// Look up the track in the root collection
			commandProcessor.schedule(new FindAudioTracksCommand(command.getAudioPlayer(),
					command.getAudioSource(), AudioCollection.ROOT_COLLECTION, command));
			return false;
		}
		return true;
	}
}
