/*
 * Single-bit status flags for a byte, plus two register index constants.
 */
package be.jalrovan.doip.constants;

/*
 * Standard registers common to all interfaces
 */
public interface InterfaceRegisters {
	/**
	 * Each flag is a distinct bit, so flags combine by OR: overheat plus voltage drop gives 10.
	 */
	public final static byte STATUS_TEMP_SENSOR_ERROR = 1;
	public final static byte STATUS_OVERHEAT = 2;
	public final static byte STATUS_MAN_OVERRULE = 4;
	public final static byte STATUS_VOLTAGE_DROP = 8;
	public final static byte STATUS_DEVICE_ERROR = 0x10;
	public final static byte REGISTER_STATUS0 = 0;
	public final static byte REGISTER_VOLTAGE = 1;
}
