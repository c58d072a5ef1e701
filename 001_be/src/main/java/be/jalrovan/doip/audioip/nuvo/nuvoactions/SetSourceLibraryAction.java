/*
 * Library source action that opens the imported playlists category and picks a playlist by its
 * one-based preset number.
 */
package be.jalrovan.doip.audioip.nuvo.nuvoactions;

public class SetSourceLibraryAction extends SetSourceAction {

    public SetSourceLibraryAction() {
        this(1);
    }

    public SetSourceLibraryAction(int preset) {
        mUrl = "/stable/library/";
        mBaseLevelCategory = "Imported Playlists";
        // Stored zero-based: preset 1 gives 0 and preset 3 gives 2; no range check is made here.
        mLevel1 = preset - 1;
    }

    public String toString() {
        return "SetSourceLibraryAction action";
    }

    @Override
    public String GetActionType() {
        return toString();
    }

}
