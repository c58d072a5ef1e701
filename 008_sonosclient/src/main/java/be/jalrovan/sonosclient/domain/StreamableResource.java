/*
 * Anything that can be played from a stream URI with metadata.
 */
package be.jalrovan.sonosclient.domain;

public interface StreamableResource {
    String getStreamUri();
    String getMetaData();
}
