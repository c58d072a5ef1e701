/*
 * Empty parent of OffMessage, PauseMessage and StopMessage, itself a Message.
 */
package be.jalrovan.audiointerface.message;

public interface EndAudioMessage extends Message {}
