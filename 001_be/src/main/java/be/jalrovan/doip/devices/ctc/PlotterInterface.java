/*
 * Contract for the curve that SunLightCurveFunction samples. It is configured from option tokens
 * and reports the current Kelvin, and element 0 of getNextTimeFrame is used as seconds until the
 * next sample.
 */
package be.jalrovan.doip.devices.ctc;

import java.util.StringTokenizer;

public interface PlotterInterface {

    boolean isInitialized();
    int[] getNextTimeFrame(short currentKelvin, short kelvinDifference);
    int[] getNextTimeFrame(short currentKelvin, short kelvinDifference, int time);
    short getTemperatureColorInKelvin(int secondsIntoTheDay);
    short getTemperatureColorInKelvin();
    void addConfiguration(StringTokenizer configuration);
    void setKelvinAccuracy(short kelvinAccuracy);
}
