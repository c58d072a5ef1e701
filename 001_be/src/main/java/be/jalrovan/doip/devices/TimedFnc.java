/*
 * Timer-driven function device at a TIMED address with centrale 0. It switches on by activating
 * its function set with TIMED_ON and starting the inherited timer, and switches off by stopping
 * the timer and activating with 0. State -1 means on and 0 means off, and state changes reach
 * parents through updateParents.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.SetCommands;
import be.jalrovan.doip.constants.TTDevs;

import java.util.StringTokenizer;

public class TimedFnc extends TimerFunction {
    public TimedFnc(String dname, short dnbr) {
        super(dname, new TTAddress((byte)0x00, TTDevs.TIMED, dnbr));
    }

    @Override
    public void setOptions(StringTokenizer tok) {
        // skip the first two tokens before the base options
        tok.nextToken();
        tok.nextToken();
        super.setOptions(tok);
    }

    @Override
    public boolean deviceDo(int command, byte action, byte level, byte option, byte[] moreSettings) {
        if (checkDeviceLocked(command, action, level, option, moreSettings))
            return (getState() == level);
        // Past the lock check, this CPU claims the lock on all central units before acting.
        lockThis();
        synchronized (this) {
            // Without a function set there is no output to drive, so every command fails.
            if (mFncSet == null) {
                TDSMain.cu.log.warn("Timedfnc '" + this.getName() + "' has no output!");
                return false;
            }
            switch (command) {
                case 0:
                    return deviceOff(command, action, level, option, moreSettings);

                case 1:
                case 2:
                    // For commands 1 and 2, the action chooses: 0xFF switches on, 0 switches off,
                    // and any other value toggles.
                    switch (action) {
                        case (byte) 0xff: //on
                            return deviceOn(command, action, level, option, moreSettings);

                        case 0: //off
                            return deviceOff(command, action, level, option, moreSettings);

                        default:
                            return deviceToggle(action, level, option, moreSettings);
                    }

                case 3:
                    // Command 3 works as a query: it succeeds only when the state is -1.
                    if (getState() == -1) //all modes on
                        return true;
                    break;
                case 5:
                case 7:
                case 255:
                    return deviceOn(command, action, level, option, moreSettings);
                default:
                    return false;
            }
            return false;
        }
    }

    @Override
    protected boolean deviceOn(int cmd, byte act, byte lvl, byte opt, byte[] data) {
        // Success means the state reads -1 after activation.
        ActivateOutput(SetCommands.TIMED_ON);
        startTimer();
        return getState() == -1;
    }

    @Override
    public boolean deviceOff(int cmd, byte act, byte lvl, byte opt, byte[] data) {
        // The timer is stopped before the output is activated with command 0.
        stopWithoutWait();
        ActivateOutput(0);
        return getState() == 0;
    }

    private void ActivateOutput(int cmd) {
        // Same notify-on-change pattern as TTDevice.deviceDo; checkState runs first so any
        // override can refresh the state before the comparison.
        byte tempstate = getState();
        TDSMain.cu.log.tds("A;" + this.adr.getLogString() + ";" + mFncSet.mOutp.adr.getLogString() + ";" + cmd + ";" + mFncSet.getFunctionSetActionLogString());
        mFncSet.Activate(cmd);
        checkState();
        if (getState() != tempstate) {
            updateParents((short) 1);
        }
    }

    @Override
    protected boolean deviceToggle(byte act, byte lvl, byte opt, byte[] data)
    {
        // Chooses by the current state: from -1 it switches off with command 0, otherwise on with
        // command 255.
        if (getState() == -1)
            return deviceOff(0, act, lvl, opt, data);
        else
            return deviceOn(255, act, lvl, opt, data);
    }

}
