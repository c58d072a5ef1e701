/*
 * Strategy mapping a dim change delta to how many sensor events to ignore.
 */
package be.jalrovan.doip.devices.clc.ClcTimeoutSkip;

public interface SkipModeInterface {
    int getChangesToSkip(int deltaDimValue);
}
