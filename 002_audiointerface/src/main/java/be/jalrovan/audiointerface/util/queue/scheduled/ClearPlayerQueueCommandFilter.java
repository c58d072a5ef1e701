/*
 * Decides whether a ClearPlayerQueueCommand should be cancelled because a SetAndPlayQueueCommand
 * or SetAndPlayStreamCommand for the same audio player is queued. The scan rewinds the shared
 * iterator and walks the whole queue. It skips the reference itself and one ancestor, logs the
 * first match and returns true. Any other job type, or an empty queue, gives false.
 */
package be.jalrovan.audiointerface.util.queue.scheduled;

import be.jalrovan.audiointerface.command.ClearPlayerQueueCommand;
import be.jalrovan.audiointerface.command.ExecutableCommand;
import be.jalrovan.audiointerface.command.SetAndPlayQueueCommand;
import be.jalrovan.audiointerface.command.SetAndPlayStreamCommand;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.javahelperclasses.queue.scheduled.Job;
import be.jalrovan.javahelperclasses.queue.scheduled.JobQueueFilter;
import be.jalrovan.javahelperclasses.util.ListIteratorUtil;

import java.util.ListIterator;

public class ClearPlayerQueueCommandFilter extends JobQueueFilter {

    @Override
    public boolean isObsolete(Job reference, ListIterator queueIterator) {
        if (!ListIteratorUtil.isEmpty(queueIterator) && reference instanceof ClearPlayerQueueCommand) {
            ListIteratorUtil.rewind(queueIterator);
            // The reference and its ancestor three getParent() levels up are skipped, one level
            // deeper than in AddToQueueCommandFilter. Missing levels leave no ancestor to skip.
            ExecutableCommand parent = (ExecutableCommand) ((ExecutableCommand) reference).getParent();
            // Each level is looked up only if the level below it exists, so a short chain leaves
            // ancestor null instead of throwing.
            ExecutableCommand grandParent = parent == null ? null : (ExecutableCommand) parent.getParent();
            // The ancestor is computed once before the loop because it does not change while the
            // queue is scanned.
            ExecutableCommand ancestor = grandParent == null ? null : (ExecutableCommand) grandParent.getParent();

            while (queueIterator.hasNext()) {
                ExecutableCommand currentCommand = (ExecutableCommand) queueIterator.next();
                // A null ancestor skips only the reference itself.
                if (currentCommand == reference || (ancestor != null && currentCommand == ancestor))
                    continue;

                // The cast is guarded by the instanceof check at the top of the method.
                AudioPlayer referencePlayer = ((ClearPlayerQueueCommand) reference).getAudioPlayer();
                // Example: with SetAndPlayStreamCommand(player A) queued, a
                // ClearPlayerQueueCommand for A returns true, unless that stream command is the
                // reference's third-level ancestor.
                if (
                    (currentCommand instanceof SetAndPlayQueueCommand && ((SetAndPlayQueueCommand) currentCommand).getAudioPlayer().equals(referencePlayer)) ||
                    (currentCommand instanceof SetAndPlayStreamCommand && ((SetAndPlayStreamCommand) currentCommand).getAudioPlayer().equals(referencePlayer))
                ) {
                    Logger.info("Compared to " + currentCommand + ", " + reference + " will be cancelled");
                    // Returns on the first match; later queued commands are not examined.
                    return true;
                }
            }
        }

        return false;
    }

}
