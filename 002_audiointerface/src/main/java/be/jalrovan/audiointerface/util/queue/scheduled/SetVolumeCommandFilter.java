/*
 * Decides whether a SetVolumeCommand or SetMutedCommand is redundant with a pending queued command
 * for the same audio player. When it is, the filter first merges a volume reference into the
 * queued volume command and then returns true. The shared iterator is rewound and scanned from the
 * start. Commands that are completed, cancelled or in error are ignored. The scan stops at the
 * first match.
 */
package be.jalrovan.audiointerface.util.queue.scheduled;

import be.jalrovan.audiointerface.command.ExecutableCommand;
import be.jalrovan.audiointerface.command.SetMutedCommand;
import be.jalrovan.audiointerface.command.SetVolumeCommand;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.javahelperclasses.queue.scheduled.Job;
import be.jalrovan.javahelperclasses.queue.scheduled.JobQueueFilter;
import be.jalrovan.javahelperclasses.util.ListIteratorUtil;

import java.util.ListIterator;

public class SetVolumeCommandFilter extends JobQueueFilter {

    @Override
    public boolean isObsolete(Job reference, ListIterator queueIterator) {
        // Any other reference type, or an empty queue, returns false with the iterator untouched.
        if (!ListIteratorUtil.isEmpty(queueIterator) && (reference instanceof SetVolumeCommand || reference instanceof SetMutedCommand)) {
            ListIteratorUtil.rewind(queueIterator);

            while (queueIterator.hasNext()) {
                ExecutableCommand currentCommand = (ExecutableCommand) queueIterator.next();
                // A queued command that already ran or will not run takes no merge.
                if (currentCommand == reference || currentCommand.isCompleted() || currentCommand.isCancelled() || currentCommand.isInError())
                    continue;

                AudioPlayer referencePlayer;
                // The reference is either a SetVolumeCommand or a SetMutedCommand here, so the
                // cast in the else branch holds.
                if (reference instanceof SetVolumeCommand)
                    referencePlayer = ((SetVolumeCommand) reference).getAudioPlayer();
                else
                    referencePlayer = ((SetMutedCommand) reference).getAudioPlayer();

                // A queued SetVolumeCommand absorbs any reference except an unmute
                // (SetMutedCommand with isMuted false), while a queued SetMutedCommand absorbs
                // every reference. Example: a reference SetMuted(false) for player A against a
                // queued SetVolume(A) keeps scanning, but against a queued SetMuted(true, A) it
                // returns true.
                if (
                    (currentCommand instanceof SetVolumeCommand && ((SetVolumeCommand) currentCommand).getAudioPlayer().equals(referencePlayer) && !(reference instanceof SetMutedCommand && !((SetMutedCommand) reference).isMuted())) ||
                    (currentCommand instanceof SetMutedCommand && ((SetMutedCommand) currentCommand).getAudioPlayer().equals(referencePlayer))
                ) {
                    Logger.info("Compared to " + currentCommand + ", " + reference + " will be cancelled");
                    // The merge runs before returning, so a volume reference's values live on in
                    // the queued command even though the reference itself is cancelled.
                    merge(reference, currentCommand);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Merges the reference SetVolumeCommand into the queued SetVolumeCommand
     *
     * @param reference executableCommand that is about to be added
     * @param queuedCommand executableCommand that has already been queued
     */
    private static void merge(Job reference, ExecutableCommand queuedCommand) {
        // Only volume-into-volume pairs merge; a mute reference, or a queued mute command, is
        // cancelled without passing on any values.
        if (reference instanceof SetVolumeCommand && queuedCommand instanceof SetVolumeCommand) {
            SetVolumeCommand referenceVolume = (SetVolumeCommand) reference;
            SetVolumeCommand queuedVolume = (SetVolumeCommand) queuedCommand;
            queuedVolume.merge(referenceVolume);
        }
    }

}
