/*
 * Runs a request/response exchange with the Nuvo device. The action supplies a first request, and
 * each response is fed back in and may produce the next request; null means no further request.
 */
package be.jalrovan.doip.audioip.nuvo.nuvoactions;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.audioip.nuvo.NuvoDriver;
import be.jalrovan.doip.audioip.nuvo.apiprotocol.NuvoRequest;
import be.jalrovan.doip.audioip.nuvo.apiprotocol.NuvoResponse;

import java.util.ArrayList;

public abstract class NuvoAction {


    public final NuvoRequest GetInitialRequest() {

        return GetFirstRequest();
    }


    /**
     * Returns the field itself, so callers see the live list as later responses add to it.
     */
    public ArrayList GetChannels() {
        return mChannels;
    }

    /**
     * Records each non-null response channel before the subclass runs, so channels build up over
     * the whole exchange, duplicates included. Any exception from the subclass is logged and
     * turned into a null request.
     */
    public final NuvoRequest ProcessResponse(final NuvoResponse response, NuvoDriver driver) {
        NuvoRequest request = null;
        try {
            if (response.GetChannel() != null)
                mChannels.add(response.GetChannel());
            request = ProcessResponseMessage(response, driver);
        } catch (Exception ex) {
            TDSMain.cu.log.error("Failed to process the response of a nuvo action.");
        }
        return (request);
    }

    protected abstract NuvoRequest ProcessResponseMessage(final NuvoResponse response, NuvoDriver driver);

    protected abstract NuvoRequest GetFirstRequest();

    public abstract String GetActionType();


    ArrayList mChannels = new ArrayList();


}
