/*
 * Changes the volume with one request, either an absolute value or a signed adjust step. On the
 * first reply, if the change raises the volume and mMute is TRUE, one more request sets the value
 * false on the volume path. Later replies produce nothing.
 */
package be.jalrovan.doip.audioip.nuvo.nuvoactions;

import be.jalrovan.doip.audioip.nuvo.NuvoDriver;
import be.jalrovan.doip.audioip.nuvo.apicontent.NuvoUpdateValueParams;
import be.jalrovan.doip.audioip.nuvo.apicontent.NuvoValue;
import be.jalrovan.doip.audioip.nuvo.apiprotocol.NuvoRequest;
import be.jalrovan.doip.audioip.nuvo.apiprotocol.NuvoResponse;

public class SetVolumeUpDownAction extends NuvoAction {
    private int mStepSize = 1;
    private boolean mSet = false;

    /**
     * Values outside 0..100 are clamped, so -5 becomes 0. The result is sent as an absolute level
     * rather than as a step.
     */
    public SetVolumeUpDownAction(byte volumePercentage, Boolean mute) {
        if (volumePercentage > 100)
            volumePercentage = 100;
        if (volumePercentage < 0)
            volumePercentage = 0;
        mStepSize = volumePercentage;
        mSet = true;
        mMute = mute;
    }

    public SetVolumeUpDownAction(boolean up, Boolean mute) {
        mUp = up;
        mMute = mute;
    }

    public SetVolumeUpDownAction(boolean up, int stepSize, Boolean mute) {
        mStepSize = stepSize;
        mUp = up;
        mMute = mute;
    }

    @Override
    protected NuvoRequest GetFirstRequest() {
        NuvoRequest result;
        if (mSet) {
            result = new NuvoRequest("/stable/av/volume", new NuvoUpdateValueParams(new NuvoValue(mStepSize)));
        } else {
            int stepSize = mStepSize;
            // Down makes the step negative, so a step of 5 is sent as adjust -5.
            if (!mUp)
                stepSize *= -1;
            result = new NuvoRequest("/stable/av/volume", new NuvoUpdateValueParams("adjust", stepSize));
        }
        return result;
    }

    @Override
    protected NuvoRequest ProcessResponseMessage(NuvoResponse response, NuvoDriver driver) {

        if (mResponseSent == false) {
            mResponseSent = true;
            // A null mMute is checked first, so the unboxing comparison can't throw. Setting an
            // absolute 0 never triggers the extra request.
            if (((!mSet && mUp) || (mSet && mStepSize > 0)) && mMute != null && mMute == true) {
                return new NuvoRequest("/stable/av/volume", new NuvoUpdateValueParams(new NuvoValue(false)));
            }
        }

        return null;
    }

    boolean mResponseSent = false;
    boolean mUp = true;
    @Override
    public String GetActionType() {
        return "Volume action, up = "+mUp;
    }

    Boolean mMute = null;

}
