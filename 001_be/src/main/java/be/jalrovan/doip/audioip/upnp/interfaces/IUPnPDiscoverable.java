/*
 * Declares what a UPnP-discoverable object must offer: IP updates, UUID lookup and byebye
 * preparation.
 */
package be.jalrovan.doip.audioip.upnp.interfaces;

public interface IUPnPDiscoverable {

    void updateIpAddress(String ip);

    String getUUID();

    void prepareForByeBye();

}
