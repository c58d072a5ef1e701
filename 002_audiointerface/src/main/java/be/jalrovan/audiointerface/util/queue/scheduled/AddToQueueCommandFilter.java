/*
 * Decides whether an AddToQueueCommand should be cancelled by scanning the whole job queue for a
 * SetAndPlayQueueCommand or SetAndPlayStreamCommand aimed at the same audio player. Only
 * AddToQueueCommand references are checked; any other job type gets false. The scan rewinds the
 * shared iterator, walks forward, logs the first match and returns true at once.
 */
package be.jalrovan.audiointerface.util.queue.scheduled;

import be.jalrovan.audiointerface.command.AddToQueueCommand;
import be.jalrovan.audiointerface.command.ExecutableCommand;
import be.jalrovan.audiointerface.command.SetAndPlayQueueCommand;
import be.jalrovan.audiointerface.command.SetAndPlayStreamCommand;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.javahelperclasses.queue.scheduled.Job;
import be.jalrovan.javahelperclasses.queue.scheduled.JobQueueFilter;
import be.jalrovan.javahelperclasses.util.ListIteratorUtil;

import java.util.ListIterator;

public class AddToQueueCommandFilter extends JobQueueFilter {

    @Override
    public boolean isObsolete(Job reference, ListIterator queueIterator) {
        // An empty queue or another job type returns false without moving the iterator.
        if (!ListIteratorUtil.isEmpty(queueIterator) && reference instanceof AddToQueueCommand) {
            // Rewinding makes the scan cover the whole queue, whatever position the caller left
            // the iterator at.
            ListIteratorUtil.rewind(queueIterator);

            while (queueIterator.hasNext()) {
                ExecutableCommand currentCommand = (ExecutableCommand) queueIterator.next();
                // Skips the reference and its parent's parent, so a command is not cancelled by
                // the command it descends from. A reference without a parent only skips itself.
                if (currentCommand == reference ||
                        (((ExecutableCommand) reference).getParent() != null &&
                        currentCommand == ((ExecutableCommand) ((ExecutableCommand) reference).getParent()).getParent()))
                    continue;

                // The player is read again on every pass; the comparison calls equals on the
                // queued command's player, with the reference's player as the argument.
                AudioPlayer referencePlayer = ((AddToQueueCommand) reference).getAudioPlayer();
                // Example: with SetAndPlayQueueCommand(player A) queued, an AddToQueueCommand for
                // A returns true, while one for player B keeps scanning.
                if (
                    (currentCommand instanceof SetAndPlayQueueCommand && ((SetAndPlayQueueCommand) currentCommand).getAudioPlayer().equals(referencePlayer)) ||
                    (currentCommand instanceof SetAndPlayStreamCommand && ((SetAndPlayStreamCommand) currentCommand).getAudioPlayer().equals(referencePlayer))
                ) {
                    Logger.info("Compared to " + currentCommand + ", " + reference + " will be cancelled");
                    // The iterator is left just past the matching command.
                    return true;
                }
            }
        }

        return false;
    }

}
