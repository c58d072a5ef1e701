/*
 * Selects a Deezer source through its Playlists category. The index is 1-based, so index 3 opens
 * child 2 and the no-argument default opens child 0.
 */
package be.jalrovan.doip.audioip.nuvo.nuvoactions;

public class SetSourceDeezerAction extends SetSourceAction {
    public SetSourceDeezerAction() {
        this(1);
    }

    public SetSourceDeezerAction(int index) {
        mUrl = "/stable/deezer/";
        mBaseLevelCategory = "Playlists";
        mLevel1 = index - 1;

    }

    @Override
    public String toString() {
        return "SetSourceDeezerAction action";
    }

    @Override
    public String GetActionType() {
        return toString();
    }


}
