/*
 * Audio event type with no fields, so its class alone conveys the event.
 */
package be.jalrovan.audiointerface.event;

public class NewAudioPlayersEvent implements AudioEvent {
}
