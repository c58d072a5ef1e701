/*
 * Marker subtype of Discovery that adds no methods of its own.
 */
package be.jalrovan.audiointerface.discovery;

public interface ContinuousDiscovery extends Discovery {

}
