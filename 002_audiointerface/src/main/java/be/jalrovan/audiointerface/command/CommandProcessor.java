/*
 * Queues audio commands and runs them one at a time on a background thread that starts once the
 * communicator reports ready. schedule() gives each command the helper for its kind (finder,
 * player or state controller) and a link back to this processor. A command with a parent is placed
 * just ahead of that parent, so it runs first. The executor thread takes each job in turn and
 * cancels any that the nested filters judge obsolete. It waits for pending child commands and for
 * the previous play command, and sleeps through suspend entries until their wake time.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.AudioInterface;
import be.jalrovan.audiointerface.Interpreter;
import be.jalrovan.audiointerface.MessageFactory;
import be.jalrovan.audiointerface.communicator.Communicator;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.TheoreticalState;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.audiointerface.util.queue.scheduled.AddToQueueCommandFilter;
import be.jalrovan.audiointerface.util.queue.scheduled.ClearPlayerQueueCommandFilter;
import be.jalrovan.audiointerface.util.queue.scheduled.PlayerStateCommandFilter;
import be.jalrovan.audiointerface.util.queue.scheduled.SetVolumeCommandFilter;
import be.jalrovan.audiointerface.util.queue.scheduled.StreamAudioCommandFilter;
import be.jalrovan.javahelperclasses.queue.scheduled.JobQueueFilter;
import be.jalrovan.javahelperclasses.queue.scheduled.NestedJobFilter;
import be.jalrovan.javahelperclasses.queue.scheduled.ScheduledQueue;

import java.util.Iterator;
import java.util.List;

/**
 * The command processor coordinates the audio application and the physical audio system.
 */
public class CommandProcessor implements Communicator.CommunicatorReadyListener {

    /**
     * Passed to every command's execute, and told the audio source of each cancelled play command.
     */
    private final AudioInterface audioInterface;

    /**
     * The three helpers share one interpreter, communicator and message factory; commands reach
     * them only through what schedule() injects.
     */
    private final AudioSystemFinder audioSystemFinder;
    private final AudioSystemPlayer audioSystemPlayer;
    private final AudioSystemStateController audioSystemStateController;

    // Communicator
    private final Communicator communicator;

    // Scheduled Queue + filters
    private final ScheduledQueue scheduledQueue;
    /**
     * Nests the five per-type filters; used to purge the queue after a suspend and to judge each
     * job just before it runs.
     */
    private final JobQueueFilter jobQueueFilter;

    /**
     * Read and written only by the executor thread; lets the next play command wait for this one
     * to finish.
     */
    private ExecutableCommand lastPlayCommand;

    /**
     * Volatile so that stop() called from another thread is seen by the executor loop.
     */
    private volatile boolean stopped;

    public CommandProcessor(AudioInterface audioInterface, Communicator communicator, MessageFactory messageFactory, Interpreter interpreter,
                            TheoreticalState theoreticalState, int minAudioLevel, int maxAudioLevel) {
        this.audioInterface = audioInterface;
        this.communicator = communicator;

        audioSystemFinder = new AudioSystemFinder(interpreter, this, communicator, messageFactory);
        audioSystemPlayer = new AudioSystemPlayer(interpreter, this, communicator, messageFactory, theoreticalState);
        audioSystemStateController = new AudioSystemStateController(interpreter, this, communicator, messageFactory, theoreticalState,
                minAudioLevel, maxAudioLevel);

        scheduledQueue = new ScheduledQueue();
        jobQueueFilter = new NestedJobFilter(new JobQueueFilter[]{
                new PlayerStateCommandFilter(),
                new StreamAudioCommandFilter(),
                new AddToQueueCommandFilter(),
                new ClearPlayerQueueCommandFilter(),
                new SetVolumeCommandFilter()});
        // Enable caching of collections and tracks
        if (communicator.isBrowseCachingEnabled()) {
            audioSystemFinder.enableCollectionAndTrackCache();
        }
        // If ready, start the command processor. Otherwise, wait until the communicator becomes ready
        if (communicator.isReady()) {
            start();
        } else {
            Logger.info("Audio communicator is not ready yet. The command processor not start running");
            // The processor registers itself; communicatorReadyChanged() starts the executor on
            // the first ready notification.
            communicator.addCommunicatorReadyListeners(this);
        }
    }

    public void schedule(ExecutableCommand command) {
        // The else-if chain injects one helper, chosen by the first matching type; a command of
        // none of these kinds gets no helper.
        if (command instanceof FindCommand) {
            ((FindCommand) command).setAudioSystemFinder(audioSystemFinder);
        } else if (command instanceof PlayCommand) {
            ((PlayCommand) command).setAudioSystemPlayer(audioSystemPlayer);
        } else if (command instanceof StateControlCommand) {
            ((StateControlCommand) command).setAudioSystemStateController(audioSystemStateController);
        }
        command.setCommandProcessor(this);
        // A command that is already cancelled gets its helpers and processor but never enters the
        // queue.
        if (!command.isCancelled()) {
            // Setting the volume of a muted player first schedules an unmute through this same
            // method, before the volume command is queued.
            if (command instanceof SetVolumeCommand && ((SetVolumeCommand) command).getAudioPlayer().isMuted()) {
                schedule(new SetMutedCommand(((AudioPlayerDependentCommand) command).getAudioPlayer(), false));
            }
            if (command instanceof SetVolumeCommand) {
                SetVolumeCommand setVolumeCommand = (SetVolumeCommand) command;
                AudioPlayer audioPlayer = setVolumeCommand.getAudioPlayer();
                scheduledQueue.getScheduledCommandsOfType(SetVolumeCommand.class);
                audioPlayer.incrementNumberOfOutstandingVolumeCommands();
            }
            // A child goes directly ahead of its parent so that it runs before the parent; a
            // top-level command goes through schedule(command, false).
            if (command.hasParent()) {
                scheduledQueue.scheduleBefore(command, (ExecutableCommand) command.getParent());
            } else {
                scheduledQueue.schedule(command, false);
            }
        }
    }

    private synchronized int numberOfVolumeCommandsForAudioPlayer(AudioPlayer audioPlayer, List commands) {
        int count = 0;
        for (Iterator cit = commands.iterator(); cit.hasNext(); ) {
            SetVolumeCommand command = (SetVolumeCommand) cit.next();
            if (audioPlayer.equals(command.getAudioPlayer())) {
                count++;
            }
        }
        return count;
    }

    /**
     * duration is relative: with 5000 the wake time is now plus 5000 ms. After the suspend entry
     * is queued, the filters purge obsolete commands.
     */
    public void suspend(long duration) {
        // Insert a suspend command in the scheduled queue, causing the execution of any next commands to be suspended
        scheduledQueue.schedule(new SuspendCommand(System.currentTimeMillis() + duration), true);
        // Clean the scheduled queue of obsolete commands
        cleanQueue();
    }

    private void cleanQueue() {
        jobQueueFilter.clean(scheduledQueue);
    }

    /**
     * Only raises the flag; the loop checks it before each job, so the job in progress still
     * finishes.
     */
    public void stop() {
        stopped = true;
    }

    public synchronized int getScheduleSize() {
        return scheduledQueue.size(SuspendCommand.class);
    }

    private void start() {
        Logger.info("Starting up the command processor");
        new Thread(new CommandExecutor(), "Audio command executor").start();
    }

    // Communicator ready listener

    @Override
    public void communicatorReadyChanged() {
        // Not-ready notifications are ignored; the listener removes itself on the first ready one
        // and then starts the executor.
        if (!communicator.isReady()) {
            return;
        }
        communicator.removeCommunicatorReadyListener(this);
        start();
    }

    private class CommandExecutor implements Runnable {

        /**
         * Longest wait, 15 s, for a pending child to resume its parent before the parent is
         * cancelled.
         */
        private static final long AWAIT_CHILD_COMMAND_TIMEOUT = 15 * 1000;

        /**
         * Longest wait, 25 s, for the previous play command to finish before it is cancelled.
         */
        private static final long AWAIT_COMMAND_TIMEOUT = 25 * 1000;

        @Override
        public void run() {
            Logger.info("Starting new thread for " + getClass().getSimpleName());
            // Keep executing commands until the processor is stopped
            while (!stopped) {
                ExecutableCommand command = null;
                try {
                    // Get the first scheduled command
                    command = (ExecutableCommand) scheduledQueue.getScheduledJob();
                    if (command == null) {
                        // Interrupted while waiting for a command: the executor ends.
                        Logger.warn("Command processor was interrupted while waiting for a command");
                        break;
                    }
                    // Check if the command isn't obsolete
                    boolean isObsolete = jobQueueFilter.isObsolete(command, scheduledQueue.concurrentListIterator());
                    if (isObsolete) {
                        command.cancel();
                    }
                    if (command.isCancelled()) {
                        // If a play command is cancelled, report its audio source to the audio interface.
                        if (command instanceof PlayCommand && command instanceof AudioSourceDependentCommand) {
                            audioInterface.setAudioSourceOfCancelledCommand(((PlayCommand) command).getAudioPlayer(),
                                    ((AudioSourceDependentCommand) command).getAudioSource());
                        }
                        // Marks the skipped job executed so that threads waiting in await() are
                        // woken.
                        command.executed();
                        continue;
                    }
                    // A child built with this job as parent has not resumed it yet; awaitChild()
                    // returns true once resumeParent() clears the link.
                    if (command.isChildScheduled()) {
                        boolean childStuck = !command.awaitChild(AWAIT_CHILD_COMMAND_TIMEOUT);
                        // The cancelled job still falls through, but execute(AudioInterface) does
                        // nothing for a cancelled command.
                        if (childStuck) {
                            // Cancel the command when the child isn't replied in time
                            command.cancel();
                        }
                    }
                    if (command instanceof SuspendCommand) {
                        // Execute a SuspendCommand. This causes the audio processor to pause until its wake time
                        // before executing the next commands.
                        Logger.info("Executing new SuspendCommand " + command);
                        command.execute(audioInterface);
                        // Calls the executor's own suspend(long), which takes an absolute wake
                        // time, not the outer suspend(long), which takes a duration.
                        suspend(((SuspendCommand) command).getWakeTime());
                        continue;
                    }
                    if (command instanceof PlayCommand) {
                        // Play commands run in sequence: a new one waits for the previous one to
                        // complete, be cancelled or reach its error state. Meeting the same job
                        // again skips the wait.
                        if ((lastPlayCommand != null) && (command != lastPlayCommand)) {
                            boolean commandStuck = !lastPlayCommand.await(AWAIT_COMMAND_TIMEOUT);
                            if (commandStuck) {
                                // Cancel the previous play command when it isn't finished in time
                                lastPlayCommand.cancel();
                            }
                        }
                        lastPlayCommand = command;
                    }
                    // Execute the next scheduled command
                    command.execute(audioInterface);
                } catch (final Exception ex) {
                    // Keep the executor running so the next commands can still be executed
                    if (command != null) {
                        // After the third exception on one command its isInError() turns true,
                        // which releases any await() on it.
                        command.IncrementExceptionCounter(ex);
                    }
                    Logger.error("Unexpected error occurred in the command processor", ex);
                }
            }
        }

        /**
         * Sleeps in a loop because an interrupted sleep ends early. With a wake time 3000 ms away
         * and an interrupt after 1000 ms, it sleeps again for about 2000 ms. A wake time already
         * past returns at once.
         */
        private void suspend(long wakeTime) {
            long now = System.currentTimeMillis();
            while (now < wakeTime) {
                try {
                    Thread.sleep(wakeTime - now);  // Sleep until the specified wakeTime
                } catch (InterruptedException e) {
                    Logger.warn("Command processor was interrupted from suspend");
                }
                now = System.currentTimeMillis();
            }
        }

    }

}
