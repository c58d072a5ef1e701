/*
 * Empty interface extending StartAudioMessage, adding no members to it.
 */
package be.jalrovan.audiointerface.message;

public interface PreviousMessage extends StartAudioMessage {}
