/*
 * Exposes the configured signal type of an analog sensor input.
 */
package be.jalrovan.doip.devices.sensors;

public interface AnalogSensor {
    byte getSignalType();
}
