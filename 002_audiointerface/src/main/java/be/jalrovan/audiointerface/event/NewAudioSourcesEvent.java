package be.jalrovan.audiointerface.event;

/**
 * Should be fired when an AudioSource has been added to (or removed from) an existing player or a new AudioPlayer has been added.
 */
public class NewAudioSourcesEvent implements AudioEvent {


}
