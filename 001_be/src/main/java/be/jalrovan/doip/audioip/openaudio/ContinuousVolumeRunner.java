package be.jalrovan.doip.audioip.openaudio;

import be.jalrovan.audiointerface.AudioInterface;
import be.jalrovan.audiointerface.command.SetVolumeCommand;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.doip.devices.audio.AudioZone;

/**
 * Runs on its own thread and steps a zone's volume by volumeStep in one direction until a bound is
 * reached or stop() is called. Each step starts from the last value sent, clamps it to the range
 * from minimumVolume to maximumVolume and sends a SetVolumeCommand to the player. It then waits
 * two seconds and polls once a second until the zone reports exactly that value. The volatile
 * stopped flag lets another thread end the loop.
 */
class ContinuousVolumeRunner implements Runnable
{
    private static final long VOLUME_INTERVAL = 2000L;
    private AudioInterface audioInterface;
    private AudioPlayer audioPlayer;
    private AudioZone audioZone;
    private int minimumVolume;
    private int maximumVolume;
    private int volumeStep;
    private Direction direction;
    private volatile boolean stopped;

    ContinuousVolumeRunner(AudioInterface audioInterface, AudioPlayer targetPlayer, AudioZone audioZone, int minimumVolume, int maximumVolume, int stepVolume, Direction direction)
    {
        this.audioInterface = audioInterface;
        this.audioPlayer = targetPlayer;
        this.audioZone = audioZone;
        this.minimumVolume = minimumVolume;
        this.maximumVolume = maximumVolume;
        this.volumeStep = stepVolume;
        this.direction = direction;
        this.stopped = false;
    }

    @Override
    public void run()
    {
        // Only the first step uses the zone's reported volume; later steps build on the value last
        // sent.
        int currentVolume = audioZone.GetVolume();
        while (!stopped)
        {
            if (direction == Direction.UP)
            {
                currentVolume += volumeStep;
            }
            else
            {
                currentVolume -= volumeStep;
            }

            // Example: volume 95, step 10, maximum 100 gives 105, which is clamped to 100; the
            // value is sent and the loop ends below.
            if (currentVolume < minimumVolume)
            {
                currentVolume = minimumVolume;
            }
            else if (currentVolume > maximumVolume)
            {
                currentVolume = maximumVolume;
            }

            // Checked again just before sending, so a stop that arrives during the step sends
            // nothing more.
            if (stopped)
            {
                break;
            }

            audioInterface.execute(new SetVolumeCommand(audioPlayer, currentVolume));

            //Wacht enkele seconden op target volume gezet te hebben
            try
            {
                Thread.sleep(VOLUME_INTERVAL);
            }
            catch (InterruptedException e)
            {
                //niets te doen
            }

            //Nu nog even wachten tot we ook daadwerkelijk dat nieuwe volume ontvangen hebben, dan pas opnieuw hertellen
            while (!stopped && audioZone.GetVolume() != currentVolume)
            {
                // Polls once a second until the zone reports exactly the sent value or the runner
                // is stopped.
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    //niets te doen
                }
            }

            // Stops after the bound has been confirmed; if the zone never reports the exact value,
            // the inner wait lasts until stop() is called.
            if (currentVolume == minimumVolume || currentVolume == maximumVolume)
            {
                break;
            }
        }
    }

    public void stop()
    {
        // Takes effect at the next check of the flag, which can be up to two seconds later while
        // the thread sleeps.
        stopped = true;
    }

    protected boolean isStopped()
    {
        return stopped;
    }


    enum Direction
    {
        UP,
        DOWN
    }
}
