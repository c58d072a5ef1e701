package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioPlayersEvent;
import be.jalrovan.audiointerface.util.Logger;

/**
 * The find players is an asynchronous audio command with a list of all available audio players.
 * When the command has a parent, the requested audio player is looked up in the result and passed to the parent;
 * if it isn't found, the command is cancelled.
 */
public class FindAudioPlayersCommand extends FindCommand {

    public FindAudioPlayersCommand() {
    }

    /**
     * The parent must also be an ExecutableCommand, and this command becomes its pending child.
     */
    FindAudioPlayersCommand(AudioPlayerDependentCommand command) {
        super(command);
    }

    @Override
    protected boolean execute() {
        if (hasParent()) {
            registerListener(new CommandResultListener(AudioPlayersEvent.class) {
                @Override
                void resultReceived(AudioEvent audioEvent) {
                    for (int i = 0; i < ((AudioPlayersEvent) audioEvent).getAudioPlayers().length; i++) {
                        AudioPlayer player = ((AudioPlayersEvent) audioEvent).getAudioPlayers()[i];
                        // Matched with equals against the parent's player. The parent's player is
                        // then replaced by the instance the system reported.
                        if (player.equals(((AudioPlayerDependentCommand) getParent()).getAudioPlayer())) {
                            Logger.debug("Requested audio player found");
                            ((AudioPlayerDependentCommand) getParent()).setAudioPlayer(player);
                            resumeParent();
                            return;
                        }
                    }
                    Logger.debug("Requested audio player '" + ((AudioPlayerDependentCommand) getParent()).getAudioPlayer().getName() + "' not found");
                    // A player that isn't found cancels this command and, through it, the parent.
                    cancel();
                }
            });
        }
        return audioSystemFinder.findAudioPlayers(this);
    }

}
