/*
 * Empty marker under EndAudioMessage, declaring no methods of its own.
 */
package be.jalrovan.audiointerface.message;

public interface StopMessage extends EndAudioMessage {}
