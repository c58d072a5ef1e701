package be.jalrovan.doip.audioip.openaudio;

import be.jalrovan.audiointerface.AudioInterface;
import be.jalrovan.audiointerface.command.SetVolumeCommand;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.doip.devices.audio.AudZone;

/**
 * Moves a zone's volume in one direction by 5 every 2 seconds until stop() is called or a limit is
 * reached.
 */
public class VolumeRunner implements Runnable {

  private static final long VOLUME_INTERVAL = (long) 2000; // 2 seconds
  private static final long VOLUME_STEP = (long) 5;

  private AudioInterface audioInterface;
  private AudioPlayer audioPlayer;
  private AudZone audioZone;

  private int minimumVolume;
  private int maximumVolume;

  private Direction direction;

  private volatile boolean stopped;

  public VolumeRunner(AudioInterface audioInterface, AudioPlayer audioPlayer, AudZone audioZone, int minimumVolume, int maximumVolume, Direction direction) {
    this.audioInterface = audioInterface;
    this.audioPlayer    = audioPlayer;

    this.audioZone    = audioZone;
    this.minimumVolume    = minimumVolume;
    this.maximumVolume    = maximumVolume;
    this.direction  = direction;

    this.stopped     = false;
  }

  @Override
  public void run() {
    // start from the zone's current volume
    int currentVolume = audioZone.GetVolume();

    // loop until stopped or a volume limit is reached.
    while(!stopped) {
      // determine the next volume to be set.
      if (direction == Direction.UP) {
        currentVolume += VOLUME_STEP;
      } else {
        currentVolume -= VOLUME_STEP;
      }

      // cap the volume if necessary
      if (currentVolume < minimumVolume) {
        // The clamp keeps each command within the limits. With a maximum of 100, going up from 98
        // gives 103, so 100 is sent.
        currentVolume = minimumVolume;
      } else if (currentVolume > maximumVolume) {
        currentVolume = maximumVolume;
      }

      // Checked again so that no command is sent after stop() was called during the previous wait.
      if (stopped) {
        break;
      }

      // execute command to set the new volume
      audioInterface.execute(new SetVolumeCommand(audioPlayer, currentVolume));

      // wait so the openaudio system has time to set the volume

      try {
        Thread.sleep(VOLUME_INTERVAL);
      } catch (InterruptedException e) {
      }

        // wait until the zone reports the new volume
        while (!stopped && audioZone.GetVolume() != currentVolume) {
          try {
            Thread.sleep(VOLUME_INTERVAL/2);
          } catch (InterruptedException e) {
          }
        }

      // Reaching a limit ends the loop. A zone already at the limit still gets one command.
      if (currentVolume == minimumVolume || currentVolume == maximumVolume) {
        break;
      }
    }
  }

  /**
   * Only takes effect at the next check, so a wait in progress still runs to its end.
   */
  public void stop() {
    this.stopped = true;
  }

  protected boolean isStopped() {
    return this.stopped;
  }

  enum Direction {
    UP, DOWN
  }
}
