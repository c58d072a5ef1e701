/*
 * Maps a minute of the day to a colour temperature through a chain of half-sine segments, and
 * predicts when that temperature will next have moved by a given step. Segments come from the list
 * constructor or from addConfiguration, and both fill in B and C so each curve runs from its start
 * Kelvin to its stop Kelvin. A lookup uses the first segment whose inclusive minute range holds
 * the time and rounds the result to kelvinAccuracy. The forward search visits segments from the
 * current one onward, wrapping to the list's start, and inverts the sine to get a minute.
 */
package be.jalrovan.doip.devices.ctc.sinuscurve;

import be.jalrovan.doip.devices.ctc.PlotterInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.asin;
import static java.lang.Math.min;
import static java.lang.Math.sin;

public class SinusCurvePlotter implements PlotterInterface {

    /**
     * Step in Kelvin that temperatures are rounded to.
     */
    private short kelvinAccuracy = 100;

    private static final short MIDNIGHT = 24 * 60;

    private List<SinusCurveConfigurationItem> sinusCurveConfiguration;

    public SinusCurvePlotter() {
        sinusCurveConfiguration = new ArrayList<SinusCurveConfigurationItem>();
    }

    /**
     * Keeps the given list itself and writes B and C into each item in place.
     */
    public SinusCurvePlotter(List<SinusCurveConfigurationItem> configuration) {
        sinusCurveConfiguration = configuration;
        for (SinusCurveConfigurationItem sigment : sinusCurveConfiguration) {
            sigment.setBvalue(calculateBValue(sigment.getStartTime(), sigment.getStopTime()));
            sigment.setCvalue(calculateCValue(sigment.getStartTime(), sigment.getBvalue(), (sigment.getStartKelvin() > sigment.getStopKelvin())));
        }
    }

    @Override
    public int[] getNextTimeFrame(short currentColorInKelvin, short minimumDifferenceInKelvin) {
        int currentTime = getCurrentTimeInMinuets();
        return getNextTimeFrame(currentColorInKelvin, minimumDifferenceInKelvin, currentTime);
    }

    @Override
    public int[] getNextTimeFrame(short currentColorInKelvin, short minimumDifferenceInKelvin, int time) {
        SinusCurveConfigurationItem configuration = getCurveSegment(time);
        SinusCurveConfigurationItem[] orderedSegments = getFutureSinusCurveConfiguration(configuration);

        int nextTimeFrame = -1;
        for (SinusCurveConfigurationItem nextSegment : orderedSegments) {
            if (nextSegment.isGoingDown()) {
                // do we need to go to a lower color temperature?
                short nextColorTemperaturInKelvin = (short) (currentColorInKelvin - minimumDifferenceInKelvin);
                // A falling segment qualifies only when the target lies in [stopKelvin,
                // startKelvin); the rising branch below mirrors this with [startKelvin,
                // stopKelvin).
                if (nextColorTemperaturInKelvin >= nextSegment.getStopKelvin() && nextColorTemperaturInKelvin < nextSegment.getStartKelvin()) {
                    if (time >= nextSegment.getStartTime() && time <= nextSegment.getStopTime()) {
                        // next time frame is this time-segment;
                        nextTimeFrame = getNextTimeFrame(nextSegment, nextColorTemperaturInKelvin, time);
                        // -1 means the target's minute in this segment has already passed, so the
                        // loop goes on to the next segment.
                        if (nextTimeFrame != -1) {
                            break;
                        }
                    } else {
                        // next time frame is the beginning of this time-segment
                        nextTimeFrame = getNextTimeFrame(nextSegment, nextColorTemperaturInKelvin, nextSegment.getStartTime());
                        break;
                    }
                }
            } else {
                // do we need to go to a higher color temperature?
                short nextColorTemperaturInKelvin = (short) (currentColorInKelvin + minimumDifferenceInKelvin);
                if (nextColorTemperaturInKelvin >= nextSegment.getStartKelvin() && nextColorTemperaturInKelvin < nextSegment.getStopKelvin()) {
                    if (time >= nextSegment.getStartTime() && time <= nextSegment.getStopTime()) {
                        // next time frame is this time-segment;
                        nextTimeFrame = getNextTimeFrame(nextSegment, nextColorTemperaturInKelvin, time);
                        if (nextTimeFrame != -1) {
                            break;
                        }
                    } else {
                        // next time frame is the beginning of this time-segment
                        nextTimeFrame = getNextTimeFrame(nextSegment, nextColorTemperaturInKelvin, nextSegment.getStartTime());
                        break;
                    }
                }
            }
        }

        if (nextTimeFrame == -1) {
            throw new RuntimeException("Could not find next time fragment");
        }

        // Returns the wait in seconds, which wraps across midnight when the minute found is
        // earlier than now, followed by that minute of the day.
        return new int[]{getTimeSpanInSeconds(time, nextTimeFrame), nextTimeFrame};
    }

    /**
     * Rotates the list so startingPoint comes first, followed by the items after it and then the
     * items before it, each group in list order. list[0] also marks that startingPoint has been
     * passed. For A,B,C,D starting at C the result is C,D,A,B.
     */
    private SinusCurveConfigurationItem[] getFutureSinusCurveConfiguration(SinusCurveConfigurationItem startingPoint) {
        SinusCurveConfigurationItem[] list = new SinusCurveConfigurationItem[sinusCurveConfiguration.size()];
        ArrayList<SinusCurveConfigurationItem> beforePointer = new ArrayList<SinusCurveConfigurationItem>();
        ArrayList<SinusCurveConfigurationItem> afterPointer = new ArrayList<SinusCurveConfigurationItem>();

        for (SinusCurveConfigurationItem configuration : sinusCurveConfiguration) {
            if (configuration != startingPoint) {
                if (list[0] != startingPoint) {
                    beforePointer.add(configuration);
                } else {
                    afterPointer.add(configuration);
                }
            } else {
                list[0] = startingPoint;
            }
        }

        int i = 1;
        for (SinusCurveConfigurationItem configuration : afterPointer) {
            list[i] = configuration;
            i++;
        }

        for (SinusCurveConfigurationItem configuration : beforePointer) {
            list[i] = configuration;
            i++;
        }

        return list;
    }

    /**
     * With f as the fraction of the way from start to stop Kelvin, the curve gives cos(pi*r) = 1 -
     * 2f at relative time r, so r = 0.5 - asin(1 - 2f)/pi. For segment 360-480 rising 2700 to 6500
     * with target 4600, f is 0.5, r is 0.5 and the minute is 420.
     */
    private int getNextTimeFrame(SinusCurveConfigurationItem segmentToUse, short targetColorInKelvin, int currentTime) {
        // invert the sinus curve of the segment to find when the target color is reached
        double tInterRel = ((double) targetColorInKelvin - segmentToUse.getStartKelvin()) / (segmentToUse.getStopKelvin() - segmentToUse.getStartKelvin());
        double x = 1 - 2 * tInterRel;
        double y = asin(x);
        double time = (-y / PI) + 0.5;
        time = time * (segmentToUse.getStopTime() - segmentToUse.getStartTime()) + segmentToUse.getStartTime();
        // The comparison uses the unrounded minute; the fractional part is dropped only on return.
        if (time < currentTime) {
            return -1;
        }
        return (int) time;
    }

    @Override
    public short getTemperatureColorInKelvin() {
        int currentTime = getCurrentTimeInMinuets();
        return getTemperatureColorInKelvin(currentTime);
    }

    @Override
    public short getTemperatureColorInKelvin(int time) {

        SinusCurveConfigurationItem configuration = getCurveSegment(time);

        // The sine coordinate runs from 0 to 1 and is scaled onto the segment's Kelvin span above
        // its lower end. For 360-480 rising 2700 to 6500 at minute 420, sin(0) = 0 gives
        // coordinate 0.5, so 0.5 * 3800 + 2700 = 4600.
        short kelvinValue = (short) (getSinusXCoordinate(time, configuration) * abs(configuration.getStartKelvin() - configuration.getStopKelvin()) + min(configuration.getStartKelvin(), configuration.getStopKelvin()));

        // round the kelvin value to the configured accuracy
        kelvinValue = roundKelvinValue(kelvinValue);

        // Rounding can push the value past the stop Kelvin, so it is clamped there; only the stop
        // side is bounded.
        if (configuration.isGoingDown() && kelvinValue < configuration.getStopKelvin()) {
            return configuration.getStopKelvin();
        } else if (!configuration.isGoingDown() && kelvinValue > configuration.getStopKelvin()) {
            return configuration.getStopKelvin();
        } else {
            return kelvinValue;
        }
    }

    @Override
    public boolean isInitialized() {
        // The list must be non-empty. The day counts as covered when the first start is 0 and the
        // last stop is 1440, or when the first start equals the last stop; only those two values
        // are read.
        if (sinusCurveConfiguration.isEmpty()) {
            return false;
        }
        final int startTime = sinusCurveConfiguration.get(0).getStartTime();
        int stop = 0;
        for (SinusCurveConfigurationItem configuration : sinusCurveConfiguration) {
            stop = configuration.getStopTime();
        }
        if (stop == MIDNIGHT && startTime == 0) {
            return true;
        }
        return !(startTime != stop);
    }

    /**
     * Sets the phase so the sine is at its peak (+pi/2) at startTime for a falling segment and at
     * its trough (-pi/2) for a rising one. With B = pi/length, it has moved half a period by
     * stopTime.
     */
    private double calculateCValue(int startTime, double bValue, boolean isGoingDown) {
        if (isGoingDown) {
            return (PI / 2) - (bValue * startTime);
        } else {
            return (-(PI / 2)) - (bValue * startTime);
        }
    }

    private double calculateBValue(int startTime, int stopTime) {
        return PI / (stopTime - startTime);
    }

    private double getSinusXCoordinate(int time, SinusCurveConfigurationItem configuration) {
        return (sin(configuration.getBvalue() * time + configuration.getCvalue()) + 1) / 2;
    }

    /**
     * Both ends are inclusive, so a minute shared by adjacent segments goes to the earlier one in
     * the list; returns null when no segment holds the time.
     */
    private SinusCurveConfigurationItem getCurveSegment(int time) {
        SinusCurveConfigurationItem configuration = null;
        for (SinusCurveConfigurationItem sigment : sinusCurveConfiguration) {
            if (time >= sigment.getStartTime() && time <= sigment.getStopTime()) {
                configuration = sigment;
                break;
            }
        }

        return configuration;
    }

    private void addSinusConfiguration(SinusCurveConfigurationItem configuration) {
        configuration.setBvalue(calculateBValue(configuration.getStartTime(), configuration.getStopTime()));
        configuration.setCvalue(calculateCValue(configuration.getStartTime(), configuration.getBvalue(), (configuration.getStopKelvin() < configuration.getStartKelvin())));
        sinusCurveConfiguration.add(configuration);
    }

    @Override
    public void addConfiguration(StringTokenizer encodedConfiguration) {
        // The remaining tokens are start minute, stop minute, start Kelvin and stop Kelvin. A
        // missing token throws NoSuchElementException and a non-number throws
        // NumberFormatException. Items are appended, and the wrap-around order and isInitialized
        // read list order as time order.
        encodedConfiguration.nextToken(); // skip the first token

        SinusCurveConfigurationItem configuration = new SinusCurveConfigurationItem();
        configuration.setStartTime(new Integer(encodedConfiguration.nextToken()));
        configuration.setStopTime(new Integer(encodedConfiguration.nextToken()));

        configuration.setStartKelvin(new Short(encodedConfiguration.nextToken()));
        configuration.setStopKelvin(new Short(encodedConfiguration.nextToken()));

        addSinusConfiguration(configuration);
    }

    /**
     * Minute of the day, from 0 to 1439, in local time of the default time zone.
     */
    private int getCurrentTimeInMinuets() {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        return hour * 60 + minute;
    }

    @Override
    public void setKelvinAccuracy(short kelvinAccuracy) {
        this.kelvinAccuracy = kelvinAccuracy;
    }

    /**
     * Adds half a step, then truncates with integer division. With accuracy 100 it adds 50, so
     * 4649 becomes 4600 and 4650 becomes 4700; an accuracy of 1 or less skips rounding.
     */
    private short roundKelvinValue(short kelvinValue) {
        if (kelvinAccuracy <= 1) {
            return kelvinValue;
        }
        return (short) (((kelvinValue + (5 * (kelvinAccuracy / 10))) / kelvinAccuracy) * kelvinAccuracy);
    }

    /**
     * At minute 1400 with a next minute of 30 the span wraps midnight: (1440 - 1400 + 30) * 60 =
     * 4200 seconds.
     */
    private int getTimeSpanInSeconds(int currentTime, int nextTimeFrame) {
        if (nextTimeFrame < currentTime) {
            return ((MIDNIGHT - currentTime) + nextTimeFrame) * 60;
        } else {
            return (nextTimeFrame - currentTime) * 60;
        }
    }
}
