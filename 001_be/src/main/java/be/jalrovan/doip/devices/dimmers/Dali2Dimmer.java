/*
 * Models a dimmer channel that can be driven by plain level, tunable-white colour temperature or
 * RGB colour, and turns incoming commands into bus messages sent with sendMessage. deviceDo is the
 * entry point: it forwards or filters each command, estimates where a running fade currently is,
 * then dispatches to deviceOn, deviceOff or deviceToggle. Those call setBrightness,
 * setTemperatureColor or setRgbColor, which update the stored level, colours and mode and build
 * the message. Level feedback arrives through setState, and peer units exchange state through the
 * 8-byte ethernet report. Fade timing is shared through lastBrightness, the current level,
 * dimmingTargetTime and the per-step ramp time.
 */
package be.jalrovan.doip.devices.dimmers;

import be.jalrovan.Globals;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.GenCons;
import be.jalrovan.doip.queue.BusCommands;
import be.jalrovan.doip.queue.TDSBackupQueue;
import be.jalrovan.doip.queue.TDSUpdateQueue;
import be.jalrovan.javahelperclasses.UByte;

import java.util.Arrays;

public class Dali2Dimmer extends Dimmer {

    /**
     * Mode codes kept in dimmerMode; only RGB_MODE survives a backup, in bit 7 of the backup byte.
     */
    public static final byte RGB_MODE = 2;
    public static final byte TW_MODE = 1;
    public static final byte INIT_MODE = 0;

    /**
     * Set by setTemperatureColor and setRgbColor, by the ethernet report and, for RGB only, by the
     * backup.
     */
    private byte dimmerMode;

    /**
     * Cleared at the start of each deviceDo and set when a handler changes the level, so deviceDo
     * knows to restart the fade timer.
     */
    private boolean brighnessChanged;
    /**
     * Code of the last action or message built; message builders overwrite it, and continuous
     * dimming logic and fade estimates read it.
     */
    private byte lastAction;
    /**
     * Level at the start of the current fade; with the current level as target it gives the fade
     * direction and size.
     */
    private byte lastBrightness;
    /**
     * Last non-zero level, used to switch back on; starts at 100 and is raised to at least 10
     * where it is used.
     */
    private byte lastActiveBrightness;
    /**
     * Shared all-zero colour used to mean no RGB colour; setCurrentRgbColor stores this array
     * itself, not a copy.
     */
    public static byte[] BlackColor = new byte[]{0, 0, 0};
    private byte[] currentRgbColor = new byte[3];
    /**
     * Two bytes of colour temperature, high byte first as read by UByte.BytesToShort;
     * GenCons.NoTemperatureColor means none is set.
     */
    private byte[] currentTemperatureColor = new byte[2];
    /**
     * Wall-clock time in milliseconds when the current fade should end; -1 after a stop, and 0
     * before any fade, so the remaining time is then negative.
     */
    private long dimmingTargetTime;
    /**
     * Milliseconds per one percent step, taken from Globals.RAMP_SPEEDS_100_STEPS; a fade of diff
     * percent lasts diff times this value.
     */
    private int dimmingTimmingIn100Miliseconds;
    private byte lastContinuesDimmingDirection = 0;
    private short ballastKelvinMinimum = 0;
    private short ballastKelvinMaximum = 0;
    /**
     * When true, setState ignores feedback equal to the current level; a stop command clears it so
     * the next feedback is always taken.
     */
    private boolean skipFeedbackFromInterface = true;

    public Dali2Dimmer(byte cen, String dname, short dnbr, byte index, byte minimumLevel) {
        super(cen, dname, dnbr, index, minimumLevel);

        // Copies the constant so the instance never writes into GenCons.NoTemperatureColor through
        // its own array.
        System.arraycopy(GenCons.NoTemperatureColor, 0, this.currentTemperatureColor, 0, GenCons.NoTemperatureColor.length);
        this.setLastActiveBrightness((byte) 100);
    }

    public byte getDimmerMode() {
        return this.dimmerMode;
    }

    private void setDimmerMode(byte value) {
        this.dimmerMode = value;

    }

    public byte getLastAction() {
        return this.lastAction;
    }

    public byte[] getCurrentRgbColor() {
        return currentRgbColor;
    }

    public byte[] getCurrentTemperatureColor() {
        return currentTemperatureColor;
    }

    public void setCurrentTemperatureColor(byte[] newTemperatureColor)
    {
        this.currentTemperatureColor = newTemperatureColor;
    }

    public byte getLastContinuesDimmingDirection() {
        return this.lastContinuesDimmingDirection;
    }

    private void setLastContinuesDimmingDirection(byte lastDimmingDirection) {
        this.lastContinuesDimmingDirection = lastDimmingDirection;
    }

    @Override
    public void initialize(boolean starting) {
        // Only the central unit that owns this device address pushes its state to parents.
        if (TDSMain.cu.getCpu() == adr.centrale) {
            updateParents((short) 1);
        }
    }

    /**
     * Prepares a continuous dim: the level before the dim becomes the fade start and the target is
     * set to 100 going up or 1 going down, so the fade estimate knows the direction. Ramp index 16
     * is used as the step time for that estimate.
     */
    private void InitializeContinuesDimming(byte action) {
        this.brighnessChanged = true;
        this.setLastBrightness(this.getCurrentBrightness());
        this.lastAction = action;

        this.dimmingTimmingIn100Miliseconds = Globals.RAMP_SPEEDS_100_STEPS[16];
        LastFade = 16;

        // 18 is 0x12, the continuous dim up action that the callers pass.
        if (action == (byte) 18) {
            this.setLastContinuesDimmingDirection(GenCons.LAST_CONINUES_DIMMING_DIRECTION_UP);
            this.setCurrentBrightness((byte) 100);
        } else {
            this.setLastContinuesDimmingDirection(GenCons.LAST_CONINUES_DIMMING_DIRECTION_DOWN);
            this.setCurrentBrightness((byte) 1);
        }
    }

    @Override
    public boolean deviceDo(int cmd, byte act, byte lvl, byte option, byte[] data) {
        // Every command except 11 may belong to another central unit; when
        // transferDoToOtherCentralUnit takes it, nothing is done here.
        if (cmd != 11) {
            if (this.transferDoToOtherCentralUnit(cmd, act, lvl, option, data)) {
                return true;
            }
        }

        // Locks on the device so setState feedback cannot change levels or colours half way
        // through a command.
        synchronized (this) {
            // detect command to override manualComandOverrule flag or not
            if (cmd == 7 || cmd == 8) {
                // A 0xFE in the second or third last byte of data marks the command as one that
                // does not override manual control. Without that marker and while manually
                // overruled, a copy of data is made so the caller's array is untouched, and the
                // last byte is set to 0xFE so deviceOn keeps the current level.
                if (data != null && data[data.length - 2] != (byte) 0xFE && data[data.length - 3] != (byte) 0xFE) {
                    if (this.isManualOverruled()) {
                        byte[] newData = new byte[data.length];
                        System.arraycopy(data, 0, newData, 0, data.length);
                        newData[newData.length - 1] = (byte) 0xFE;
                        data = newData;
                    }
                } else {
                    //do not handle the commands
                    if (this.isManualOverruled()) {
                        // Marked or data-less commands 7 and 8 are dropped while a manual setting
                        // is active.
                        return false;
                    }
                }
            }

            // Taken before dispatch so a change of state can be queued for backup at the end.
            byte oldState = getState();
            long currentTime;
            this.brighnessChanged = false;

            currentTime = System.currentTimeMillis();
            // Positive only while a fade started earlier is still running.
            long dimmingToGoInMilliSeconds = this.getRemainingDimmingTimeInMilliSeconds(currentTime);
            byte exactCurrentBrightness = this.getCurrentBrightness();

            if (dimmingToGoInMilliSeconds > 0) {
                // The stored level is the fade target, so the real level is estimated from time
                // left; it is used to restart the timer from where the light actually is.
                exactCurrentBrightness = this.getExactCurrentBrightness(currentTime, dimmingToGoInMilliSeconds);

            }
            switch (cmd) {
                case 0:
                case 6:
                case 8:
                    this.deviceOff(cmd, act, lvl, option, data);
                    break;

                case 1:
                case 2:
                    // Commands 1 and 2 act as toggles for most actions; command 2 with 0xE6 always
                    // switches on.
                    if (act == (byte) 0xE6) {
                        // DALI_FEATURE_COLORTEMPERATURE.ONOFF
                        if (cmd == 1) {
                            this.deviceToggle(act, lvl, option, data);
                        } else {
                            this.deviceOn(255, act, lvl, option, data);
                        }
                    } else if (act == (byte) 0x03) {
                        //DALI_FEATURE_DTD8.ONOFF
                        if (this.getCurrentBrightness() == 0) {

                            //DTD8 fix voor minimum brightness
                            if (this.getLastActiveBrightness() < 10) {
                                // Switching on from off restores the last active level, but never
                                // below 10.
                                this.deviceOn(255, (byte) 0x02, (byte) 10, option, null);
                            } else {
                                this.deviceOn(255, (byte) 0x02, this.getLastActiveBrightness(), option, null);
                            }
                        } else {
                            // Already lit, so this action switches off.
                            this.deviceOff(0, (byte) 0x02, lvl, option, data);
                        }
                    } else if (act == (byte) 0xE8) {
                        // DALI_FEATURE_COLOR.ONOFF
                        this.deviceToggle((byte) 0xE6, lvl, option, data);
                    } else if (act == (byte) 0x02) {
                        //DALI_FEATURE_DIMLEVEL
                        //DTD8 fix minimum waarde
                        if (this.getLastActiveBrightness() < 10) {
                            // Toggling passes at least 10 as the level to switch on to;
                            // deviceToggle ignores it when switching off.
                            this.deviceToggle(act, (byte) 10, option, data);
                        } else {
                            this.deviceToggle(act, this.getLastActiveBrightness(), option, data);
                        }
                    } else if (act == (byte) 0x29) {
                        //DALI_FEATURE_ON
                        if (lvl == 0) {
                            // Level 0 switches off; any other level toggles at that level.
                            this.deviceOff(cmd, act, (byte) 0, option, data);
                        } else {
                            this.deviceToggle(act, lvl, option, data);
                        }
                    } else if (act == (byte) 0x28) {
                        //DALI_FEATURE_OFF
                        if (lvl == 0) {
                            this.deviceOff(cmd, act, lvl, option, data);
                        } else {
                            this.deviceOn(cmd, act, lvl, option, data);
                        }
                    } else if (act == (byte) 0x2A) {
                        //DALI_FEATURE_LAST.ON
                        if (this.getLastActiveBrightness() < 10) {
                            this.deviceOn(255, (byte) 0x02, (byte) 10, option, null);
                        } else {
                            this.deviceOn(255, (byte) 0x02, this.getLastActiveBrightness(), option, null);
                        }
                    } else if (act == (byte) 0x2B) {
                        //DALI_FEATURE_INVERT
                        if (this.getCurrentBrightness() == this.getLastActiveBrightness()) {
                            //hierdoor kan het toestel makkelijk op 100% worden gezet
                            //of kan vanuit rechts naar links worden gedimd.
                            this.deviceOn(255, (byte) 0x02, (byte) 100, option, null);
                        } else {
                            if (this.getLastActiveBrightness() < 10) {
                                this.deviceOn(255, (byte) 0x02, (byte) 10, option, null);
                            } else {
                                this.deviceOn(255, (byte) 0x02, this.getLastActiveBrightness(), option, null);
                            }
                        }
                    } else if (act == (byte) 0x12) {
                        // DALI_FEAUTURE_CONTINUOUSDIMMING.UP
                        this.InitializeContinuesDimming((byte) 0x12);
                        // The dim message is built after InitializeContinuesDimming, and building
                        // it sets lastAction to the same code again.
                        this.sendMessage(BusCommands.Dali2SetCommand, this.getContinuesDimmingUpCommandMessage());

                    } else if (act == (byte) 0x13) {
                        this.InitializeContinuesDimming((byte) 0x13);
                        this.sendMessage(BusCommands.Dali2SetCommand, this.getContinuesDimmingDownCommandMessage());
                        // DALI_FEATURE_CONTINUOUSDIMMING.DOWN
                    } else if (act == (byte) 0x10) {
                        // DALI_FEATURE_CONTINUOUSDIMMING.STARTSTOP

                        if (this.getCurrentBrightness() == 0) {
                            this.InitializeContinuesDimming((byte) 0x12);
                            this.sendMessage(BusCommands.Dali2SetCommand, this.getContinuesDimmingUpCommandMessage());

                        } else if (this.getCurrentBrightness() == 100) {
                            this.InitializeContinuesDimming((byte) 0x13);
                            this.sendMessage(BusCommands.Dali2SetCommand, this.getContinuesDimmingDownCommandMessage());
                        } else {
                            if (this.getLastContinuesDimmingDirection() == GenCons.LAST_CONINUES_DIMMING_DIRECTION_DOWN) {
                                this.InitializeContinuesDimming((byte) 0x12);
                                this.sendMessage(BusCommands.Dali2SetCommand, this.getContinuesDimmingUpCommandMessage());
                            } else if (this.getLastContinuesDimmingDirection() == GenCons.LAST_CONINUES_DIMMING_DIRECTION_UP) {
                                this.InitializeContinuesDimming((byte) 0x13);
                                this.sendMessage(BusCommands.Dali2SetCommand, this.getContinuesDimmingDownCommandMessage());
                            } else {
                                return false;
                            }
                        }

                    } else {
                        return false;
                    }
                    break;

                // Command 3 stops continuous dimming and keeps the level reached at that moment.
                case 3:
                    if (act == (byte) 0x10 || act == (byte) 0x12 || act == (byte) 0x13) {
                        // Clears the skip flag so the next level feedback is applied even if it
                        // equals the estimated level.
                        this.skipFeedbackFromInterface = false;

                        //hier moet de huidigeBrightness worden gezet door de exect calculatie
                        // zou evengoed naar de interface kunnen worden gestuurd.
                        this.setCurrentBrightness(exactCurrentBrightness);

                        // Building the stop message sets lastAction to 0x10, which is then cleared
                        // to 0 so the running dim is no longer treated as active.
                        this.sendMessage(BusCommands.Dali2SetCommand, this.getStopContinuesDimmingCommandMessage());
                        this.lastAction = 0;
                    } else {
                        return false;
                    }
                    break;
                case 5:
                case 7:
                case 255:
                    // Colour actions read their level from the last data byte: non-zero switches
                    // on, and zero switches off unless already off, which returns false.
                    if (data != null && (act == (byte) 0xE6 || act == (byte) 0xE8)) {
                        if (data[data.length - 1] != (byte) 0) {
                            this.deviceOn(cmd, act, lvl, option, data);
                        } else {
                            if (this.getState() == (byte) 0) {
                                return false;
                            } else {
                                this.deviceOff(0, act, lvl, option, data);
                            }
                        }
                    } else {
                        // Other actions use lvl: 0 switches off, anything else switches on at that
                        // level.
                        if (lvl == (byte) 0) {
                            this.deviceOff(0, act, lvl, option, data);
                        } else {
                            this.deviceOn(cmd, act, lvl, option, data);
                        }
                    }
                    break;

                // Command 11 only updates the stored state from data and sends nothing on the bus.
                case 11:
                    if (act == (byte) 0xE6) {
                        byte[] newTemperatureColor = new byte[2];
                        // The first two data bytes are the new colour temperature; data must hold
                        // at least three bytes because the last one is read as well.
                        System.arraycopy(data, 0, newTemperatureColor, 0, 2);
                        this.setCurrentTemperatureColor(newTemperatureColor);
                        // ook de mode naar tw spelen (voor dat de status binnenkomt)
                        if (data[data.length - 1] != (byte) 0) {
                            this.setDimmerMode(TW_MODE);
                        }

                    } else if (act == (byte) 0xE7) {
                        //rgb level wordt niet opgevraagd
                        this.setCurrentRgbColor(data);
                    } else if (act == (byte) 0xEA) {
                        // Both branches clear manual overrule; the early return skips the fade,
                        // backup and overrule steps below.
                        if (lvl == (byte) 0) {
                            //init mode
                            this.setManualOverruled(false);
                        } else {
                            //user mode
                            this.setManualOverruled(false);
                        }
                        updateParents((short) 1);
                        return true;
                    }
                    break;

                default:
                    TDSMain.cu.log.error("Device " + this.getName() + "Wrong command: " + cmd);
                    return false;
            }

            // A stop (cmd 3) also resets the timer, to -1, so no fade is estimated after it.
            if (this.brighnessChanged || cmd == 3) {
                if (dimmingToGoInMilliSeconds > 0) {
                    // During a fade the new one starts from the estimated level rather than the
                    // old start level.
                    setLastBrightness(exactCurrentBrightness);
                }
                this.setDimmingTargetTime(cmd, currentTime);
            }

            // Command 2 with a continuous dim action is pushed to the update queue.
            if (cmd == 2 && (this.lastAction == (byte) 0x10 || this.lastAction == (byte) 0x13 || this.lastAction == (byte) 0x12)) {
                TDSUpdateQueue.push(this);

            }

            if (oldState != getState()) {
                TDSBackupQueue.push(this);
            }
            // Commands other than 7, 8 and 11 that leave the light on mark it as manually
            // overruled; setCurrentBrightness clears this when the level reaches 0.
            if (cmd != 7 && cmd != 8 && cmd != 11 && this.getCurrentBrightness() > 0) {
                this.setManualOverruled(true);
            }
            return true;
        }
    }

    @Override
    public byte[] getBackupBytes() {
        // Level 0..100 fits in 7 bits, so bit 7 flags RGB mode; for example level 60 in RGB mode
        // is stored as 0xBC.
        if (this.dimmerMode == RGB_MODE) {
            return new byte[]{(byte) ((this.toestand & 0x7F) | 0x80)};
        }
        return new byte[]{(byte) (this.toestand & 0x7F)};
    }

    @Override
    protected void setStateFromBackup(byte lvl) {
        // Only RGB mode is restored; without bit 7 the current mode is left as it is.
        if ((lvl & 0x80) != 0) {
            this.setDimmerMode(RGB_MODE);
        }
        this.toestand = (byte) (lvl & 0x7F);
    }

    @Override
    protected boolean deviceToggle(byte act, byte lvl, byte opt, byte[] data) {
        // Switching on uses command 255 so the command 7/8 override check in deviceOn does not
        // apply.
        if (this.getState() == 0) {
            return deviceOn(255, act, lvl, opt, data);
        } else {
            return deviceOff(0, act, (byte) 0, opt, data);
        }
    }

    @Override
    protected boolean deviceOn(int cmd, byte act, byte lvl, byte opt, byte[] data) {
        // For RGB the high nibble of opt is the ramp index and data holds the three colour bytes.
        if (act == (byte) 0xE7) {
            int rampSpeedIndex = ((opt & 0xF0) >> 4);

            this.setRgbColor(rampSpeedIndex, data);
            updateParents((short) 1);
            return true;
        } else if (act == (byte) 0xE6) {
            byte[] newTemperatureColor = new byte[2];
            System.arraycopy(data, 0, newTemperatureColor, 0, 2);
            // With no colour temperature only the level changes, taken from the last data byte;
            // opt's low nibble is the fade-in index and its high nibble the fade-out index.
            if (Arrays.equals(newTemperatureColor, GenCons.NoTemperatureColor)) {

                this.setBrightness((byte) (opt & 0x0F), (byte) ((opt & 0xF0) >> 4), data[data.length - 1]);
            } else {
                // 0xFE in the last byte passes the current state as the level so the temperature
                // changes without a level change.
                if (data[data.length - 1] == (byte) 0xFE) {
                    //reset de currentLvl niet naar 255
                    this.setTemperatureColor((byte) (opt & 0x0F), (byte) ((opt & 0xF0) >> 4), this.getState(), newTemperatureColor);
                } else {
                    this.setTemperatureColor((byte) (opt & 0x0F), (byte) ((opt & 0xF0) >> 4), data[data.length - 1], newTemperatureColor);
                }
            }
            updateParents((short) 1);
            return true;
        } else if (act == (byte) 0x02 || act == (byte) 0x28 || act == (byte) 0x29 || act == (byte) 0x2A || act == (byte) 0x2B) {
            // Commands 7 and 8 never change the level while manually overruled.
            if ((cmd == 7 || cmd == 8) && this.isManualOverruled()) {
                return false;
            }

            // lvl is signed, so an unsigned level above 127 is negative and is also clamped; for
            // example 0xC8 becomes 100.
            if (lvl > 100 || lvl < 0) {
                lvl = (byte) 100;
            }

            this.setBrightness((byte) (opt & 0x0F), (byte) ((opt & 0xF0) >> 4), lvl);
            updateParents((short) 1);
            return true;
        }
        return false;
    }

    @Override
    public boolean deviceOff(int cmd, byte act, byte lvl, byte opt, byte[] data) {
        if (act == (byte) 0xE7) {
            // Without three colour bytes only the level is set to 0 and the stored colour becomes
            // black; otherwise black is sent as the colour.
            if (data == null || data.length != 3) {
                this.setBrightness((byte) (opt & 0x0F), (byte) ((opt & 0xF0) >> 4), (byte) 0);
                //set current rgbcolor to none only then
                this.setCurrentRgbColor(BlackColor);
            } else {
                // setRgbColor derives level 0 from black, and the level is set to 0 again here;
                // the low nibble of opt is the ramp index here, not the high nibble used by
                // deviceOn.
                this.setRgbColor((byte) (opt & 0x0F), BlackColor);
                this.setCurrentBrightness((byte) 0);
            }
            updateParents((short) 1);
            return true;
        } else if (act == (byte) 0xE6) {
            // With three data bytes the first two are kept as colour temperature while the level
            // goes to 0.
            if (data == null || data.length != 3) {
                this.setBrightness((byte) (opt & 0x0F), (byte) ((opt & 0xF0) >> 4), (byte) 0);
            } else {
                byte[] newTemperatureColor = new byte[2];
                System.arraycopy(data, 0, newTemperatureColor, 0, 2);
                this.setTemperatureColor((byte) (opt & 0x0F), (byte) ((opt & 0xF0) >> 4), (byte) 0, newTemperatureColor);
            }
            updateParents((short) 1);
            return true;
        } else if (act == (byte) 0x02 || act == (byte) 0x28 || act == (byte) 0x29 || act == (byte) 0x2A || act == (byte) 0x2B) {
            this.setBrightness((byte) (opt & 0x0F), (byte) ((opt & 0xF0) >> 4), (byte) PercTo255[0]);
            updateParents((short) 1);
            // After the off level is stored the RGB colour is cleared too.
            if (this.getCurrentBrightness() == 0) {
                this.setCurrentRgbColor(BlackColor);
            }

            return true;
        }
        return false;
    }

    /**
     * Message layout: type 1, channel index, fade index, level scaled through PercTo255, then the
     * two temperature bytes.
     */
    private byte[] getColorTemperatureCommandMessage() {
        this.lastAction = (byte) 0xE6;
        byte[] mess = new byte[6];
        mess[0] = 1;
        mess[1] = this.mIndex;
        mess[2] = this.LastFade;
        mess[3] = (byte) PercTo255[this.getState()];
        TDSMain.cu.log.debug("Setting to color temperature " + UByte.BytesToShort(this.getCurrentTemperatureColor()[0], this.getCurrentTemperatureColor()[1]));
        System.arraycopy(this.getCurrentTemperatureColor(), 0, mess, 4, 2);
        return mess;
    }

    /**
     * Continuous dim messages are three bytes: type 4, channel index and the Dimmer direction
     * code.
     */
    private byte[] getContinuesDimmingUpCommandMessage() {
        this.lastAction = 0x12;
        byte[] mess = new byte[3];
        mess[0] = 4;
        mess[1] = this.mIndex;
        mess[2] = Dimmer.MANUALUP;
        return mess;
    }

    private byte[] getContinuesDimmingDownCommandMessage() {

        this.lastAction = (byte) 0x13;
        byte[] mess = new byte[3];
        mess[0] = 4;
        mess[1] = this.mIndex;
        mess[2] = Dimmer.MANUALDOWN;
        return mess;
    }

    /**
     * toestand holds the level in percent; during a fade it is the target, not the real level.
     */
    private byte getCurrentBrightness() {
        return this.toestand;
    }

    /**
     * Message layout: type 3, channel index, fade index, level scaled through PercTo255; a state
     * outside 0..100 is logged and sent as 100.
     */
    private byte[] getDimLevelChangeCommandMessage() {

        this.lastAction = (byte) 0x28;
        byte[] mess = new byte[4];
        mess[0] = 3;
        mess[1] = this.mIndex;
        mess[2] = this.LastFade;

        int percentage = this.getState();
        if (percentage > 100 || percentage < 0) {
            TDSMain.cu.log.warn("Requested dimmer set " + percentage + " out of range " + getName());
            percentage = 100;
        }
        mess[3] = (byte) PercTo255[percentage];
        return mess;
    }

    private byte getLastActiveBrightness() {
        return this.lastActiveBrightness;
    }

    private byte getLastBrightness() {
        return this.lastBrightness;
    }

    /**
     * Message layout: type 0, channel index, fade index, then red, green and blue.
     */
    private byte[] getRgbCommandMessage() {
        this.lastAction = (byte) 0xE7;
        byte[] mess = new byte[6];
        mess[0] = 0;
        mess[1] = this.mIndex;
        mess[2] = this.LastFade;

        //check the curren RgbColr for levels with FF.
        //if true -> render level to 0xFE
        byte[] rgbColor = this.getCurrentRgbColor();
        // A new array is filled so the stored colour keeps its 0xFF values; only the sent bytes
        // become 0xFE.
        byte[] toSendRgbColor = new byte[rgbColor.length];
        for(int i = 0; i < rgbColor.length; i++)
        {
            if(rgbColor[i] == (byte)0xFF)
            {
                toSendRgbColor[i] = (byte)0xFE;
            }
            else
            {
                toSendRgbColor[i] = rgbColor[i];
            }
        }

        System.arraycopy(toSendRgbColor, 0, mess, 3, 3);
        return mess;
    }

    private byte[] getStopContinuesDimmingCommandMessage() {

        this.lastAction = (byte) 0x10;
        byte[] mess = new byte[3];
        mess[0] = 4;
        mess[1] = this.mIndex;
        mess[2] = Dimmer.MANUALSTOP;
        return mess;
    }

    /**
     * Picks the message that restores the current output: a non-black colour first, then a set
     * colour temperature, else the plain level. Each builder also overwrites lastAction.
     */
    public byte[] getInitializationCommandMessageBasedOnCurrentState() {

        if (!Arrays.equals(this.getCurrentRgbColor(), this.BlackColor)) {
            return this.getRgbCommandMessage();
        }

        if (!Arrays.equals(this.getCurrentTemperatureColor(), GenCons.NoTemperatureColor)) {
            return this.getColorTemperatureCommandMessage();
        }

        return this.getDimLevelChangeCommandMessage();
    }

    /**
     * Same choice as above, but made from the stored mode instead of the stored colours.
     */
    public byte[] getInitializationCommandMessageBasedOnDimmerMode()
    {
        if(this.getDimmerMode() == this.RGB_MODE)
        {
            return this.getRgbCommandMessage();
        }
        if(this.getDimmerMode() == this.TW_MODE)
        {
            return this.getColorTemperatureCommandMessage();
        }

        return this.getDimLevelChangeCommandMessage();
    }



    /**
     * Estimates the level of a running fade by walking back from the target by the steps still to
     * go. For example a fade from 40 to 80 with 20 ms per step lasts 800 ms; with 400 ms left, 20
     * steps remain and the estimate is 60. The result is not clamped here.
     */
    private byte getTheoreticalCurrentDimmingTarget(long dimmingToGoInMilliSeconds) {
        byte exactCurrentBrightness;
        if (dimmingToGoInMilliSeconds <= 0) {
            return this.getCurrentBrightness();
        }
        //er resteert nog een timer dus bereken de nieuwe huidige waarde.
        float percMilisec = (float) 1 / this.dimmingTimmingIn100Miliseconds;
        int percChanged = (int) (percMilisec * dimmingToGoInMilliSeconds);

        //nu is het tijd om het verschil te berekenen in percentage tot de targetBrightness
        if (this.getCurrentBrightness() > this.getLastBrightness()) {
            // The target is above the start level, so the light is still below it.
            exactCurrentBrightness = (byte) (this.getCurrentBrightness() - percChanged);
        } else {
            exactCurrentBrightness = (byte) (this.getCurrentBrightness() + percChanged);
        }
        return exactCurrentBrightness;
    }

    private long getRemainingDimmingTimeInMilliSeconds(long currentTime) {
        return this.dimmingTargetTime - currentTime;
    }

    /**
     * Clamps the estimate to 0..100. With no time left it returns 100 after a dim up, 0 when
     * lastAction is 0x10, and the stored level otherwise.
     */
    private byte getExactCurrentBrightness(long currentTime, long dimmingToGoInMilliSeconds) {
        if (dimmingToGoInMilliSeconds <= 0) {
            if (this.lastAction == (byte) 0x12) {
                return 100;
            } else if (this.lastAction == (byte) 0x10) {
                return 0;
            } else {
                return this.getCurrentBrightness();
            }
        }

        byte realBrightness = this.getTheoreticalCurrentDimmingTarget(dimmingToGoInMilliSeconds);

        if (realBrightness < 0) {
            return 0;
        }
        if (realBrightness > 100) {
            return 100;
        }
        return realBrightness;
    }

    /**
     * Picks the fade-in ramp when the new level is higher and fade-out otherwise, comparing
     * unsigned values. The start level is saved before the target is stored, and the level message
     * is sent even when the level is unchanged.
     */
    private void setBrightness(byte fadeInTime, byte fadeOutTime, byte brightness)
    {
        if (UByte.ByteToShort(brightness) > UByte.ByteToShort(toestand))
        {
            this.dimmingTimmingIn100Miliseconds = Globals.RAMP_SPEEDS_100_STEPS[fadeInTime];
            this.LastFade = fadeInTime;
        }
        else
        {
            this.dimmingTimmingIn100Miliseconds = Globals.RAMP_SPEEDS_100_STEPS[fadeOutTime];
            this.LastFade = fadeOutTime;
        }

        if (this.getCurrentBrightness() != brightness)
        {
            this.brighnessChanged = true;
            this.setLastBrightness(this.getCurrentBrightness());
            this.setCurrentBrightness(brightness);
            if (brightness == 0 && this.getCurrentBrightness() > 0)
                this.setLastActiveBrightness(this.getCurrentBrightness());
        }
        this.sendMessage(BusCommands.Dali2SetCommand, this.getDimLevelChangeCommandMessage());
    }

    /**
     * Keeps the given array itself; later changes to that array show here.
     */
    private void setCurrentRgbColor(byte[] newRgbColor) {
        this.currentRgbColor = newRgbColor;
    }

    private void setDimmingTargetTime(int command, long currentTime) {
        //nu heb ik een nieuwe starttime

        if (command == 3) {
            // -1 is in the past, so the remaining time is negative and no fade is estimated.
            this.dimmingTargetTime = -1;
        } else {
            //calculate the difference between currentBrightness and targetBrightness
            int diff = Math.abs(this.getCurrentBrightness() - this.getLastBrightness());

            //calculate the new stopTime for this last dimming
            this.dimmingTargetTime = ((diff * this.dimmingTimmingIn100Miliseconds) + currentTime);

        }
    }

    private void setLastBrightness(byte brightness) {
        this.lastBrightness = brightness;
    }

    private void setLastActiveBrightness(byte brightness) {
        this.lastActiveBrightness = brightness;
    }

    /**
     * Switching to RGB clears the colour temperature, so the initialization messages pick RGB
     * afterwards.
     */
    private void setRgbColor(int fadeTimeIndex, byte[] rgbColor) {
        //TODO: We need to calculate how much time it's gonna take to set the last level.
        this.dimmingTimmingIn100Miliseconds = Globals.RAMP_SPEEDS_100_STEPS[fadeTimeIndex];
        this.LastFade = (byte) fadeTimeIndex;

        byte[] noTemperatureColor = new byte[2];
        System.arraycopy(GenCons.NoTemperatureColor, 0, noTemperatureColor, 0, 2);

        this.setCurrentTemperatureColor(noTemperatureColor);
        this.setCurrentRgbColor(rgbColor);
        this.setDimmerMode(RGB_MODE);

        // The level is the brightest channel as a percentage, rounded: (128, 64, 0) gives 128 /
        // 255 * 100 = 50.2, so 50, and any channel at 255 gives 100.
        short hightestByte = UByte.ByteToShort(rgbColor[0]);
        if (UByte.ByteToShort(rgbColor[1]) > hightestByte) {
            hightestByte = UByte.ByteToShort(rgbColor[1]);
        }
        if (UByte.ByteToShort(rgbColor[2]) > hightestByte) {
            hightestByte = UByte.ByteToShort(rgbColor[2]);
        }
        float brightness = hightestByte;
        this.setCurrentBrightness((byte) (Math.round((brightness / 255f) * 100f)));

        this.sendMessage(BusCommands.Dali2SetCommand, this.getRgbCommandMessage());

        TDSMain.cu.log.tds("S;" + this.adr.getLogString() + ";" + "r=" + this.getCurrentRgbColor()[0] + ";g=" + this.getCurrentRgbColor()[1] + ";b=" + this.getCurrentRgbColor()[2] + ";" + this.LastFade);
    }

    /**
     * Called before the new level is stored, so the current level is still the old one; skipped
     * for black colour or when the old or new level is 0.
     */
    private void recalculateRGBColor(byte newBrightness) {
        //ensnap de rgbKleuren staal naar de nieuwe brightness

        if (this.getCurrentRgbColor() != null && !Arrays.equals(this.getCurrentRgbColor(), BlackColor) && newBrightness != 0 && this.getCurrentBrightness() != 0) {
            // Each channel moves in proportion to the old level. For example, r = 200
            // going from 80% to 60% becomes 200 - 200 / 80 * 20 = 150.
            int range = Math.abs(this.getCurrentBrightness() - newBrightness);

            float r = UByte.ByteToShort(this.getCurrentRgbColor()[0]);
            float g = UByte.ByteToShort(this.getCurrentRgbColor()[1]);
            float b = UByte.ByteToShort(this.getCurrentRgbColor()[2]);

            byte[] newColor = new byte[3];

            if (newBrightness < this.getCurrentBrightness()) {
                //decrease the color based on the range
                newColor[0] = (byte) (UByte.ByteToShort(this.getCurrentRgbColor()[0]) - (r / this.getCurrentBrightness()) * range);
                newColor[1] = (byte) (UByte.ByteToShort(this.getCurrentRgbColor()[1]) - (g / this.getCurrentBrightness()) * range);
                newColor[2] = (byte) (UByte.ByteToShort(this.getCurrentRgbColor()[2]) - (b / this.getCurrentBrightness()) * range);
            } else {
                //increase the color based on the range
                newColor[0] = (byte) Math.min(255, UByte.ByteToShort(this.getCurrentRgbColor()[0]) + (r / this.getCurrentBrightness()) * range);
                newColor[1] = (byte) Math.min(255, UByte.ByteToShort(this.getCurrentRgbColor()[1]) + (g / this.getCurrentBrightness()) * range);
                newColor[2] = (byte) Math.min(255, UByte.ByteToShort(this.getCurrentRgbColor()[2]) + (b / this.getCurrentBrightness()) * range);
            }

            this.setCurrentRgbColor(newColor);
        }
    }

    @Override
    public void setState(byte Lvl) {
        synchronized (this) {
            // Raw value 1 maps to 1 percent; the formula would give (100 + 128) / 255 = 0 and turn
            // a dim light off. For example 128 gives 12928 / 255 = 50 and 255 gives 100.
            byte newBrightness = 1;
            short valueAsShort = UByte.ByteToShort(Lvl);
            if (valueAsShort != 1) {
                //+128 is for mathematic rounding to nearest integer
                newBrightness = (byte) ((100 * valueAsShort + 128) / 255);
            }

            // Feedback equal to the state is ignored unless a stop asked for the next feedback to
            // be taken.
            if ((newBrightness == this.getState()) && skipFeedbackFromInterface) {
                return;
            }

            skipFeedbackFromInterface = true;

            // The colour is scaled before the level is stored so it can use the old level.
            recalculateRGBColor(newBrightness);

            this.setCurrentBrightness(newBrightness);

            TDSBackupQueue.push(this);
            updateParents((short) 1);
        }

    }

    /**
     * Picks the fade by comparing unsigned levels, clears the RGB colour to a new zero array and
     * switches to tunable-white mode. Brightness 0xFE leaves the level as it is, and the
     * temperature message is always sent.
     */
    private void setTemperatureColor(byte fadeInTime, byte fadeOutTime, byte brightness, byte[] tempuratureColor) {
        if (UByte.ByteToShort(brightness) > UByte.ByteToShort(toestand)) {
            this.LastFade = fadeInTime;
        } else {
            this.LastFade = fadeOutTime;
        }

        this.dimmingTimmingIn100Miliseconds = (short) Globals.RAMP_SPEEDS_100_STEPS[this.LastFade];
        this.setCurrentRgbColor(new byte[3]);
        this.setCurrentTemperatureColor(tempuratureColor);
        this.setDimmerMode(TW_MODE);

        // A level change also records the fade start and the last active level, and level 0 clears
        // manual overrule.
        if (brightness != (byte) 0xFE && this.getCurrentBrightness() != brightness) {
            this.brighnessChanged = true;
            this.setLastBrightness(this.getCurrentBrightness());
            this.setCurrentBrightness(brightness);
            if (brightness == 0 && this.getCurrentBrightness() > 0) {
                this.setLastActiveBrightness(this.getCurrentBrightness());
            } else if (brightness > 0) {
                this.setLastActiveBrightness(brightness);
            }
            if (brightness == 0) {
                this.setManualOverruled(false);
            }
        }

        TDSMain.cu.log.tds("S;" + this.adr.getLogString() + ";" + "l=" + this.getCurrentBrightness() + ";k=" + UByte.BytesToShort(this.getCurrentTemperatureColor()[0], this.getCurrentTemperatureColor()[1]));

        this.sendMessage(BusCommands.Dali2SetCommand, this.getColorTemperatureCommandMessage());
    }

    @Override
    public int GetRampSpeed() {
        return Globals.RAMP_SPEEDS_100_STEPS[this.LastFade];
    }

    @Override
    public long DimmingTimeToGo() {
        return this.getRemainingDimmingTimeInMilliSeconds(System.currentTimeMillis());
    }

    @Override
    public byte CalcCurrentState() {
        long dimmingToGoInMilliSeconds = this.getRemainingDimmingTimeInMilliSeconds(System.currentTimeMillis());
        return this.getTheoreticalCurrentDimmingTarget(dimmingToGoInMilliSeconds);
    }

    public short getBallastKelvinMinimum() {
        return ballastKelvinMinimum;
    }

    public short getBallastKelvinMaximum() {
        return ballastKelvinMaximum;
    }

    /**
     * Rounds the minimum down and the maximum up to whole hundreds: 2750 to 6510 becomes 2700 to
     * 6600.
     */
    public void setBallastKelvinRange(short minimumKelvin, short maximumKelvin) {
        ballastKelvinMinimum = roundKelvinValueToLow(minimumKelvin);
        ballastKelvinMaximum = roundKelvinValueToHigh(maximumKelvin);

        // With no temperature yet, the raw minimum is written into the current array in place,
        // taking two bytes of ShortToByteArray starting at index 1.
        if (Arrays.equals(currentTemperatureColor, GenCons.NoTemperatureColor)) {
            byte[] bytesOfShort = UByte.ShortToByteArray(minimumKelvin);
            currentTemperatureColor[0] = (byte) 0x00;
            System.arraycopy(bytesOfShort, 1, currentTemperatureColor, 0, 2);
        }

        updateParents((short) 1);
    }

    private short roundKelvinValueToLow(short kelvinValue) {
        // Integer division drops the remainder, so 2750 gives 2700.
        return (short) ((kelvinValue / 100) * 100);
    }

    private short roundKelvinValueToHigh(short kelvinValue) {
        // Values already on a hundred stay; others go up to the next hundred, so 6510 gives 6600.
        int rest = kelvinValue % 100;
        if (rest == 0) {
            return kelvinValue;
        } else {
            return (short) ((kelvinValue / 100 * 100) + 100);
        }
    }

    /**
     * Every level change made inside this class, except the ethernet report, goes through here to
     * keep the last active level and overrule flag in step.
     */
    private void setCurrentBrightness(byte brightness) {

        if (brightness > 0) {
            this.setLastActiveBrightness(brightness);
        }

        if (brightness == 0) {
            this.setManualOverruled(false);
        }
        this.toestand = brightness;
    }

    @Override
    public byte[] getEthernetReport() {
        // Report layout, 8 bytes: error, level, two temperature bytes, three RGB bytes and mode,
        // read back in the same order by procesEthernetMessage.
        return new byte[]{getError(), toestand, this.currentTemperatureColor[0], this.currentTemperatureColor[1]
                , this.currentRgbColor[0], this.currentRgbColor[1], this.currentRgbColor[2], this.dimmerMode};
    }

    @Override
    public int procesEthernetMessage(byte[] buff, int start, byte report) {
        // 0x80 marks a level or colour change and 0x100 an error change; they are combined into
        // the updateParents argument.
        short toupdate = 0;

        if (this.toestand != buff[start + 1]) {
            // Set directly, so the last active level and overrule flag are not updated from a peer
            // report.
            this.toestand = buff[start + 1];
            toupdate = 0x80;
        }

        if (this.currentTemperatureColor[0] != buff[start + 2] || this.currentTemperatureColor[1] != buff[start + 3]) {
            // Written into the existing arrays, so any array shared with them sees the change too.
            this.currentTemperatureColor[0] = buff[start + 2];
            this.currentTemperatureColor[1] = buff[start + 3];
            toupdate = 0x80;
        }

        if (this.currentRgbColor[0] != buff[start + 4] || this.currentRgbColor[1] != buff[start + 5] || this.currentRgbColor[2] != buff[start + 6]) {
            this.currentRgbColor[0] = buff[start + 4];
            this.currentRgbColor[1] = buff[start + 5];
            this.currentRgbColor[2] = buff[start + 6];
            toupdate = 0x80;
        }

        // Mode is always taken but never triggers a parent update by itself.
        this.setDimmerMode(buff[start + 7]);

        if (getError() != buff[start]) {
            setError(buff[start]);
            toupdate |= 0x100;
        }

        if (toupdate != 0) {
            updateParents(toupdate);
        }
        // Returns the offset just past this device's 8 bytes so the caller can parse the next
        // device.
        return start + 8;
    }

    @Override
    public String getFormattedState() {
        // Formatted as level, overrule flag as 1 or 0, then the colour temperature as a number,
        // separated by semicolons.
        return Byte.toString(this.toestand) + ";" + (this.isManualOverruled() ? "1" : "0") + ";" + UByte.BytesToShort(this.currentTemperatureColor[0], this.currentTemperatureColor[1]);
    }
}
