/*
 * Empty parent of NextMessage, PlayCollectionMessage, PlayTrackMessage, PreviousMessage and
 * ResumeMessage.
 */
package be.jalrovan.audiointerface.message;

public interface StartAudioMessage extends Message {}
