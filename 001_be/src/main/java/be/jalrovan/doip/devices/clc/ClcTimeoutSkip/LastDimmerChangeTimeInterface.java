/*
 * Supplies the last dimmer change time in milliseconds, compared against System.currentTimeMillis.
 */
package be.jalrovan.doip.devices.clc.ClcTimeoutSkip;

public interface LastDimmerChangeTimeInterface {
    long getLastDimmerChangeTime();
}
