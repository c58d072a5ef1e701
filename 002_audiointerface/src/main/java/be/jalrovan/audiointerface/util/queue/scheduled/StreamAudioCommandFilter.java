/*
 * Decides whether a StreamAudioCommand should be cancelled because a SetAndPlayQueueCommand or
 * SetAndPlayStreamCommand for the same audio player is queued. The scan rewinds the shared
 * iterator and walks the whole queue. It skips the reference and its direct parent, logs the first
 * match and returns true. Other job types, or an empty queue, return false.
 */
package be.jalrovan.audiointerface.util.queue.scheduled;

import be.jalrovan.audiointerface.command.ExecutableCommand;
import be.jalrovan.audiointerface.command.SetAndPlayQueueCommand;
import be.jalrovan.audiointerface.command.SetAndPlayStreamCommand;
import be.jalrovan.audiointerface.command.StreamAudioCommand;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.javahelperclasses.queue.scheduled.Job;
import be.jalrovan.javahelperclasses.queue.scheduled.JobQueueFilter;
import be.jalrovan.javahelperclasses.util.ListIteratorUtil;

import java.util.ListIterator;

public class StreamAudioCommandFilter extends JobQueueFilter {

    @Override
    public boolean isObsolete(Job reference, ListIterator queueIterator) {
        if (!ListIteratorUtil.isEmpty(queueIterator) && reference instanceof StreamAudioCommand) {
            ListIteratorUtil.rewind(queueIterator);

            while (queueIterator.hasNext()) {
                ExecutableCommand currentCommand = (ExecutableCommand) queueIterator.next();
                // Only the immediate parent is skipped, one getParent() level, compared with two
                // levels in AddToQueueCommandFilter and three in ClearPlayerQueueCommandFilter. A
                // null parent never equals a queued command.
                if (currentCommand == reference || currentCommand == ((ExecutableCommand) reference).getParent())
                    continue;

                AudioPlayer referencePlayer = ((StreamAudioCommand) reference).getAudioPlayer();
                // Example: a StreamAudioCommand for player A whose parent is
                // SetAndPlayStreamCommand(A) is not cancelled by that parent, but a second
                // SetAndPlayQueueCommand(A) in the queue cancels it.
                if (
                    (currentCommand instanceof SetAndPlayQueueCommand && ((SetAndPlayQueueCommand) currentCommand).getAudioPlayer().equals(referencePlayer)) ||
                    (currentCommand instanceof SetAndPlayStreamCommand && ((SetAndPlayStreamCommand) currentCommand).getAudioPlayer().equals(referencePlayer))
                ) {
                    Logger.info("Compared to " + currentCommand + ", " + reference + " will be cancelled");
                    return true;
                }
            }
        }

        return false;
    }

}
