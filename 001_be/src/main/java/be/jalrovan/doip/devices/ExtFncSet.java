/*
 * Adds a byte payload to an option function set, passing it to the device on activation and using
 * its first byte as the condition.
 */
package be.jalrovan.doip.devices;

public class ExtFncSet extends OptFncSet
{
    public byte[] mData;
    public ExtFncSet(TTDevice o, byte act, byte lvl, byte opt, byte[] data)
    {
        super(o, act, lvl, opt);
        mData = data;
    }
    
    @Override
    public boolean Activate(int command)
    {
        return mOutp.Do(command, mAct, mLvl, mOpt, mData);
    }

    @Override
    public byte GetCondition()
    {
        // A null or empty payload falls back to the inherited condition.
        if (mData != null && mData.length > 0) return mData[0];
        else return super.GetCondition();
    }
}
