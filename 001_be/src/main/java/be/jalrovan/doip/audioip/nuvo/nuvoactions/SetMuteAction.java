/*
 * Action that sends a single value update of boolean true to the volume path, and builds nothing
 * further from the reply.
 */
package be.jalrovan.doip.audioip.nuvo.nuvoactions;

import be.jalrovan.doip.audioip.nuvo.NuvoDriver;
import be.jalrovan.doip.audioip.nuvo.apicontent.NuvoUpdateValueParams;
import be.jalrovan.doip.audioip.nuvo.apicontent.NuvoValue;
import be.jalrovan.doip.audioip.nuvo.apiprotocol.NuvoRequest;
import be.jalrovan.doip.audioip.nuvo.apiprotocol.NuvoResponse;

public class SetMuteAction extends NuvoAction {

    @Override
    protected NuvoRequest ProcessResponseMessage(NuvoResponse pResponse,
                                                 NuvoDriver pDriver) {
        // No follow-up request is built from the reply.
        return null;
    }

    @Override
    protected NuvoRequest GetFirstRequest() {
        return new NuvoRequest("/stable/av/volume",
                new NuvoUpdateValueParams(new NuvoValue(true)));
    }

    @Override
    public String GetActionType() {
        return "mute action";
    }

}
