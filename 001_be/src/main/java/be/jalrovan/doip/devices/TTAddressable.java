/*
 * Implemented by objects that can report their device address.
 */
package be.jalrovan.doip.devices;

public interface TTAddressable {
    public TTAddress getAddress();
}
