/*
 * Builds the byte payloads that report a motor's error, direction, power, protection and position
 * states over the bus, as a CCT output report and to an Ethernet peer, and writes Ethernet reports
 * it receives back onto the motor. Every state report ends with the same tail built by
 * addErrorAndStatesToMessage. Whether that tail carries the position and run-time bytes depends on
 * feedbackLevel and the motor's current state. Subclasses override getMessageData for bus set
 * commands and pass the report commands back to this class.
 */
package be.jalrovan.doip.devices.motors.message;

import be.jalrovan.doip.classes.timeinterval.MillisInterval;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.motors.Motor;
import be.jalrovan.doip.queue.BusCommands;
import be.jalrovan.javahelperclasses.UByte;

public class MotorMessageBuilder {
    /**
     * Feedback levels control the optional tail bytes in showPosition and
     * addMessageRunTimesIfNeeded. NO_FEEDBACK never adds a position. ALL always adds it, plus run
     * times while the motor moves. 0_OR_100 adds it only at position 0 or 100.
     */
    public static final byte FEEDBACK_LEVEL_NO_FEEDBACK = 0;
    public static final byte FEEDBACK_LEVEL_ALL = 1;
    public static final byte FEEDBACK_LEVEL_0_OR_100 = 2;
    protected Motor motor;
    public byte feedbackLevel;

    public MotorMessageBuilder(Motor motor, byte feedbackLevel) {
        this.motor = motor;
        this.feedbackLevel=feedbackLevel;
    }

    /**
     * Both report commands give a 3-byte address header followed by the state tail. Command 0
     * gives a 3-byte TV interface message that uses info as its function byte. Any other command
     * returns null, so callers must check for it.
     */
    public byte[] getMessageData(byte command, byte info) {
        if (command == BusCommands.ExtReport || command == BusCommands.DispReport) {
            byte[] message = getReportMessageCommon();
            message = addErrorAndStatesToMessage(message, true);
            return message;
        } else if (command == 0) {
            return getTvInterfaceMessageData(info, motor.isOn(), motor.isGoingUp());
        } else {
            return null;
        }
    }

    /**
     * The 5-byte header holds 16, the centrale, the device type and the address number split high
     * byte then low byte. Unlike the bus report, its tail encodes a downward direction as 2
     * instead of 0.
     */
    public byte[] getCCTOutputReport() {
        byte[] message = new byte[5];
        message[0] = 16;
        message[1] = motor.getAddress().centrale;
        message[2] = TTDevs.MTRFNC;
        message[3] = (byte) ((motor.getAddress().number & 0xFF00) >> 8);
        message[4] = (byte) (motor.getAddress().number & 0x00FF);

        message = addErrorAndStatesToMessage(message, false);
        return message;
    }

    /**
     * Builds no bytes itself. It switches the motor to the calibrate function and forces a
     * state-changed event, so the message goes out through whatever listens for that event.
     */
    public void sendCalibrationMessage() {
        motor.setFunction(Motor.MOTOR_CALIBRATE);
        motor.forceFireStateChanged();
    }

    /**
     * The first five bytes are error, direction (1 up, 0 down), power (1 on, 0 off), state and
     * function, followed by the theoretical runtime in milliseconds from UByte.IntToByteArray.
     * processEthernetMessage reads the same layout back.
     */
    public byte[] getEthernetReport() {
        byte dir=0;
        if (motor.isGoingUp()) {
            dir=1;
        }
        byte pow=0;
        if (motor.isOn()) {
            pow=1;
        }

        byte[] messagePart = new byte[]{motor.getError(), dir, pow, motor.getState(), motor.getFunction()};
        byte[] theoreticalRuntime = UByte.IntToByteArray((int) motor.getTheoreticalRuntime().getIntervalAsMillis());
        byte[] message = new byte[messagePart.length + theoreticalRuntime.length];
        System.arraycopy(messagePart, 0, message, 0, messagePart.length);
        System.arraycopy(theoreticalRuntime, 0, message, messagePart.length, theoreticalRuntime.length);
        return message;
    }

    /**
     * Reads one record at buff[start]: error, up flag, on flag, state, function, then the runtime
     * from start+5. It returns start+9 so the caller can step to the next record. The old
     * direction, power and state are captured first so that changes can be detected after the
     * setters run.
     */
    public int processEthernetMessage(byte[] buff, int start, byte report) {
        boolean up = motor.isGoingUp();
        boolean on = motor.isOn();
        byte oldPosition = motor.getState();
        short toupdate=0;
        if (buff[start+1]==0) {
            motor.setUp(false);
        } else {
            motor.setUp(true);
        }
        if (buff[start+2]==0) {
            motor.setOn(false);
        } else {
            motor.setOn(true);
        }
        motor.setStateFromEthernet(buff[start+3]);
        // Bit 0x80 marks a change in direction, power or position, and bit 0x100 below marks a
        // changed error. Both can be set together, giving 0x180.
        if (up!=motor.isGoingUp() || on!=motor.isOn() || oldPosition!=motor.getState()) {
            toupdate = 128;
        }
        if (motor.getError() != buff[start]) {
            motor.setError(buff[start]);
            toupdate |= 0x100;
        }
        if (toupdate!=0) {
            motor.updateParents(toupdate);
        }
        
        motor.setFunction(buff[start+4]);
        int theoreticalRunTime = UByte.ByteArrayToInt(buff, start + 5);
        motor.setPreviousPosition(motor.getState());
        motor.setTheoreticalRuntime(new MillisInterval(theoreticalRunTime));
        // A runtime of zero or less means no arrival is expected, so the arrival time is cleared
        // to 0. addMessageRunTimesIfNeeded then treats the motor as not moving.
        motor.setTheoreticalArrivalTime(theoreticalRunTime > 0 ? System.currentTimeMillis() + theoreticalRunTime : 0L);

        if (toupdate!=0) {
            motor.updateParents(toupdate);
        }
        
        return start + 9;
    }

    /**
     * The centrale is packed into the high nibble of byte 1, above the high byte of the number.
     * For example, centrale 2 and number 0x0105 give 0x21, 0x05. This only fits when centrale is
     * below 16 and the number is below 0x1000.
     */
    private byte[] getReportMessageCommon() {
        byte[] mess = new byte[3];
        mess[0] = TTDevs.BUSMOTOR;
        mess[1] = (byte) ((motor.getAddress().centrale << 4) | ((motor.getAddress().number & 0xFF00) >> 8));
        mess[2] = (byte) (motor.getAddress().number & 0x00FF);
        return mess;
    }

    /**
     * Copies the header and appends four bytes: error, direction, power (-1 on, 0 off) and the sun
     * and wind byte. When showPosition allows, it also appends the state, which may be followed by
     * the run-time block. For example, a 3-byte bus header gives 7 bytes, or 8 with the position.
     */
    private byte[] addErrorAndStatesToMessage(byte[] message, boolean isBusMessage) {
        boolean showToestand=showPosition(motor.getState());
        int index = message.length;
        int length = index+4;
        if (showToestand)
            length++;
        byte[] mess = new byte[length];
        System.arraycopy(message, 0, mess, 0, index);
        mess[index++] = motor.getError();
        if (motor.isGoingUp()) {
            mess[index++] = 1;
        } else {
            mess[index++] = isBusMessage ? (byte) 0 : (byte) 2;
        }
        
        if (motor.isOn()) {
            mess[index++] = -1;
        } else {
            mess[index++] = 0;
        }
        // index is not advanced here, so the pre-increment below writes the state into the last
        // slot of the array, which only exists when showToestand reserved it.
        mess[index] = getSunAndWindProtectionState();
        if (showToestand) {
            mess[++index] = motor.getState();
            mess=addMessageRunTimesIfNeeded(mess); //Shutterpos + time
        } 
        return mess;
    }

    private byte getSunAndWindProtectionState() {
        byte sunState = motor.getSunProtectionState();
        byte windState = motor.getWindProtectionState();
        return UByte.getByteFromNibbles(sunState, windState);
    }
    
    /**
     * The run-time block is added only when the dynamic position differs from the stored state,
     * the arrival time is still ahead, the feedback level is ALL and at least one centisecond
     * remains. In every other case the message is returned unchanged.
     */
    private byte[] addMessageRunTimesIfNeeded(byte[] message) {
        byte position = motor.getDynamicPosition();
        if (position==motor.getState()) {
            return message;
        }
        if (motor.getTheoreticalArrivalTime()>System.currentTimeMillis()) {
            if (feedbackLevel==FEEDBACK_LEVEL_ALL) {
                // Milliseconds become centiseconds for the 2-byte field. For example, 2345 ms
                // remaining gives 234.
                short centiSecondsRemaining = (short)Math.rint(motor.getRemainingRuntime().getIntervalAsMillis() / 10);
                if (centiSecondsRemaining > 0) {
                    int index = message.length;
                    // position, remaining time and both corrections
                    byte[] mess = new byte[index + 5];
                    System.arraycopy(message, 0, mess, 0, index);
                    mess[index] = position;
                    UByte.AddShortToByteArray(centiSecondsRemaining, mess, index + 1);
                    // Both corrections are sent as whole seconds cast to one byte each.
                    mess[index + 3] = (byte)motor.getCorrectionZero().getIntervalAsSeconds();
                    mess[index + 4] = (byte)motor.getCorrectionHundred().getIntervalAsSeconds();
                    return mess;
                }
            }
        }
        return message;
    }

    /**
     * A position of -2 is never reported, whatever the feedback level.
     */
    private boolean showPosition(byte position) {
        if (position == -2)
            return false;
        if (feedbackLevel==FEEDBACK_LEVEL_ALL) {
            return true;
        } else if (feedbackLevel==FEEDBACK_LEVEL_0_OR_100) {
            if (position==0 || position==100) {
                return true;
            }
        }
        return false;
    }

    /**
     * The address number is cut to its low byte. Function 6 sends the power state in byte 2 and
     * any other function sends the direction, using -1 for true and 0 for false.
     */
    private byte[] getTvInterfaceMessageData(byte function, boolean isOn, boolean isGoingUp) {
        byte[] message = new byte[3];
        message[0] = function;
        message[1] = (byte)motor.getAddress().number;
        if (function==6) {
            if (isOn) {
                message[2] = -1;
            } else {
                message[2] = 0;
            }
        } else {
            if (isGoingUp) {
                message[2] = -1;
            } else {
                message[2] = 0;
            }
        }
        return message;

    }
}
