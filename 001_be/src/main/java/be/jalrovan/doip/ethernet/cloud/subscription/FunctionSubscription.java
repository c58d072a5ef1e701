/*
 * Subscription keyed by a single function byte. Equality, hash code and ordering all use that byte
 * as a signed Java value.
 */
package be.jalrovan.doip.ethernet.cloud.subscription;

import be.jalrovan.TDSMain;

public class FunctionSubscription implements Subscription
{
  private byte function;

  FunctionSubscription(byte function)
  {
    this.function = function;
  }
  
  public boolean equals(Object obj)
  {
	if(!(obj instanceof FunctionSubscription)){
		return false;
	}
    return function == (((FunctionSubscription)obj).function);
  }
  
  @Override
  	public int hashCode() {
	  return function;
  	}
  
  @Override
  public int compareTo(Object o) {
	if(!(o instanceof FunctionSubscription)){
		return -1;
	}
    // Both bytes widen to int before subtracting, so the result cannot overflow; e.g. 3 and -2
    // give 5, which ranks 3 after -2.
    return function - (((FunctionSubscription)o).function);
  }

  public void printSubscriptionDetails()
  {
    TDSMain.cu.log.debug("Function subscription for: " + this.function);
  }
}
