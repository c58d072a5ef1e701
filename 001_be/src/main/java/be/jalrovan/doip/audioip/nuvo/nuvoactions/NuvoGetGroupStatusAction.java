/*
 * Browses the grouping path once and returns no follow-up request. The reply's channel is stored
 * on the driver as its group channel, and the whole reply is handed to the shared NuvoGroupManager
 * instance.
 */
package be.jalrovan.doip.audioip.nuvo.nuvoactions;

import be.jalrovan.doip.audioip.nuvo.NuvoDriver;
import be.jalrovan.doip.audioip.nuvo.NuvoGroupManager;
import be.jalrovan.doip.audioip.nuvo.apiprotocol.NuvoRequest;
import be.jalrovan.doip.audioip.nuvo.apiprotocol.NuvoResponse;

public class NuvoGetGroupStatusAction extends NuvoAction {
    @Override
    protected NuvoRequest ProcessResponseMessage(final NuvoResponse response, NuvoDriver driver) {
        driver.setGroupChannel(response.GetChannel());
        NuvoGroupManager theGroupManager = NuvoGroupManager.getInstance();
        theGroupManager.processResponse(response);
        return null;
    }

    @Override
    protected NuvoRequest GetFirstRequest() {
        return new NuvoRequest("/stable/grouping/", "browse");
    }

    @Override
    public String GetActionType() {
        return "get group action";
    }
}
