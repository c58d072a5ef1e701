/*
 * Sends one "invoke" request to the path given at construction and ignores the reply, returning
 * null so nothing follows.
 */
package be.jalrovan.doip.audioip.nuvo.nuvoactions;

import be.jalrovan.doip.audioip.nuvo.NuvoDriver;
import be.jalrovan.doip.audioip.nuvo.apiprotocol.NuvoRequest;
import be.jalrovan.doip.audioip.nuvo.apiprotocol.NuvoResponse;

public class NuvoBasicAction extends NuvoAction {
    public NuvoBasicAction(String url) {
        mUrl = url;
    }

    @Override
    protected NuvoRequest ProcessResponseMessage(final NuvoResponse response, NuvoDriver driver) {

        return null;
    }

    @Override
    protected NuvoRequest GetFirstRequest() {
        return new NuvoRequest(mUrl, "invoke");
    }

    @Override
    public String GetActionType() {
        // Includes the path, so basic actions on different paths report different types.
        return "Basic action: " + mUrl;
    }

    String mUrl;

}
