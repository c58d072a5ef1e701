/*
 * Sends one update to the grouping path, built from a source and a target context, and ignores the
 * reply by returning null.
 */
package be.jalrovan.doip.audioip.nuvo.nuvoactions;

import be.jalrovan.doip.audioip.nuvo.NuvoDriver;
import be.jalrovan.doip.audioip.nuvo.apicontent.NuvoContext;
import be.jalrovan.doip.audioip.nuvo.apicontent.NuvoUpdateChildrenParams;
import be.jalrovan.doip.audioip.nuvo.apiprotocol.NuvoRequest;
import be.jalrovan.doip.audioip.nuvo.apiprotocol.NuvoResponse;

public class NuvoSetGroupAction extends NuvoAction {
    /**
     * Both contexts are only read when the first request is built. Whatever the constructor
     * received, including null, is passed on to NuvoUpdateChildrenParams as it is.
     */
    NuvoContext mSourceContext = null;
    NuvoContext mTargetContext = null;

    public NuvoSetGroupAction(NuvoContext source, NuvoContext target) {
        mSourceContext = source;
        mTargetContext = target;
    }

    @Override
    protected NuvoRequest ProcessResponseMessage(final NuvoResponse response, NuvoDriver driver) {
        return null;
    }

    @Override
    protected NuvoRequest GetFirstRequest() {
        return new NuvoRequest("/stable/grouping/", new NuvoUpdateChildrenParams(mSourceContext, mTargetContext));
    }

    @Override
    public String GetActionType() {
        return "set group action";
    }
}
