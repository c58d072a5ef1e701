package be.jalrovan.doip.devices.motors;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.classes.timeinterval.MillisInterval;
import be.jalrovan.doip.classes.timeinterval.SecondsInterval;
import be.jalrovan.doip.classes.timeinterval.TimeFragmentsInterval;
import be.jalrovan.doip.classes.timeinterval.TimeInterval;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.devices.motors.message.MotorMessageBuilder;
import be.jalrovan.doip.devices.motors.message.MotorOnAutobusAutonomousMessageBuilder;
import be.jalrovan.doip.queue.TDSBackupQueue;
import be.jalrovan.doip.queue.TDSInputMessage;
import be.jalrovan.javahelperclasses.UByte;

import java.util.StringTokenizer;

/**
 * This class represents an Autobus Autonomous Motor
 */
public class MotorOnAutobusAutonomous extends MotorOnAutobus {

    public static final byte DEFAULT_POSITION = 0;
    public static final byte PULSE_TIME_FRAGMENT = 50; // pulse fragment 50 ms
    public static final byte RUNTIME_FRAGMENT_SIZE = 10;
    public static final byte DEFAULT_ACTION_PULSE_TIME_FRAGMENT_SIZE = 20;
    public static final byte DEFAULT_ACTION_PULSE_TIME = UByte.getByteFromNibbles((byte) 10, (byte) 10);
    protected TimeInterval configuredTotalRuntimeDown;
    protected TimeInterval configuredTotalRuntimeUp;
    boolean mAutoAdjustRunTimes;
    public static final byte PROGRAM_DATA_LENTH = 18;

    public MotorOnAutobusAutonomous(byte centralUnit, String name, short motorNumber, byte index) {
        super(name, motorNumber, centralUnit, index);
    }

    @Override
    protected void initializeMotorMessageBuilder(byte feedbackLevel){
        this.motorMessageBuilder = new MotorOnAutobusAutonomousMessageBuilder(this, feedbackLevel);
    }
    
    @Override
    public void setOptions(StringTokenizer tok) {
        super.setOptions(tok);
        // This token must follow those read by super.setOptions; anything but "true", ignoring
        // case, gives false.
        mAutoAdjustRunTimes = Boolean.parseBoolean(tok.nextToken());
        // Built after super.setOptions so they start from the runtimes present at that point.
        configuredTotalRuntimeUp = new SecondsInterval(totalRuntimeUp);
        configuredTotalRuntimeDown = new SecondsInterval(totalRuntimeDown);
    }

    @Override
    protected void goToSlatPosition(byte newValue) {
        Fnc = MOTOR_SLAT_POSITION;
    }

    @Override
    protected boolean goToPosition(byte newValue) {
        if (super.goToPosition(newValue)) {
            // we're well within the limits of linear interpolation
            // no adjustments
            return true;
        }
        Fnc = MOTOR_GO_TO_POSITION;
        return false;
    }

    /**
     * Return the calibration data as byte array
     *
     * @return the calibration byte array
     */
    @Override
    public byte[] getProgrammData() {
        // Layout of the 18 bytes: 0 type and index, 1 length, 2-9 up, down, zero and hundred
        // correction as shorts, 10 option bits, 11 pulse fragment, 12 slat time, 13 state, 14 slat
        // position, 15 axis, 16-17 shade length.
        byte[] buf = new byte[PROGRAM_DATA_LENTH];

        // header: block type and length
        buf[0] = (byte) ((mIndex << 4) + 0x01); // 1=Up/down times, cccc = number of idx in the motor group ranges 0..f
        buf[1] = (byte) buf.length;

        // up and down times in seconds
        UByte.AddShortToByteArray((short) configuredTotalRuntimeUp.getIntervalAsSeconds(), buf, 2);
        UByte.AddShortToByteArray((short) configuredTotalRuntimeDown.getIntervalAsSeconds(), buf, 4);

        // correction zero and hundred in seconds
        UByte.AddShortToByteArray((short) correctionZero.getIntervalAsSeconds(), buf, 6);
        UByte.AddShortToByteArray((short) correctionHundred.getIntervalAsSeconds(), buf, 8);

        // options
        buf[10] = 0x00;
        if (mAutoAdjustRunTimes) {
            buf[10] |= 0x01; // Autosave
        }
        if (invertDirection) {
            buf[10] |= 0x02; // Reverse
        }
        if (motorMessageBuilder.feedbackLevel == MotorMessageBuilder.FEEDBACK_LEVEL_NO_FEEDBACK) {
            buf[10] |= 0x04; // disable feedback
        }

        // feedback pulse time
        buf[11] = PULSE_TIME_FRAGMENT;

        // slats total run time in 50ms pulses
        buf[12] = (byte) mTotalSlatTime.getIntervalAsTimeFragments(PULSE_TIME_FRAGMENT);

        // state and slat position
        buf[13] = getState();
        buf[14] = getSlatPosition();

        // axis length in mm
        buf[15] = getAxisInMillimeter();

        // length of items to shade
        UByte.AddShortToByteArray(getLengthThicknessInSquareMillimeter(), buf, 16);

        return buf;
    }

    @Override
    protected void postProcessSimpleCommands(int command, byte action, byte level) {
        // Function 4, chosen by goToPosition outside the interpolation range, is kept; otherwise a
        // motor that is not on gets function 3.
        if (Fnc != MOTOR_GO_TO_POSITION) {
            if (!isOn()) {
                Fnc = MOTOR_STOP;
            }
        }
    }

    @Override
    protected short calculateActionPulseTime(TimeInterval totalSlatTime, byte action, byte level, byte pulseFunction) {
        // Function 6 takes the down runtime, function 5 the up runtime.
        if (pulseFunction == MOTOR_PULSE_DOWN) {
            runtimeForMotorInterface.setIntervalSize(getTotalRuntime(false));
        } else if (pulseFunction == MOTOR_PULSE_UP) {
            runtimeForMotorInterface.setIntervalSize(getTotalRuntime(true));
        }
        // Here level carries a percentage, e.g. 40 of a 30 s runtime gives 12000 ms.
        if (action == 0x0d) { // motor ...
            // calculate TIM time for motor based on relative percentage specified
            runtimeForMotorInterface.setIntervalSizeInMillis((level * runtimeForMotorInterface.getIntervalAsMillis()) / 100);
        }

        Fnc = pulseFunction;
        actionPulsetime = DEFAULT_ACTION_PULSE_TIME;
        // No position difference is returned; this motor reports its own position through the 0x0d
        // input.
        return 0;
    }

    @Override
    public boolean processMotorInput(TDSInputMessage m) {
        switch (UByte.GetHighNibbleAsByte(m.data[0])) {
            case 0x0e:       // up / down time data
                // Runtimes arrive in 10 ms fragments, e.g. 2500 gives 25 s; only positive counts
                // replace totalRuntimeUp and totalRuntimeDown.
                short upTime = UByte.BytesToShort(m.data[1], m.data[2]);
                if (upTime > 0) {
                    totalRuntimeUp.setIntervalSizeInTimeFragments(upTime, RUNTIME_FRAGMENT_SIZE);
                } else {
                    new TimeFragmentsInterval(upTime, RUNTIME_FRAGMENT_SIZE);
                }
                short downTime = UByte.BytesToShort(m.data[3], m.data[4]);
                if (downTime > 0) {
                    totalRuntimeDown.setIntervalSizeInTimeFragments(downTime, RUNTIME_FRAGMENT_SIZE);
                } else {
                    new TimeFragmentsInterval(downTime, RUNTIME_FRAGMENT_SIZE);
                }
                StringBuilder sb = new StringBuilder("I;" + adr.getLogString() + ";R;" + upTime + ";" + downTime);
                TDSMain.cu.log.tds(sb.toString());
                break;
            case 0x08: // E overheat
                setError((byte) 11);
                updateParents((short) 1);
                break;
            case 0x0d: // P
                processPostionInput(m);
                break;
            default:
                return super.processMotorInput(m);

        }
        return true;
    }

    private void processPostionInput(TDSInputMessage m) {
        setError((byte) 0);
        // data[1] is always read, so the message needs at least two bytes.
        if (m.data.length < 3) {
            // no slat position information in the message
            TDSMain.cu.log.tds("I;" + adr.getLogString() + ";P;" + m.data[1]);
        } else {
            TDSMain.cu.log.tds("I;" + adr.getLogString() + ";P;" + m.data[1] + ";" + m.data[2]);
        }
        setState(m.data[1]);
        // Cleared because the motor has just reported where it stands.
        setTheoreticalArrivalTime(new MillisInterval(0));
        if (m.data.length > 2) {
            slatPosition = m.data[2];
            TDSMain.cu.log.debug("MTR processPostionInput *********************************** SLATS POSITION " + slatPosition);
        }
        TDSBackupQueue.push(this);
        updateParents((short) 1); // propagate info to the button connected with this group
    }    

    @Override
    protected int getRelayTimeCorrection() {
        // Up moves get 500 ms of relay correction, down moves none.
        if (mUp) {
            return 500;
        }
        return 0;
    }

    @Override
    protected void pulsingHasStopped() {
        // For the autonomous motor we know when the pulsing has stopped.
        // So no extra actions to be performed here.
    }

    @Override
    protected short calculateRuntimesFunctionAndPositionDiff(TimeInterval totalRuntime, int command, byte action, byte level, byte normalFunction, byte pulseFunction) {
        if (action == Actions.MOTOR_SET_SLAT_POSITION) {    // Move to a position
            // for the autonomous motor calculate the position relative to the position of the slats.
            TimeInterval slatRuntime = mTotalSlatTime.times((level - getSlatPosition()) / 100.0);
            boolean up = false;
            if (slatRuntime.getIntervalAsMillis() < 0) {
                slatRuntime = slatRuntime.times(-1.0);
                up = true;
            }
            this.actionPulsetime = 0;
            // The target is stored before returning so the next relative move starts from it.
            setSlatPosition(level);
            // Percent of the full runtime in the move direction, e.g. 500 ms of a 25000 ms run
            // gives 2; a zero total runtime throws ArithmeticException.
            long levelDiff = 100L * slatRuntime.getIntervalAsMillis() / getTotalRuntime(up).getIntervalAsMillis();
            if (up) {
                return (short) -levelDiff;
            }
            return (short) levelDiff;
        } else {
            return super.calculateRuntimesFunctionAndPositionDiff(totalRuntime, command, action, level, normalFunction, pulseFunction);
        }
    }

    @Override
    protected void sendCalibrationMessage(){
        this.motorMessageBuilder.sendCalibrationMessage();
    }

    @Override
    public byte getInvertedFunction(byte func) {
        // Functions pass unchanged; reversal is sent as option bit 0x02 in the program data.
        return func;
    }
    
}
