/*
 * TuneIn source action that opens the favorites category and selects a station by one-based
 * preset. Unlike the library action, it overrides the second level so that no request follows the
 * preset choice.
 */
package be.jalrovan.doip.audioip.nuvo.nuvoactions;

import be.jalrovan.doip.audioip.nuvo.NuvoDriver;
import be.jalrovan.doip.audioip.nuvo.apiprotocol.NuvoRequest;
import be.jalrovan.doip.audioip.nuvo.apiprotocol.NuvoResponse;
import be.jalrovan.doip.audioip.nuvo.exceptions.NoItemException;
import be.jalrovan.doip.audioip.nuvo.exceptions.NoSuchChildException;

public class SetSourceTuneInAction extends SetSourceAction {
    public SetSourceTuneInAction() {
        this(1);
    }

    public SetSourceTuneInAction(int preset) {
        mUrl = "/stable/tuneIn/";
        mBaseLevelCategory = "My Favorites";
        // Preset 1 maps to index 0, so the default constructor picks the first favorite.
        mLevel1 = preset - 1;
    }

    public String toString() {
        return "SetSourceTuneIn action";
    }

    @Override
    protected NuvoRequest ProcessLevel2(NuvoResponse pResponse, NuvoDriver pDriver) throws NoSuchChildException, NoItemException {
        return null;
    }

    @Override
    public String GetActionType() {
        return toString();
    }
}
