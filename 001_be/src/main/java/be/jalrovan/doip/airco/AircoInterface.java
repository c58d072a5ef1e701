/*
 * Ethernet interface for air-conditioning units. programInterfaceInternal picks a Daikin or
 * Mitsubishi driver from the style, start hands the zone sensors to that driver before the base
 * start, sendMessage turns a command into a message queued on the driver, and updateSensor copies
 * what a driver reads back into the matching ExternalTempSensor.
 */
package be.jalrovan.doip.airco;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Interfaces;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.sensors.ExternalTempSensor;
import be.jalrovan.doip.devices.sensors.Sensor;
import be.jalrovan.doip.interfaces.EthernetBusAddress;
import be.jalrovan.doip.interfaces.EthernetInterface;
import be.jalrovan.doip.queue.TDSOutputMessage;

public class AircoInterface extends EthernetInterface {
  public AircoInterface(short istyle, String iname, EthernetBusAddress ba) {
    this(istyle, iname, ba, "TDS15200");
  }

	public AircoInterface(short istyle, String iname, EthernetBusAddress ba, String tdsNumber) {
    super(istyle, iname, ba, tdsNumber);
  }

  @Override
  public void start() {
	  // Without a driver from programming, start logs a warning and returns without calling the
	  // base start.
	  if(mDriver == null) {
		  // no driver found
		  TDSMain.cu.log.warn("Could not find driver for airco interface " + busadr.toString());
		  return;
	  }
	((AircoDriver)mDriver).setSensors(mSensorzones);
    super.start();
  }

  public ExternalTempSensor getSensor(Byte index) {
    return (ExternalTempSensor) mSensorzones.get(index);
  }

  public void updateSensor(Byte index, AircoDriverSensor ads, boolean[] toupdate) {
    ExternalTempSensor sens = (ExternalTempSensor) mSensorzones.get(index);
    if(sens==null) {
      TDSMain.cu.log.error("Sensor not found on this Airco Interface");
      return;
    }
    // toupdate flags which parts changed: index 0 the measured value, 1 the settings, 2 the error;
    // each block runs on its own.
    if(toupdate[0]){
      short tempniveau=ads.getValue();
      if(sens.getNiveau()!=tempniveau) sens.updateValueShort(tempniveau);
    }
    if(toupdate[1]) {
    	byte status;
    	short temptarg = ads.getTarget();
    	byte mode = ads.getMode();
    	boolean cooling = ads.getCooling();
    	boolean power = sens.mPower;
    	boolean newpower = ads.getPower(); 
	    	// While the sensor is in protection a report may turn power on but not off: with
	    	// mProtection true and newpower false the current power is kept.
	    	if(!sens.mProtection || newpower)
	    		power=newpower;
			byte speed = ads.getSpeed();
			byte direction = ads.getDirection();
			if(cooling)
				status = (byte) 0x80;
			else
				status = 0x08;
			sens.UpdateSettings(temptarg, mode, status, power, speed, direction);
    }
    if (toupdate[2]) {
    	// A nonzero error code stores the value 32766 on the sensor; only a zero code is passed to
    	// setError.
    	if(ads.getError() != 0)
    		sens.updateValueShort((short)32766);
    	else
    		sens.setError(ads.getError());
    }
  }
  
  @Override
  public void sendMessage(byte cmd, byte info, TTDevice dev, byte data[], boolean addend){
  	  try {
	  	  TDSMain.cu.log.debug("AIRCO interface sending message with cmd: " + cmd);
	  	  // info is the zone key; any exception while building or sending the message is logged as
	  	  // a warning and the message is dropped.
	  	  Sensor sens  =(Sensor) mSensorzones.get(info);	  
	  	  TDSOutputMessage m = new TDSOutputMessage(cmd, sens, (byte)0);
	  	  mDriver.send(m);
  	  }
  	  catch(Exception e) {
	      TDSMain.cu.log.warn("Exception in Airco interface send message.");  		  
  	  }
  }

  @Override
  protected boolean programInterfaceInternal(boolean startup) {
    // Any other style logs a critical message and returns false without assigning mDriver.
    switch(style) {
      case Interfaces.DAIKIN: // Daikin
        mDriver = new DaikinDriver(((EthernetBusAddress)busadr).mIpAdres, ((EthernetBusAddress)busadr).mPortNr,  this);
        break;
	    case Interfaces.MITSUBISHI: // Mitsubishi
	        mDriver = new MitsubishiDriver(((EthernetBusAddress)busadr).mIpAdres, ((EthernetBusAddress)busadr).mPortNr,  this);
        break;
      default:
        TDSMain.cu.log.critical("Programming Airco interface with wrong type");
        return false;
    }

    return true;
  }
}
