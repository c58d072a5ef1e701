/*
 * Browses the av path once and returns no follow-up request.
 */
package be.jalrovan.doip.audioip.nuvo.nuvoactions;

import be.jalrovan.doip.audioip.nuvo.NuvoDriver;
import be.jalrovan.doip.audioip.nuvo.apiprotocol.NuvoRequest;
import be.jalrovan.doip.audioip.nuvo.apiprotocol.NuvoResponse;

/**
 * This class is used to fetch the player status (e.g. what is it playing)
 */

public class NuvoGetStatusAction extends NuvoAction {


    @Override
    protected NuvoRequest GetFirstRequest() {
        return new NuvoRequest("/stable/av/", "browse");
    }

    @Override
    protected NuvoRequest ProcessResponseMessage(NuvoResponse response, NuvoDriver driver) {
        // The reply updates the driver's zone, and its channel becomes the driver's channel. This
        // is a separate field from the group channel that the grouping browse sets.
        response.UpdateReplyToAudioZone(driver.getZone());
        driver.setChannel(response.GetChannel());
        return null;
    }

    @Override
    public String GetActionType() {
        return "Get status action";
    }


}
