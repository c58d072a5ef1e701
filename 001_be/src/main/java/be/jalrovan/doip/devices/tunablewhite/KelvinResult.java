/*
 * An immutable brightness and kelvin pair. NoReult is a shared all-zero instance that
 * KelvinInverter returns when both channels are zero.
 */
package be.jalrovan.doip.devices.tunablewhite;

public class KelvinResult {
    public static final KelvinResult NoReult = new KelvinResult((byte) 0, (short) 0);

    public final byte Brightness;
    public final short KelvinValue;

    public KelvinResult(byte brightness, short kelvinValue) {
        Brightness = brightness;
        KelvinValue = kelvinValue;
    }
}
