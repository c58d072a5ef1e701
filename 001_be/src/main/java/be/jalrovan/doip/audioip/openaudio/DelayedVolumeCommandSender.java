package be.jalrovan.doip.audioip.openaudio;

import be.jalrovan.audiointerface.AudioInterface;
import be.jalrovan.audiointerface.command.SetVolumeCommand;

/**
 * A background worker that sends at most one pending SetVolumeCommand per delay period.
 * stepPlayerVolumeWithDelay() stores a command, or merges it into the one already pending, and
 * wakes the worker. The worker sleeps for currentDelay milliseconds outside the lock, then
 * executes and clears the pending command. lock guards nextCommand and currentDelay.
 */
class DelayedVolumeCommandSender implements Runnable
{
    private final Object lock = new Object();

    private AudioInterface audioInterface;
    private SetVolumeCommand nextCommand;
    /**
     * Delay in milliseconds before each send; it is 0 until the first call to
     * stepPlayerVolumeWithDelay().
     */
    private int currentDelay;
    private volatile boolean stopped;

    DelayedVolumeCommandSender(AudioInterface audioInterface)
    {
        this.audioInterface = audioInterface;
        this.stopped = false;
    }

    @Override
    public void run()
    {
        while (!stopped)
        {
            synchronized (lock)
            {
                // Waits until a command is queued or the sender is stopped. Interrupts are ignored.
                while (nextCommand == null && !stopped)
                {
                    try
                    {
                        lock.wait();
                    }
                    catch (InterruptedException e)
                    {
                        //niets te doen
                    }
                }
                // Returns only when stopped with nothing pending; a command that is pending at
                // stop time still goes through the sleep and is sent once.
                if (nextCommand == null)
                {
                    return;
                }
            }
            try
            {
                // Sleeping outside the lock lets callers keep merging new steps into the pending
                // command during the delay.
                Thread.sleep(currentDelay);
            }
            catch (InterruptedException e)
            {
                //niets te doen
            }

            synchronized (lock)
            {
                // Runs under the lock, so a caller that queues a command waits until the send has
                // finished.
                audioInterface.execute(nextCommand);
                nextCommand = null;
            }
        }
    }

    void stepPlayerVolumeWithDelay(SetVolumeCommand setVolumeCommand, int delay)
    {
        synchronized (lock)
        {
            // The new delay applies from the next sleep onward; a sleep already in progress keeps
            // its old length.
            if (delay != currentDelay)
            {
                currentDelay = delay;
            }

            if (nextCommand != null)
            {
                // Commands that arrive before the send are folded into one command through
                // merge().
                nextCommand.merge(setVolumeCommand);
            }
            else
            {
                nextCommand = setVolumeCommand;
            }

            lock.notifyAll();
        }
    }

    /**
     * Takes effect when the loop rechecks the flag. A thread waiting for a command is woken.
     */
    void stop()
    {
        synchronized (lock)
        {
            stopped = true;
            lock.notifyAll();
        }
    }

    public boolean isStopped()
    {
        return stopped;
    }
}
