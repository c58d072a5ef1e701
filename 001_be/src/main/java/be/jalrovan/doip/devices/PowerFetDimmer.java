/*
 * A dimmer that also keeps a curve id, an edge type and a curve value, fixed at construction and
 * exposed through read-only getters.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.doip.devices.dimmers.Dimmer;

public class PowerFetDimmer extends Dimmer {
    private int mCurveId;
    private int mEdgeType;
    private short mCurveValue;

    public PowerFetDimmer(byte centrale, String dname, short dnbr, byte index, byte minimumLevel, int curveId, int edgeType, short curveValue) {
        super(centrale, dname, dnbr, index, minimumLevel);
        mCurveId = curveId;
        mEdgeType = edgeType;
        mCurveValue = curveValue;
    }

    public int getmCurveId() {
        return mCurveId;
    }

    public int getmEdgeType() {
        return mEdgeType;
    }

    public short getCurveValue() {
        return mCurveValue;
    }
}
