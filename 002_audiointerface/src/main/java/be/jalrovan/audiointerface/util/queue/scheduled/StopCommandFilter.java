/*
 * Cancels queued commands that a SetAudioInterruptedCommand makes pointless for the same audio
 * player. softClean walks from newest to oldest and cancels every PlayCommand queued before an
 * uncancelled SetAudioInterruptedCommand for its player. When such a command is scheduled, clean
 * cancels all queued plays and interrupts for that player. hardClean is not supported.
 */
package be.jalrovan.audiointerface.util.queue.scheduled;

import be.jalrovan.audiointerface.command.ExecutableCommand;
import be.jalrovan.audiointerface.command.PlayCommand;
import be.jalrovan.audiointerface.command.SetAudioInterruptedCommand;

import java.util.HashSet;
import java.util.ListIterator;
import java.util.Set;

public class StopCommandFilter extends JobQueueFilter {
    @Override
    public void softClean(ListIterator iterator) {
        if (isEmpty(iterator)) return;
        fastForward(iterator);

        Set audioPlayerWithStoppingCommands= new HashSet();
        while (iterator.hasPrevious()){
            ExecutableCommand currentCommand= (ExecutableCommand) iterator.previous();
            // For [P(a), I(a), P(a)] the last play comes after the interrupt and stays, the
            // interrupt records a, and the first play is cancelled.
            if (currentCommand instanceof PlayCommand){
                if (audioPlayerWithStoppingCommands.contains(
                        ((PlayCommand) currentCommand).getAudioPlayer())){
                    currentCommand.cancel();
                }
            } else if (currentCommand instanceof SetAudioInterruptedCommand &&
                    !audioPlayerWithStoppingCommands.contains(((SetAudioInterruptedCommand)currentCommand).getAudioPlayer()) &&
                    !currentCommand.isCancelled()){
                // Older interrupts for a player already recorded are neither cancelled nor
                // recorded again, and a cancelled interrupt records nothing.
                audioPlayerWithStoppingCommands.add(((SetAudioInterruptedCommand) currentCommand).getAudioPlayer());
            }
        }
    }

    @Override
    public void hardClean(ListIterator iterator) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clean(Job newCommand, ListIterator iterator) {
        if (isEmpty(iterator)) return;

        // Matches by equals on the audio player across the whole queue, so every earlier play and
        // interrupt for that player is cancelled before the new one is added.
        if (newCommand instanceof SetAudioInterruptedCommand){
            rewind(iterator);
            while (iterator.hasNext()){
                ExecutableCommand currentCommand= (ExecutableCommand) iterator.next();
                if ((currentCommand instanceof PlayCommand &&
                        ((PlayCommand) currentCommand).getAudioPlayer().equals(((SetAudioInterruptedCommand) newCommand).getAudioPlayer())) ||
                        (currentCommand instanceof SetAudioInterruptedCommand &&
                                ((SetAudioInterruptedCommand) currentCommand).getAudioPlayer().equals(((SetAudioInterruptedCommand)newCommand).getAudioPlayer()))
                        ){
                    currentCommand.cancel();
                }
            }
        }
    }

}
