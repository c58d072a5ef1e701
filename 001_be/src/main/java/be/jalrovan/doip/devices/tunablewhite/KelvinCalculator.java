package be.jalrovan.doip.devices.tunablewhite;

public class KelvinCalculator {

  /**
   * Converts a temperature into monochrome CH1 and CH2 dimmer values.
   *
   * @param kelvin     The temperature in kelvin.
   * @param brightness The brightness (0-100).
   * @return The CH1 and CH2 dimmer values (0-100).
   */
  public static byte[] toDimLevels(int kelvin, int brightness, short minimumKelvin, short maximumKelvin) {
    // 0 at minimumKelvin, 1 at maximumKelvin. The two limits must differ.
    double normalizedKelvin = (double) (kelvin - minimumKelvin) / (maximumKelvin - minimumKelvin);
    // The constant is about 1/ln(2001), so at either end of the range one channel equals
    // brightness. At brightness 100, the midpoint gives ln(1001) * 13.155, about 90.9, which
    // truncates to 90 for both channels.
    double scaleFactor = brightness * 0.1315546732;

    double CH1DimLevel = Math.log(2000.0 * (1 - normalizedKelvin) + 1) * scaleFactor;
    double CH2DimLevel = Math.log(2000.0 * normalizedKelvin + 1) * scaleFactor;

    return new byte[]{(byte) CH1DimLevel, (byte) CH2DimLevel};
  }

  /**
   * Converts monochrome CH1 and CH2 dimmer values to temperature in kelvin.
   *
   * @param CH1DimLevel The CH1 dim level (0-100).
   * @param CH2DimLevel The CH2 dim level (0-100).
   * @return An integer array containing the temperature in kelvin as first element and the brightness as second.
   */
  public static int[] fromDimLevels(int CH1DimLevel, int CH2DimLevel, short minimumKelvin, short maximumKelvin) {
    int Tmin = minimumKelvin;
    int Tmax = maximumKelvin;
    int dT = 128;
    double T = 0;
    int maxIterations = 10;

    // Coarse-to-fine search. The first pass scans the full range in 128 K steps. Each later pass
    // scans ±2·dT around the last estimate with dT halved, bottoming out at 1.
    for (int i = 0; i < maxIterations; i++) {
      T = estimateKelvin(CH1DimLevel, CH2DimLevel, Tmin, Tmax, dT, 1E-3, minimumKelvin, maximumKelvin);
      Tmin = (int) (T - 2 * dT);
      Tmax = (int) (T + 2 * dT);
      dT = Math.max(1, dT / 2);
    }

    T = (int) T;
    int estimatedBrightness = 0;
    double minError = Double.MAX_VALUE;
    // Brightness 0..100 is tried.
    for (int tempB = 0; tempB <= 100; tempB++) {
      byte[] tmpB = toDimLevels((int) T, tempB, minimumKelvin, maximumKelvin);
      double error = Math.pow((CH1DimLevel - tmpB[0]), 2) + Math.pow(CH2DimLevel - tmpB[1], 2);
      if (error < minError) {
        estimatedBrightness = tempB;
        minError = error;
      }
    }
    return new int[]{(int) T, estimatedBrightness};
  }

  /**
   * Averages the temperatures whose dim levels lie within E of the given ones,
   * doubling E until at least one matches.
   */
  private static double estimateKelvin(double CH1DimLevel, double CH2DimLevel, int Tmin, int Tmax, int dT, double E, short minimumKelvin, short maximumKelvin) {
    double T = 0;
    double N = 0;

    for (int tempT = Tmin; tempT < Tmax; tempT += dT) {
      for (int tempB = 0; tempB <= 100; tempB++) {
        byte[] tmpB = toDimLevels(tempT, tempB, minimumKelvin, maximumKelvin);
        double error = Math.pow((CH1DimLevel - tmpB[0]), 2) + Math.pow(CH2DimLevel - tmpB[1], 2);
        if (error < E) {
          T += tempT;
          N++;
        }
      }
    }

    // Dim levels are integers, so the starting tolerance of 1E-3 accepts only exact matches. Ten
    // doublings (1.024) allow one channel to be off by one.
    if (N == 0) return estimateKelvin(CH1DimLevel, CH2DimLevel, Tmin, Tmax, dT, E * 2, minimumKelvin, maximumKelvin);

    return T / N;
  }
}
