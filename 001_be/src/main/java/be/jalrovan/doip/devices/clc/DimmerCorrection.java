/*
 * Bends a dimmer percentage by a signed correction along straight segments through a knee point
 * near 10. Percentages at or below 1, and those not below conversionPoint, pass through unchanged.
 */
package be.jalrovan.doip.devices.clc;

class DimmerCorrection {

    final static byte CORRECTION_SCALING_STARTING_POINT = 1;
    final static byte CORRECTION_SCALING_MAXIMUM_POINT = 10;

    private DimmerCorrection() {
    }

    /**
     * Positive correction 4, percentage 5, conversionPoint 50: the line from (1,1) to (10,14) has
     * slope 13/9, giving 6.78, which rounds to 7. Percentage 20 instead uses the line from (50,50)
     * to (10,14), slope 0.9, giving 23.
     */
    static byte kiteCorrection(int correction, byte percentage, byte conversionPoint) {
        if (correction == 0) {
            return percentage;
        } else {
            double outputValue = percentage;
            if (percentage > CORRECTION_SCALING_STARTING_POINT && conversionPoint > percentage) {
                // Creating the edges of the dimmer
                double x1;
                double x2;
                double y1;
                double y2;

                if (correction > 0) {
                    x2 = CORRECTION_SCALING_MAXIMUM_POINT;
                    y2 = CORRECTION_SCALING_MAXIMUM_POINT + correction;
                    if (percentage <= CORRECTION_SCALING_MAXIMUM_POINT) {
                        x1 = CORRECTION_SCALING_STARTING_POINT;
                        y1 = CORRECTION_SCALING_STARTING_POINT;
                    } else {
                        // The start of the dimmer we need to correct
                        x1 = conversionPoint;
                        y1 = conversionPoint;
                    }
                } else {
                    // A negative correction moves the knee along x instead: correction -4 puts it
                    // at (14,10), so percentage 20 follows slope 40/36 and becomes 17.
                    x2 = CORRECTION_SCALING_MAXIMUM_POINT - correction;
                    y2 = CORRECTION_SCALING_MAXIMUM_POINT;
                    if (percentage <= x2) {
                        x1 = CORRECTION_SCALING_STARTING_POINT;
                        y1 = CORRECTION_SCALING_STARTING_POINT;
                    } else {
                        x1 = conversionPoint;
                        y1 = conversionPoint;
                    }
                }
                double slope = (y1 - y2) / (x1 - x2);
                outputValue = slope * (percentage - x1) + y1;
                outputValue = (int) Math.round(outputValue);
            }

            return (byte) outputValue;
        }
    }
}
