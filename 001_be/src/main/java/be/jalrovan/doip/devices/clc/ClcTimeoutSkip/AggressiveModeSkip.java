/*
 * Chooses how many sensor events to ignore after a controller change: 3 if the last dimmer change
 * was under 12000 ms ago, otherwise by the size of the dim delta.
 */
package be.jalrovan.doip.devices.clc.ClcTimeoutSkip;

public class AggressiveModeSkip implements SkipModeInterface {
    private LastDimmerChangeTimeInterface lastDimmerChangeTimeProvider;

    public AggressiveModeSkip(LastDimmerChangeTimeInterface lastDimmerChangeTimeProvider) {
        this.lastDimmerChangeTimeProvider = lastDimmerChangeTimeProvider;
    }

    @Override
    public int getChangesToSkip(int deltaDimValue) {
        long millisSinceLastChange = System.currentTimeMillis() - lastDimmerChangeTimeProvider.getLastDimmerChangeTime();
        if (millisSinceLastChange < 4 * 3000){
            // A dimmer change within the last 12 seconds: skip the most events
            return 3;
        } else {
            // Bigger changes skip more sensor events
            if (deltaDimValue >= 10){
                // Example: 20 s since the last change with delta 5 gives 1, and delta 1 gives 0,
                // so the first sensor event acts.
                return 2;
            } else if (deltaDimValue >= 2){
                return 1;
            } else {
                return 0;
            }
        }
    }
}
