/*
 * Action that sends one request for a channel: a keepAlive request, or a close request when built
 * with the close flag set. Both kinds use the same params object built from the channel name. No
 * follow-up request is ever built from the reply, so the action consists of that single request.
 */
package be.jalrovan.doip.audioip.nuvo.nuvoactions;

import be.jalrovan.doip.audioip.nuvo.NuvoDriver;
import be.jalrovan.doip.audioip.nuvo.apiprotocol.NuvoKeepAliveParams;
import be.jalrovan.doip.audioip.nuvo.apiprotocol.NuvoRequest;
import be.jalrovan.doip.audioip.nuvo.apiprotocol.NuvoResponse;

public class NuvoKeepAliveAction extends NuvoAction {

    private String mChannel;
    /**
     * False by default, so the one-argument constructor always yields a keepAlive request rather
     * than a close request.
     */
    private boolean mClose = false;

    public NuvoKeepAliveAction(String channel) {
        mChannel = channel;
    }

    public NuvoKeepAliveAction(String channel, boolean close) {
        this(channel);
        mClose = close;
    }

    @Override
    protected NuvoRequest ProcessResponseMessage(NuvoResponse pResponse,
                                                 NuvoDriver pDriver) {
        return null;
    }

    @Override
    protected NuvoRequest GetFirstRequest() {
        NuvoRequest result;
        if (mClose) {
            result = new NuvoRequest("close",
                    new NuvoKeepAliveParams(mChannel));
        } else {
            result = new NuvoRequest("keepAlive",
                    new NuvoKeepAliveParams(mChannel));
        }
        return result;

    }

    @Override
    public String GetActionType() {
        return "keep alive action";
    }

}
