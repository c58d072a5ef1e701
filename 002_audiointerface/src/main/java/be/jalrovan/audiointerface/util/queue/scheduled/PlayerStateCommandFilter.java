/*
 * Decides whether a PlayCommand should be cancelled because another PlayCommand or a
 * SetAudioInterruptedCommand for the same audio player is already queued. The scan rewinds the
 * shared iterator and walks the whole queue. Only the reference itself is skipped; no parent chain
 * is consulted. It logs and returns true on the first match, and otherwise returns false.
 */
package be.jalrovan.audiointerface.util.queue.scheduled;

import be.jalrovan.audiointerface.command.ExecutableCommand;
import be.jalrovan.audiointerface.command.PlayCommand;
import be.jalrovan.audiointerface.command.SetAudioInterruptedCommand;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.javahelperclasses.queue.scheduled.Job;
import be.jalrovan.javahelperclasses.queue.scheduled.JobQueueFilter;
import be.jalrovan.javahelperclasses.util.ListIteratorUtil;

import java.util.ListIterator;

public class PlayerStateCommandFilter extends JobQueueFilter {

    @Override
    public boolean isObsolete(Job reference, ListIterator queueIterator) {
        if (!ListIteratorUtil.isEmpty(queueIterator) && reference instanceof PlayCommand) {
            ListIteratorUtil.rewind(queueIterator);

            while (queueIterator.hasNext()) {
                ExecutableCommand currentCommand = (ExecutableCommand) queueIterator.next();
                // Unlike SetVolumeCommandFilter, queued commands count here whether or not they
                // are completed, cancelled or in error.
                if (currentCommand == reference)
                    continue;

                AudioPlayer referencePlayer = ((PlayCommand) reference).getAudioPlayer();
                // Example: queue [PlayCommand(A), PlayCommand(A) reference] gives true; a
                // PlayCommand(B) in its place would not match.
                if (
                    (currentCommand instanceof PlayCommand && ((PlayCommand) currentCommand).getAudioPlayer().equals(referencePlayer)) ||
                    (currentCommand instanceof SetAudioInterruptedCommand && ((SetAudioInterruptedCommand) currentCommand).getAudioPlayer().equals(referencePlayer)) 
                ) {
                    Logger.info("Compared to " + currentCommand + ", " + reference + " will be cancelled");
                    return true;
                }
            }
        }

        return false;
    }

}
