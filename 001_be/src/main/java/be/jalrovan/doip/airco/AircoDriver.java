/*
 * Base for air-conditioning drivers, holding the sensor maps that setSensors builds and the
 * interface the driver reports to.
 */
package be.jalrovan.doip.airco;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.interfaces.EthernetInterface;
import be.jalrovan.doip.interfaces.EthernetInterfaceDriver;
import be.jalrovan.doip.queue.TDSOutputMessage;

import java.util.HashMap;
import java.util.Hashtable;

public abstract class AircoDriver extends EthernetInterfaceDriver {
	protected HashMap mSensorList;
	protected HashMap mSensorKeyList;	
	AircoInterface mInterface;

	public abstract void setSensors(Hashtable sensors);

  @Override
  public void send(TDSOutputMessage message){
    synchronized (inputQueue){
    	// A message equal to one already queued is dropped; a new one is appended and the driver
    	// thread, if set, is interrupted so its loop can see the new work.
    	if(!inputQueue.contains(message)) {
    		TDSMain.cu.log.debug("HVAC send message to " + ipAddress + " command:" + message.mCommand);	    	
    	    inputQueue.addElement(message);
    	    if(mDriverThread != null)
    	    	mDriverThread.interrupt();
    	}
    }
  }

	@Override
	public EthernetInterface getInterface() {
		return mInterface;
	}
	
}
