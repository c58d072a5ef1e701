package be.jalrovan.audiointerface.domain;

/**
 * Empty marker interface; types implement it only so they can be recognised by type.
 */
public interface InvalidAudioSource {
}
