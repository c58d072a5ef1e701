/*
 * Audio event carrying one Message request, which is set in the constructor and only read
 * afterwards.
 */
package be.jalrovan.audiointerface.event;

import be.jalrovan.audiointerface.message.Message;

public class AudioPlayerUnderLoadEvent implements AudioEvent {

    private Message request;

    public AudioPlayerUnderLoadEvent(Message request) {
        this.request = request;
    }

    public Message getRequest() {
        return request;
    }
}
