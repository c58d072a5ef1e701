/*
 * Action that stops or pauses playback by browsing the AV node and invoking its stop child, or
 * else its pause child. Only the first response is handled, guarded by mResponseSent, and later
 * responses yield no request. If neither child exists, a direct pause invoke is sent instead.
 */
package be.jalrovan.doip.audioip.nuvo.nuvoactions;

import be.jalrovan.doip.audioip.nuvo.NuvoDriver;
import be.jalrovan.doip.audioip.nuvo.apiprotocol.NuvoRequest;
import be.jalrovan.doip.audioip.nuvo.apiprotocol.NuvoResponse;
import be.jalrovan.doip.audioip.nuvo.exceptions.NoItemException;
import be.jalrovan.doip.audioip.nuvo.exceptions.NoSuchChildException;

public class StopPauseAction extends NuvoAction {

    /**
     * Set on the first response so that a repeated call returns null rather than sending a second
     * command.
     */
    boolean mResponseSent = false;

    @Override
    protected NuvoRequest GetFirstRequest() {
        return new NuvoRequest("/stable/av/", "browse");
    }

    @Override
    protected NuvoRequest ProcessResponseMessage(NuvoResponse pResponse, NuvoDriver pDriver) {

        if (mResponseSent)
            return null;
        mResponseSent = true;

        // Stop is preferred; pause is tried only when no child has the id stop.
        int childIndex = 0;
        try {
            childIndex = pResponse.GetChildIndexById("stop");
        } catch (NoSuchChildException e) {
            try {
                childIndex = pResponse.GetChildIndexById("pause");
            } catch (NoSuchChildException f) {
                // Neither child is listed, so the pause path is invoked directly.
                return new NuvoRequest("/stable/av/pause", "invoke");
            }
        }
        try {
            return new NuvoRequest(childIndex, pResponse);
        } catch (NoSuchChildException | NoItemException e) {
            return null;
        }
    }

    @Override
    public String GetActionType() {
        return "Stop action";
    }

}
