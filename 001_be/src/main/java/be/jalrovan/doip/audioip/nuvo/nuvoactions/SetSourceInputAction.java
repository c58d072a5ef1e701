/*
 * Base class for input sources such as line in and Bluetooth, where only the first browse level
 * matters. ProcessLevel0 looks up the child whose subtitle equals mBaseLevelCategory, which the
 * shown subclasses set to the zone name, and builds the next request from that child. The deeper
 * levels return null, so no request follows the first selection.
 */
package be.jalrovan.doip.audioip.nuvo.nuvoactions;

import be.jalrovan.doip.audioip.nuvo.NuvoDriver;
import be.jalrovan.doip.audioip.nuvo.apiprotocol.NuvoRequest;
import be.jalrovan.doip.audioip.nuvo.apiprotocol.NuvoResponse;
import be.jalrovan.doip.audioip.nuvo.exceptions.NoItemException;
import be.jalrovan.doip.audioip.nuvo.exceptions.NoSuchChildException;

public abstract class SetSourceInputAction extends SetSourceAction {
    protected NuvoRequest ProcessLevel2(NuvoResponse pResponse,
                                        NuvoDriver pDriver) throws NoSuchChildException,
            NoItemException {
        return null;
    }

    protected NuvoRequest ProcessLevel1(NuvoResponse pResponse,
                                        NuvoDriver pDriver) throws NoSuchChildException,
            NoItemException {
        return null;

    }

    protected NuvoRequest ProcessLevel0(NuvoResponse pResponse,
                                        NuvoDriver pDriver) throws NoSuchChildException,
            NoItemException {
        // Falls back to index 0 when no child subtitle matches, so an unknown zone name selects
        // the first child instead of failing.
        int childIndex = 0;
        try {
            childIndex = pResponse.GetChildIndexBySubTitle(mBaseLevelCategory);
        } catch (NoSuchChildException e) {
        }

        // This constructor may still throw NoSuchChildException or NoItemException, which
        // propagate to the caller.
        return new NuvoRequest(childIndex, pResponse);
    }

}
