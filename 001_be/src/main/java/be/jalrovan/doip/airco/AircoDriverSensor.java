/*
 * Subclasses report a current value and a target as shorts, mode, speed, direction and error as
 * bytes, and cooling and power flags.
 */
package be.jalrovan.doip.airco;

public abstract class AircoDriverSensor {

	public abstract short getValue();
	
	public abstract short getTarget();

	public abstract byte getMode();

	public abstract boolean getCooling();
	
	public abstract boolean getPower();

	public abstract byte getSpeed();

	public abstract byte getDirection();
	
	public abstract byte getError();
	
}
