/*
 * Holds the warm and cold dimmer percentages that KelvinInverter reads.
 */
package be.jalrovan.doip.devices.tunablewhite;

public class KelvinDimmerPercentages {
    public byte Warm;
    public byte Cold;

    public KelvinDimmerPercentages(byte warm, byte cold) {
        Warm = warm;
        Cold = cold;
    }
}
