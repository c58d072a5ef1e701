/*
 * Common type for events that carry a discovered AudioPlayer. NewAudioPlayerEvent and
 * ReconnectPlayerEvent implement it.
 */
package be.jalrovan.audiointerface.event;

import be.jalrovan.audiointerface.domain.AudioPlayer;

/**
 * For Framework use only.
 */
public interface AudioPlayerDiscoveredEvent extends AudioEvent {

    AudioPlayer getAudioPlayer();
}
