/*
 * Parses a query-style string of key=value pairs joined by & into HeosParameters keyed by the
 * HeosParameter enum, keeping values as strings.
 */
package be.jalrovan.heosclient.util;

import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.heosclient.protocol.HeosParameter;
import be.jalrovan.heosclient.serialization.HeosParameters;

public class HeosUtil {
    private HeosUtil() {

    }

    public static HeosParameters parseHeosParameters(String parameterString) {
        HeosParameters heosParameters = new HeosParameters();
        // For example, "pid=5&level=30&foo" sets PID to "5" and LEVEL to "30", while "foo" has no
        // = and is only logged at debug level.
        String[] tuplesStrings = parameterString.split("&");
        for (String tupleString : tuplesStrings) {
            String[] keyValue = tupleString.split("=");
            // "level=" splits to one part and "a=b=c" to three, so both are skipped.
            if (keyValue.length == 2) {
                try {
                    // Keys are upper-cased to match enum constant names; an unknown key makes
                    // valueOf throw, and that pair is logged as a warning and dropped.
                    heosParameters.set(HeosParameter.valueOf(keyValue[0].toUpperCase()), keyValue[1]);
                } catch (IllegalArgumentException e) {
                    Logger.warn("HEOS message could not be interpreted (missing enum constant): " + keyValue[0].toUpperCase(), e);
                }
            } else {
                Logger.debug("HEOS no K/V (" + tupleString + ")");
            }
        }
        return heosParameters;
    }
}
