/*
 * Function set that also carries an option byte, which it passes with action and level to its
 * output's Do.
 */
package be.jalrovan.doip.devices;

/**
 * Functionset met optie
 */
public class OptFncSet extends TTFncSet
{
    public byte mOpt;
    public OptFncSet(TTDevice o, byte act, byte lvl, byte opt)
    {
        super(o,act,lvl);
        mOpt = opt;
    }

    public boolean Activate(int command)
    {
        return mOutp.Do(command, mAct, mLvl,mOpt);
    }
}
