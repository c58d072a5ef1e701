/*
 * Recovers a brightness and a colour temperature from warm and cold dimmer percentages over a
 * configured temperature range. Brightness is found by bisection, and the temperature is then
 * derived from the lower channel at that brightness. Both results are rounded into a KelvinResult.
 */
package be.jalrovan.doip.devices.tunablewhite;

public class KelvinInverter {
    private final short maximumTemperature;
    private final short minimumTemperature;
    private final short temperatureRange;

    public static final double BRIGHTNESS_ACCURACY = 0.1d;

    private class Color {
        public short Temperature;
        private short lastTemperature;
        public byte Brightness;

        public Color() {
            Temperature = lastTemperature;
            Brightness = 0;
        }

        public Color(byte brightness) {
            Temperature = lastTemperature;
            Brightness = brightness;
        }

        public Color(short temperature, byte brightness) {
            Temperature = temperature;
            Brightness = brightness;
            lastTemperature = temperature;
        }
    }

    public KelvinInverter(short minimumTemperature, short maximumTemperature) {
        this.maximumTemperature = maximumTemperature;
        this.minimumTemperature = minimumTemperature;
        this.temperatureRange = (short) (maximumTemperature - minimumTemperature);
    }

    public KelvinResult getKelvinValue(KelvinDimmerPercentages percentages) {
        // Both channels at zero return the shared zero result instead of searching.
        if (percentages.Warm == 0 && percentages.Cold == 0) {
            return KelvinResult.NoReult;
        }

        double brightnessAsDouble = binarySearchBrightness(percentages);
        byte brightness = (byte) Math.round(brightnessAsDouble);
        short temperature = (short) Math.round(calculateTemperature(percentages, brightnessAsDouble));

        return new KelvinResult(brightness, temperature);
    }

    private double binarySearchBrightness(KelvinDimmerPercentages percentages) {
        double left = 0d;
        double right = 100d;

        // Starting from 0 to 100, the interval is halved until it is narrower than 0.1, which
        // takes 10 halvings. The midpoint of the final interval is returned.
        while (right - left >= BRIGHTNESS_ACCURACY) {
            double middle = (left + right) / 2;
            double relativeTemperatureError = calculateRelativeTemperatureError(percentages, middle);

            if (relativeTemperatureError < 0) {
                left = middle;
            } else {
                right = middle;
            }
        }

        return (left + right) / 2;
    }

    private double calculateRelativeTemperatureError(KelvinDimmerPercentages percentages, double brightness) {
        // This is zero when 2001^(warm/b) plus 2001^(cold/b) equals 2002. It rises as b grows, so
        // a negative value means b is too low, which is what the bisection depends on.
        return 2002 - Math.pow(2001, percentages.Warm / brightness) - Math.pow(2001, percentages.Cold / brightness);
    }

    private double calculateTemperature(KelvinDimmerPercentages percentages, double brightness) {
        // The lower channel is measured from its end of the range. With range 2700 to 6500, warm 0
        // gives 6500 minus (2001^0 - 1)/2000 × 3800, which is 6500.
        return percentages.Warm < percentages.Cold ?
                maximumTemperature - calculateRelativeTemperature(percentages.Warm, brightness) :
                minimumTemperature + calculateRelativeTemperature(percentages.Cold, brightness);
    }

    private double calculateRelativeTemperature(byte percentage, double brightness) {
        return (Math.pow(2001, percentage / brightness) - 1) / 2000 * temperatureRange;
    }
}
