/*
 * Cancels queued PlayCommands so that stale plays for an audio player are dropped. softClean walks
 * the queue from newest to oldest and keeps only the newest uncancelled PlayCommand for each audio
 * player, checking each command's parent chain as well. hardClean cancels every PlayCommand in the
 * queue and in any parent chain. clean cancels the queued plays for the player of a newly
 * scheduled PlayCommand. Commands are cancelled in place and none are removed.
 */
package be.jalrovan.audiointerface.util.queue.scheduled;

import be.jalrovan.audiointerface.command.ExecutableCommand;
import be.jalrovan.audiointerface.command.PlayCommand;

import java.util.HashSet;
import java.util.ListIterator;
import java.util.Set;

public class PlayCommandFilter extends JobQueueFilter {

    @Override
    public void softClean(ListIterator iterator) {
        if (isEmpty(iterator)) return;
        // Walking backwards from the end records each player at its newest play, so for [P(a),
        // P(b), P(a)] the first P(a) is cancelled and the other two stay.
        fastForward(iterator);

        Set audioPlayerWithStoppingCommands = new HashSet();
        while (iterator.hasPrevious()) {
            ExecutableCommand currentCommand = (ExecutableCommand) iterator.previous();
            cancelCandidate(currentCommand, audioPlayerWithStoppingCommands);

            ExecutableCommand parent = currentCommand;
            // If an ancestor is a PlayCommand for a player already seen, both the ancestor and the
            // queued command are cancelled, whatever the command's type. Uncancelled ancestors for
            // new players are recorded in the same way as queued plays.
            while (parent.hasParent()) {
                parent = (ExecutableCommand) parent.getParent();
                if (cancelCandidate(parent, audioPlayerWithStoppingCommands)) {
                    currentCommand.cancel();
                }
            }
        }
    }

    @Override
    public void hardClean(ListIterator iterator) {
        if (isEmpty(iterator)) return;
        fastForward(iterator);

        while (iterator.hasPrevious()) {
            ExecutableCommand currentCommand = (ExecutableCommand) iterator.previous();
            cancelCandidate(currentCommand);
            ExecutableCommand parent = currentCommand;
            while (parent.hasParent()) {
                parent = (ExecutableCommand) parent.getParent();
                cancelCandidate(parent);
            }
        }
    }

    @Override
    public void clean(Job newCommand, ListIterator iterator) {
        if (isEmpty(iterator))return;

        // Only a new PlayCommand triggers cleaning; its player, compared with equals, decides
        // which queued plays are cancelled, wherever they sit in the queue.
        if (newCommand instanceof PlayCommand) {
            rewind(iterator);
            while (iterator.hasNext()) {
                ExecutableCommand currentCommand = (ExecutableCommand) iterator.next();
                if (currentCommand instanceof PlayCommand &&
                        ((PlayCommand) currentCommand).getAudioPlayer().equals(((PlayCommand) newCommand).getAudioPlayer())) {
                    currentCommand.cancel();
                }
            }
        }
    }

    /**
     * Returns true only when it cancels. An already cancelled play for an unseen player is not
     * recorded, so it does not cause older plays for that player to be cancelled.
     */
    private  boolean cancelCandidate(ExecutableCommand currentCommand, Set audioPlayerWithStoppingCommands) {
        if (currentCommand instanceof PlayCommand) {
            if (audioPlayerWithStoppingCommands.contains(
                    ((PlayCommand) currentCommand).getAudioPlayer())) {
                currentCommand.cancel();
                return true;
            } else if (!currentCommand.isCancelled()){
                audioPlayerWithStoppingCommands.add(((PlayCommand) currentCommand).getAudioPlayer());
            }
        }
        return false;
    }

    private boolean cancelCandidate(ExecutableCommand currentCommand) {
        if (currentCommand instanceof PlayCommand) {
            currentCommand.cancel();
            return true;
        }
        return false;
    }
}
