package be.jalrovan.audiointerface.event;

import be.jalrovan.audiointerface.message.Message;

/**
 * Fired when the AudioInterface detects the AudioPlayer has no time to reply to a message
 */
public class AudioSystemUnderLoadEvent implements AudioEvent {

    /**
     * The request the player had no time to answer, kept so listeners can tell which message went
     * unanswered.
     */
    private Message request;

    public AudioSystemUnderLoadEvent(Message request) {
        this.request = request;
    }

    public Message getRequest() {
        return request;
    }
}
