/*
 * Takes serialized envelopes from a shared input queue on its own thread, turns each into audio
 * events through the serializer and hands them to the event manager. Envelopes from heartbeat
 * messages are dropped unread, ignored events are skipped, and an event naming several players is
 * split into one event per player. When deserialization fails, the envelope is put back on the
 * same queue after a delay, up to a small attempt limit, so a message about a player that is not
 * yet known can succeed on a later pass.
 */
package be.jalrovan.audiointerface.communicator;

import be.jalrovan.audiointerface.async.AsynchronousRunnable;
import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioPlayersEvent;
import be.jalrovan.audiointerface.event.IgnoredEvent;
import be.jalrovan.audiointerface.event.NoSuchPlayerEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.audiointerface.exception.NoSuchPlayerException;
import be.jalrovan.audiointerface.message.HeartBeatMessage;
import be.jalrovan.audiointerface.serialization.Serializer;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.javahelperclasses.queue.BlockingQueue;

import java.util.Timer;
import java.util.TimerTask;

public class AsynchronousMessageProcessor extends AsynchronousRunnable {
  /**
   * Delay in milliseconds (ten seconds) before a failed envelope is put back on the input queue.
   */
  private static final long EVENT_RETRY_DELAY = 10000L;
  private Serializer serializer;
  private BlockingQueue inputQueue;
  private EventManager eventManager;

  AsynchronousMessageProcessor(Serializer serializer, BlockingQueue inputQueue, EventManager eventManager) {
    this.serializer = serializer;
    this.inputQueue = inputQueue;
    this.eventManager = eventManager;
  }

  public void run() {
    Logger.debug("Starting new thread for " + getClass().getSimpleName());

    SerializedMessageEnvelope serializedMessageEnvelope;
    // Ends when stopped or when take() returns null. An exception while processing one message is
    // logged and processing continues with the next one.
    while (!isStopped()) {
      try {
        // A null from take() ends the loop just as a stop request does.
        if ((serializedMessageEnvelope = (SerializedMessageEnvelope) inputQueue.take()) == null) {
          break;
        }
        // Envelopes whose originator is a heartbeat message are skipped before deserialization, so
        // they never reach listeners.
        if (serializedMessageEnvelope.getOriginator() instanceof HeartBeatMessage) {
          continue;
        }
        AudioEvent[] audioEvents = deserialize(serializedMessageEnvelope);
        if (audioEvents == null) {
          Logger.debug("No audio event to fire for message");
        } else {
          for (AudioEvent audioEvent : audioEvents) {
            if (audioEvent instanceof IgnoredEvent) {
              continue;
            }
            if (audioEvent instanceof AudioPlayersEvent) {
              AudioPlayersEvent audioPlayersEvent = (AudioPlayersEvent) audioEvent;
              // An event naming zero or one player is fired unchanged. With two or more players,
              // for example three, three single-player events are fired instead, so each listener
              // call sees one player.
              if (audioPlayersEvent.getAudioPlayers().length < 2) {
                eventManager.fire(audioEvent);
                continue;
              }
              for (AudioPlayer audioPlayer : audioPlayersEvent.getAudioPlayers()) {
                eventManager.fire(new AudioPlayersEvent(audioPlayer));
              }
            } else {
              eventManager.fire(audioEvent);
            }
          }
        }
      } catch (Exception e) {
        Logger.warn("Unexpected exception while processing message", e);
      }
    }

    Logger.warn("AsynchronousMessageProcessor stopped");
  }

  private AudioEvent[] deserialize(final SerializedMessageEnvelope serializedMessageEnvelope) {
    try {
      return serializer.deserialize(serializedMessageEnvelope);
    } catch (MessageDeserializationException e) {
      Logger.warn("Failed to deserialize message: " + e.getMessage());
      retry(serializedMessageEnvelope);
      // The retry above is scheduled before this check, so a missing player both produces a
      // NoSuchPlayerEvent now and has its envelope requeued for another attempt.
      if (e.getCause() instanceof NoSuchPlayerException) {
        Logger.warn("Failed to deserialize message No such Player");
        return new AudioEvent[]{new NoSuchPlayerEvent()};
      } else if (serializedMessageEnvelope.getDeserializationAttempts() == 1) {
        Logger.warn("Failed to deserialize message (player found) " + e.getMessage());
      }
    } catch (Exception e) {
      Logger.warn("Unexpected error while deserializing message " + serializedMessageEnvelope.getMessageType(), e);
    }
    // Other failures yield an empty array, which the caller's loop passes over without firing
    // anything.
    return new AudioEvent[0];
  }

  private void retry(final SerializedMessageEnvelope serializedMessageEnvelope) {
    // The attempt count is only read here, not changed, and a retry is scheduled only while it is
    // below three. Each retry gets its own Timer thread, which the finally block cancels after the
    // put, even if the put throws, so the thread does not linger.
    if (serializedMessageEnvelope.getDeserializationAttempts() < EVENT_RETRY_MAXIMUM_ATTEMPTS) {
      final Timer eventRetryTimer = new Timer();
      eventRetryTimer.schedule(new TimerTask() {
        public void run() {
          try {
            inputQueue.put(serializedMessageEnvelope);
          } finally {
            eventRetryTimer.cancel();
          }
        }
      }, EVENT_RETRY_DELAY);
    }
  }

  /**
   * Limit that getDeserializationAttempts() must stay below for a failed envelope to be requeued.
   */
  private static final int EVENT_RETRY_MAXIMUM_ATTEMPTS = 3;
}
