/*
 * Airco interface whose programming step creates a CoolMasterNet driver at the IP address and port
 * of its Ethernet bus address, and then reports success.
 */
package be.jalrovan.doip.airco;

import be.jalrovan.doip.interfaces.EthernetBusAddress;

/**
 * Airco interface type 256, driven through a CoolMasterNet controller.
 */
public class TDS15200 extends AircoInterface {
  public TDS15200(short istyle, String iname, EthernetBusAddress ba) {
    super(istyle, iname, ba, "TDS15200");
  }

  @Override
  protected boolean programInterfaceInternal(boolean startup) {
    mDriver = new CoolMasterNetDriver(((EthernetBusAddress)busadr).mIpAdres, ((EthernetBusAddress)busadr).mPortNr, this);
    return true;
  }
}
