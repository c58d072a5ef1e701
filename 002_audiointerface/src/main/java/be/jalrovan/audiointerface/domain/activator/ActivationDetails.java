/*
 * Empty marker interface with no methods, so implementing types carry their own activation data.
 */
package be.jalrovan.audiointerface.domain.activator;

public interface ActivationDetails {

}
