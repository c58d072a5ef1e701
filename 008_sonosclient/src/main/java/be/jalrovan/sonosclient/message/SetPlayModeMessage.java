/*
 * Builds the AV transport request that sets the play mode from separate shuffle and repeat flags.
 */
package be.jalrovan.sonosclient.message;

import be.jalrovan.audiointerface.message.SetShuffleAndRepeatMessage;
import be.jalrovan.sonosclient.protocol.SonosParameter;
import be.jalrovan.sonosclient.protocol.SonosValue;

public class SetPlayModeMessage extends AvTransportControlMessage
        implements SetShuffleAndRepeatMessage {

    public SetPlayModeMessage(boolean shuffle, boolean repeat) {
        super(SonosValue.SET_PLAY_MODE.toString());
        set(SonosParameter.INSTANCEID, SonosValue.DEFAULT_INSTANCEID);
        set(SonosParameter.NEW_PLAY_MODE, shuffleRepeatValue(shuffle, repeat));
    }

    /**
     * Maps the two flags onto a single play mode value: both true gives SHUFFLE, shuffle alone
     * gives SHUFFLE_NOREPEAT, repeat alone gives REPEAT, neither gives NORMAL. For example (true,
     * false) falls past the first test and returns SHUFFLE_NOREPEAT.
     */
    private static String shuffleRepeatValue(boolean shuffle, boolean repeat) {
        if (shuffle && repeat) {
            return SonosValue.SHUFFLE.toString();
        } else if (shuffle) {
            return SonosValue.SHUFFLE_NOREPEAT.toString();
        } else if (repeat) {
            return SonosValue.REPEAT.toString();
        } else {
            return SonosValue.NORMAL.toString();
        }
    }
}
