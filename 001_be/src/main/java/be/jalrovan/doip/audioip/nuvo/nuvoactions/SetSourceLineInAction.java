/*
 * Line-in input source, matching the zone name as the child subtitle at the first browse level.
 */
package be.jalrovan.doip.audioip.nuvo.nuvoactions;

public class SetSourceLineInAction extends SetSourceInputAction {

    public SetSourceLineInAction(String zoneName) {
        mUrl = "/stable/lineIn/";
        mBaseLevelCategory = zoneName;
    }

    public String toString() {
        return "SetSourcelineIn action";
    }

    @Override
    public String GetActionType() {
        return toString();
    }


}
