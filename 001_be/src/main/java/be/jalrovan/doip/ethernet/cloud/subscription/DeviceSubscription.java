/*
 * Subscription for one full device address (central unit, function, device number). Equality, hash
 * code, ordering and string form all delegate to the wrapped TTAddress, so two instances built
 * from the same three values are equal and hash alike. SubscriptionPool creates and caches these
 * instances.
 */
package be.jalrovan.doip.ethernet.cloud.subscription;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.TTAddress;

public class DeviceSubscription implements Subscription
{
  private final TTAddress address;

  /**
   * Package-private, so code outside this package cannot call it; in the shown code
   * SubscriptionPool is the caller.
   */
  DeviceSubscription(byte centralUnit, byte function, short deviceNumber)
  {	  
	address = new TTAddress(centralUnit, function, deviceNumber);  
  }

  TTAddress getAddress()
  {
    return address;
  }
  
  @Override
  public boolean equals(Object obj)
  {
	if(!(obj instanceof DeviceSubscription)){
		return false;
	}
    return address.equals(((DeviceSubscription)obj).getAddress());
  }
  
  @Override
public int hashCode() {
	return address.hashCode();
}
  
  /**
   * Any object of another type yields -1; DeviceSubscription objects are ordered by their
   * addresses.
   */
  public int compareTo(Object o) {
	  if(!(o instanceof DeviceSubscription)){
		return -1;
	}
    return address.compareTo(((DeviceSubscription)o).address);
  }

  public void printSubscriptionDetails()
  {
    TDSMain.cu.log.debug("Device subscription for: " + this.address.centrale + ", " + this.address.function + ", " + this.address.number);
  }
  
  public String toString(){
	  return address.toString();
  }
}
