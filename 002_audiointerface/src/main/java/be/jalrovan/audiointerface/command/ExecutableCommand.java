/*
 * Base for queued commands: holds the completed, cancelled and error state that other threads wait
 * on, and links a parent to one child at a time. Building a command with a parent makes it that
 * parent's child. The child hands its result to the parent and calls resumeParent(), which clears
 * the link and wakes the executor in awaitChild(). When a subclass's execute() returns true, the
 * command is marked completed at once; false leaves completion to a later executed() or cancel().
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.AudioInterface;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.SingleAudioEventListener;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.javahelperclasses.queue.scheduled.Job;

/**
 * Base class of the commands executed by the command processor.
 * <p/>
 * <p/>Each command contains information about its parent and child commands.
 * A child command is executed before its parent to provide the input the parent needs,
 * after which the parent is resumed.
 */
public abstract class ExecutableCommand implements Command, Job {

    /**
     * Creation time in milliseconds, used only by toString(); commands created in the same
     * millisecond show the same id.
     */
    private String id = String.valueOf(System.currentTimeMillis());
    // The NOT_SET value specifies that an index is not set
    final static byte NOT_SET = -1;

    // The command processor executes the command
    CommandProcessor commandProcessor;

    private Command parent;

    protected AudioInterface audioPlayerInterface;

    protected boolean completed, cancelled;

    // Execution state
    private final Object childLock;
    /**
     * Guarded by childLock; set by the child's constructor and cleared when that child resumes
     * this command.
     */
    private ExecutableCommand child;

    // Exception logging
    private Exception lastException;
    /**
     * Counts exceptions the executor caught while running this command; three or more put it in
     * error.
     */
    private int exceptionCounter;

    ExecutableCommand() {
        this(null);
        id = String.valueOf(System.currentTimeMillis());
    }

    /**
     * Records this command as the parent's child, so the executor waits for it before running the
     * parent; a null parent leaves both links empty.
     */
    ExecutableCommand(Command parent) {
        if (parent != null) {
            this.parent = parent;
            ((ExecutableCommand) parent).child = this;
        }
        childLock = new Object();
    }

    /**
     * The interface is stored before execute() runs so that registerListener() can use it.
     */
    synchronized void execute(AudioInterface audioPlayerInterface) {
        if (!cancelled) {
            this.audioPlayerInterface = audioPlayerInterface;
            if (execute()) {
                executed();
            }
        }
    }

    protected void setAudioPlayerInterface(AudioInterface audioPlayerInterface) {
        this.audioPlayerInterface = audioPlayerInterface;
    }

    protected abstract boolean execute();

    /**
     * Needs a parent. Clears the parent's child link under the parent's childLock, so the
     * executor's awaitChild() returns true.
     */
    final void resumeParent() {
        synchronized (((ExecutableCommand) parent).childLock) {
            ((ExecutableCommand) parent).child = null;
            ((ExecutableCommand) parent).childLock.notifyAll();
        }
    }

    protected final void registerListener(final CommandResultListener commandResultListener) {
        // Wraps the listener in a single-event listener for just its event type;
        // audioPlayerInterface must already be set.
        audioPlayerInterface.registerListener(new SingleAudioEventListener(new Class[]{commandResultListener.type}, audioPlayerInterface) {
            @Override
            public void audioStateChangedOnce(AudioEvent audioEvent) {
                commandResultListener.resultReceived(audioEvent);
            }
        });
    }

    final synchronized void executed() {
        if (!completed) {
            completed = true;
        }
        notifyAll();
    }

    /**
     * Cancels every ancestor and the pending child, then resumes the parent so its executor need
     * not wait out the child timeout. Repeat calls only log.
     */
    final void cancel() {
        // Cancel this command together with its parents and child
        if (!cancelled) {
            Logger.info("Canceling audio command" + this);
            synchronized (this) {
                cancelled = true;
                notifyAll();
            }
            ExecutableCommand ancestor = this;
            while (ancestor.hasParent()) {
                ancestor = (ExecutableCommand) ancestor.getParent();
                ancestor.cancel();
            }
            if (isChildScheduled()) {
                child.cancel();
            }
            if (hasParent()) {
                resumeParent();
            }
        } else {
            Logger.debug("Command " + this + " already cancelled");
        }
    }

    // Execution state
    public final synchronized boolean await(long timeout) {
        // Waits at most once; a false result means the command is still pending after timeout ms
        // or an interrupt.
        if (isCancelled() || isCompleted() || isInError()) {
            return true;
        }
        try {
            wait(timeout);
        } catch (InterruptedException e) {
            /* Treated as a timeout */
        }

        return isCancelled() || isCompleted() || isInError();
    }

    final boolean awaitChild(long timeout) {
        boolean completed;
        synchronized (childLock) {
            if (child != null) {
                try {
                    childLock.wait(timeout);
                } catch (InterruptedException e) {
                    /* Treated as a timeout */
                }
            }
            completed = child == null;
        }
        return completed;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + id;
    }

    final void setCommandProcessor(CommandProcessor commandProcessor) {
        this.commandProcessor = commandProcessor;
    }

    // Has parent
    public final boolean hasParent() {
        return parent != null;
    }

    // Parent
    public final Command getParent() {
        return parent;
    }

    // Completed
    public final boolean isCompleted() {
        return completed;
    }

    // Error
    public final boolean isInError() {
        // Example: once the executor has caught a third exception, the counter is 3 and this
        // returns true.
        return exceptionCounter >= 3;
    }

    // Error Exception
    public final void IncrementExceptionCounter(Exception ex) {
        lastException = ex;
        exceptionCounter++;
    }

    // Cancelled
    public final boolean isCancelled() {
        return cancelled;
    }

    // Child
    final boolean isChildScheduled() {
        return child != null;
    }

    // Audio player interface
    public AudioInterface getAudioPlayerInterface() {
        return audioPlayerInterface;
    }

    abstract class CommandResultListener {
        private Class type;

        CommandResultListener(Class type) {
            this.type = type;
        }

        abstract void resultReceived(AudioEvent audioEvent);
    }

}
