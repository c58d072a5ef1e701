package be.jalrovan.doip.devices.motors;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.classes.timeinterval.MillisInterval;
import be.jalrovan.doip.classes.timeinterval.SecondsInterval;
import be.jalrovan.doip.classes.timeinterval.TimeInterval;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.constants.Errors;
import be.jalrovan.doip.constants.GenCons;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.functionset.FunctionSetAction;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.devices.motors.message.MotorMessageBuilder;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.queue.BusCommands;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.doip.queue.TDSUpdateQueue;
import be.jalrovan.javahelperclasses.UByte;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Positions grow downward: calculateDirection treats a larger target as a downward run, and the
 * default up and down end positions are 0 and 100.
 */
public abstract class Motor extends TTDevice {

   /*Motor commands*/

   /*
    * MOTOR_DONE: motor done sending pulses
    */
   public static final byte MOTOR_DONE = (byte) 0x00;

   /*
    * MOTOR_UP: start motor upwards
    */
   public static final byte MOTOR_UP = (byte) 0x01;

   /*
    * MOTOR_DOWN: start motor down
    */
   public static final byte MOTOR_DOWN = (byte) 0x02;

   /*
    * MOTOR_DOWN_FOR_BUS: same as motor down but the relay inverted state
    * has to be send to the bus, depending on the motor direction option of the motor
    */
   public static final byte MOTOR_DOWN_FOR_BUS = (byte) 0x00;

   /*
    * MOTOR_PULSE_UP: motor up pulses
    */
   public static final byte MOTOR_PULSE_UP = (byte) 0x05;

   /*
    * MOTOR_PULSE_DOWN: motor down pulses
    */
   public static final byte MOTOR_PULSE_DOWN = (byte) 0x06;

   /*
    * MOTOR_STOP: stop motor
    */
   public static final byte MOTOR_STOP = (byte) 0x03;

   /*
    * MOTOR_GO_TO_POSITION: go to a position
    */
   public static final byte MOTOR_GO_TO_POSITION = (byte) 0x04;

   /*
    * MOTOR_SLAT_POSITION: set the position of the slats
    */
   public static final byte MOTOR_SLAT_POSITION = (byte) 0x07;

   /*
    * MOTOR_CALIBRATE: calibrate the motor
    */
   public static final byte MOTOR_CALIBRATE = (byte) 0x08;

   /*
    * MOTOR_POSITION: position of the motor
    */
   public static final byte MOTOR_POSITION = (byte) 0x0D;

   /*
    * MOTOR_RUNTIME: (calculated) runtime of the motor
    */
   public static final byte MOTOR_RUNTIME = (byte) 0x0E;

   public static final byte MOTOR_OVERHEAT = (byte) 0x0F;

   /**
    * Used both as a level, which prepareStartStopOnWithLimitCheck treats like MAX_POSITION, and as
    * the Fnc value stored after a limit-switch action.
    */
   public static final byte MOTOR_LIMIT_SWITCH = (byte) 0xFF;

   /**
    * Positions that calculateCurrentState reports while the motor is inside an end correction
    * time: 1 is one step from the up end (0), 99 one step from the down end (100).
    */
   private static final byte almostUp = 0x01;
   private static final byte almostDown = 0x63;


   protected long theoreticalArrivalTime; // The theoretically calculated time a motor should reach its goal.
   protected TimeInterval mTheoreticalRunTime; // The runtime for the full run of the motor.

   /**
    * Besides the go-to-position target, setStateFromLimitSwitch writes 0, 100 or -2 here;
    * calculateRuntimesAndFunction returns this value for a go-to-position action.
    */
   protected byte goToPositionTarget;  //The Position that the go position command aims for.
   protected byte mPreviousPosition; //Where the motor was before it started its last run.
   protected byte mPreviousTarget; // the value before the last toggled value.
   private boolean mOn;   //Is the motor on. (isRunning is used to determine if the motor is still running).
   public boolean mUp;    //Is the motor going up. (else we assume it is going down).

   /**
    * Function code of the current run: setOn(false) sets MOTOR_STOP, the runtime calculation sets
    * MOTOR_UP or MOTOR_DOWN, and limit-switch actions set MOTOR_LIMIT_SWITCH.
    */
   protected byte Fnc;
   /**
    * Runtime exposed through getRuntimeForMotorInterface; unlike the theoretical runtime it can be
    * widened to the full direction runtime plus EXTRA_TIME for runs that reach an end.
    */
   protected TimeInterval runtimeForMotorInterface;
   /**
    * Full-travel runtimes per direction, read from the options in seconds and picked by
    * getTotalRuntime(mUp).
    */
   protected TimeInterval totalRuntimeDown;
   protected TimeInterval totalRuntimeUp;
   /**
    * Configurable end positions targeted by up and down commands and used as off positions for
    * motor levels; defaults 0 and 100 until setOptions overrides them.
    */
   protected byte mPositionUp;
   /**
    * Fixed off positions for slat levels, used by getOffSletPositionForLevel instead of the
    * configurable motor ends.
    */
   protected final byte mSletPositionUp = 0x00;
   protected byte mPositionDown;
   protected final byte mSletPositionDown = 0x64;

   /**
    * When true, getInvertedFunction swaps up and down function codes, pulse variants included.
    */
   protected boolean invertDirection;

   /**
    * Extra seconds spent at the 0 and 100 ends; the runtime calculations subtract both from the
    * full runtime before scaling and add one back for each end of a run that is 0 or 100.
    */
   protected TimeInterval correctionZero;
   protected TimeInterval correctionHundred;

   /**
    * Created by setOptions; until then every delegating report method and
    * calculateCorrectedRuntime would hit a null reference.
    */
   protected MotorMessageBuilder motorMessageBuilder;

   /**
    * axis and area shape the runtime curve; when both are zero every runtime and position
    * calculation falls back to a linear formula. axis2 caches axis squared and must be recomputed
    * whenever axis changes.
    */
   private byte axis;
   private double axis2;
   /**
    * Read from the options and handed to the MotorMessageBuilder, whose feedbackLevel field
    * calculateCorrectedRuntime compares with FEEDBACK_LEVEL_NO_FEEDBACK.
    */
   private byte feedbackLevel;
   private short area;


   /**
    * Null until the first sun or wind function set arrives through addFncSet; the
    * protection-related methods check for null and then report defaults.
    */
   SimpleMotorProtection mProtection;

   /**
    * Bounds of the position range; MAX_POSITION is also the level that
    * prepareStartStopOnWithLimitCheck turns into a full run.
    */
   public static final byte ZERO_POSITION = (byte) 0x00;
   public static final byte MAX_POSITION = (byte) 0x64;

   /**
    * Margin added to the full-direction runtime handed to the motor interface for runs to an end;
    * the theoretical arrival time excludes it.
    */
   public static final TimeInterval EXTRA_TIME = new SecondsInterval(20);

   /**
    * Sets defaults for the runtime fields and end positions, then, for a device on this central
    * unit, restores the on flag and position from the backup map keyed by the address. mProtection
    * is still null here, so the saved sun flag is not applied by this call.
    */
   public Motor(String dname, short dnbr, byte cen, byte f) {
      super(dname, new TTAddress(cen, f, dnbr));

      // Nonzero defaults select the curved runtime formula until setOptions reads axis and area;
      // axis2 is derived from axis.
      axis = 0x3E;
      axis2 = Math.pow(axis, 2);
      area = 0x2652;

      theoreticalArrivalTime = 0;
      mTheoreticalRunTime = new MillisInterval(0);
      runtimeForMotorInterface = new SecondsInterval(0);
      totalRuntimeDown = new SecondsInterval(0);
      totalRuntimeUp = new SecondsInterval(0);

      correctionZero = new SecondsInterval(0);
      correctionHundred = new SecondsInterval(0);

      goToPositionTarget = (byte) 0x00;
      mPreviousPosition = (byte) 0x00;
      mPreviousTarget = (byte) 0x00;
      mPositionUp = (byte) 0x00;  //Because the motors go up.
      mPositionDown = (byte) 0x64;
      Fnc = (byte) 0x00;
      mOn = false;
      mUp = true;

      // Backup restore and the error reset only apply when the device's central unit matches this
      // CPU; with PCDebug set the backup is skipped.
      if (adr.centrale == TDSMain.cu.getCpu()) {
         if (!TDSMain.cu.PCDebug) {
            byte[] temp = TDSMain.cu.mBackUp.get(adr);
            if (temp != null) {
               readFromBackupRAM(temp);
            }
         }
         // An error value of -3 is cleared to 0 for local devices after the restore.
         if (getError() == -3) {
            setError((byte) 0);
         }
      }
   }

   /**
    * When not starting, sun protection is switched back on if a protection exists; in every case
    * parents are updated with mode 1.
    */
   @Override
   public void initialize(boolean starting) {
      if (!starting) {
         if (mProtection != null) {
            mProtection.setSunProtectionEnabled(true);
         }
      }
      updateParents((short) 1);
   }

   /**
    * Decodes the two bytes written by getBackupBytes: bit 0 of the first byte is the on flag, bit
    * 1 a sun-protection flag where set means disabled, and the second byte is the position.
    */
   protected void readFromBackupRAM(byte[] temp) {
      setOn(UByte.getBitFromByte(temp[0], (byte) 0));
      boolean sunProtectionEnabled = !(UByte.getBitFromByte(temp[0], (byte) 1));

      //motor position
      setState(temp[1]);

      // A saved position of 100 sets the direction down, so a later toggle from the stopped state
      // targets mPositionUp.
      if (getState() == 100) {
         mUp = false;
      }
      // The restored position also becomes the run start that calculateCurrentState uses to clamp
      // its estimates.
      mPreviousPosition = getState();

      // Only takes effect when a protection already exists; from the constructor it does not.
      if (mProtection != null) {
         mProtection.setSunProtectionEnabled(sunProtectionEnabled);
      }
   }

   /**
    * Packs the on flag into bit 0 and an inverted sun-protection flag into bit 1 of the first
    * byte, and the position into the second; readFromBackupRAM reverses this.
    */
   @Override
   public byte[] getBackupBytes() {
      byte[] bytes = new byte[2];

      //save the motor state and sun protection state
      if (mProtection != null) {
         // Example: running with sun protection disabled gives 1 | 2 = 3; stopped with it enabled
         // gives 0.
         bytes[0] = (byte) ((isOn() ? (byte) 1 : (byte) 0) | (mProtection.getSunProtectionEnabled() ? (byte) 0 : (byte) 2));
      } else {
         bytes[0] = (isOn() ? (byte) 1 : (byte) 0);
      }

      //save the motor position
      bytes[1] = getState();

      return bytes;
   }

   /**
    * Reads the motor options from a fixed token order; a missing token throws
    * NoSuchElementException and an out-of-range value NumberFormatException, leaving the fields
    * read so far changed and no builder created.
    */
   @Override
   public void setOptions(StringTokenizer tok) {
      // The first six tokens are skipped; the motor options start at the seventh.
      tok.nextToken();
      tok.nextToken();
      tok.nextToken();
      tok.nextToken();
      tok.nextToken();
      tok.nextToken();
      // Up and down full-travel runtimes in whole seconds, parsed as shorts.
      totalRuntimeUp.setIntervalSizeInSeconds(Short.parseShort(tok.nextToken()));
      totalRuntimeDown.setIntervalSizeInSeconds(Short.parseShort(tok.nextToken()));
      // Boolean.parseBoolean yields false for anything other than a case-insensitive "true".
      invertDirection = Boolean.parseBoolean(tok.nextToken());
      feedbackLevel = Byte.parseByte(tok.nextToken());
      // Correction times are parsed as bytes, so each is limited to 127 seconds.
      correctionZero.setIntervalSizeInSeconds(Byte.parseByte(tok.nextToken()));
      correctionHundred.setIntervalSizeInSeconds(Byte.parseByte(tok.nextToken()));

      // These values are only stored here; createMotorProtection copies them when the first sun or
      // wind function set arrives, so setOptions must run before addFncSet for them to reach the
      // protection.
      sunProtectionPosition = Byte.parseByte(tok.nextToken());
      actionDelay = Short.parseShort(tok.nextToken());
      sunHoldTime = Short.parseShort(tok.nextToken());
      windProtectionPosition = Byte.parseByte(tok.nextToken());
      windHoldTime = Short.parseShort(tok.nextToken());

      // In debug mode the wind hold time is divided by 60, e.g. 600 becomes 10.
      if (TDSMain.cu.DEBUG) {
         windHoldTime /= 60;
      }

      // axis2 is refreshed right after axis because the runtime and position formulas read the
      // cached square.
      axis = Byte.parseByte(tok.nextToken());
      axis2 = Math.pow(axis, 2);
      area = Short.parseShort(tok.nextToken());
      // The configured end positions replace the 0 and 100 defaults.
      mPositionUp = Byte.parseByte(tok.nextToken());
      mPositionDown = Byte.parseByte(tok.nextToken());

      // The builder is created last, with the parsed feedback level.
      initializeMotorMessageBuilder(feedbackLevel);
   }

   /**
    * Protected and non-final, so a subclass may override it; in this class only setOptions calls
    * it.
    */
   protected void initializeMotorMessageBuilder(byte feedbackLevel) {
      motorMessageBuilder = new MotorMessageBuilder(this, feedbackLevel);
   }

   /**
    * Protection settings parsed by setOptions and held until createMotorProtection copies them.
    */
   private byte sunProtectionPosition;
   private short actionDelay;
   private short sunHoldTime;
   private byte windProtectionPosition;
   private short windHoldTime;

   /**
    * Builds the protection for this motor and copies the stored sun and wind settings into its
    * fields.
    */
   private void createMotorProtection() {
      mProtection = new SimpleMotorProtection(this);
      mProtection.mSunProtectionPosition = sunProtectionPosition;
      mProtection.mActionDelay = actionDelay;
      mProtection.mSunHoldTime = sunHoldTime;
      mProtection.mWindProtectionPosition = windProtectionPosition;
      mProtection.mWindHoldTime = windHoldTime;
   }

   /**
    * Routes function sets by type: 'h' and 'z' are refused, 's' and 'w' become sun or wind
    * conditions on a lazily created protection, and every other type goes to the superclass.
    */
   @Override
   public boolean addFncSet(TTFncSet fs, char type) {
      switch (type) {
         case 'h':
         case 'z':
            return false;
         case 's':
            if (mProtection == null) {
               createMotorProtection();
            }
            mProtection.SetSunCondition(fs);
            return true;
         case 'w':
            if (mProtection == null) {
               createMotorProtection();
            }
            mProtection.SetWindCondition(fs);
            return true;
         default:
            return super.addFncSet(fs, type);
      }
   }

   /**
    * A level of MAX_POSITION or MOTOR_LIMIT_SWITCH turns the start/stop into a run to the
    * configured end in the controller-chosen direction; any other level goes to
    * prepareStartStopOn.
    */
   protected void prepareStartStopOnWithLimitCheck(FunctionSetAction fsAction) {
      if (fsAction.getLevel() == MAX_POSITION || fsAction.getLevel() == MOTOR_LIMIT_SWITCH) {
         setOn(true);
         // The rewritten action makes calculateRuntimesAndFunction later return goToPositionTarget
         // instead of computing a distance.
         mUp = TDSMain.cu.mMotorController.GetDirection(mUp);

         //turn start stop on with a full level into a go to position
         fsAction.setAction(Actions.MOTOR_GO_TO_POSITION);
         if (mUp) {
            goToPosition(mPositionUp);
         } else {
            goToPosition(mPositionDown);
         }
      } else {
         prepareStartStopOn(fsAction);
      }
   }

   /**
    * Takes the direction from the motor controller, then switches on for any nonzero level and off
    * for level 0.
    */
   protected void prepareStartStopOn(FunctionSetAction fsAction) {
      mUp = TDSMain.cu.mMotorController.GetDirection(mUp);

      if (fsAction.getLevel() == 0) {
         setOn(false);
      } else {
         setOn(true);
      }
   }

   /**
    * A running motor stops; a stopped one either reverses and runs continuously or, for the
    * non-continuous action, becomes a go-to-position toward the end opposite the last direction.
    */
   protected void prepareStartStopToggle(FunctionSetAction functionSetAction) {
      if (isOn()) {
         setOn(false);
      } else {

         // Only MOTOR_CONTINUOUS_START_STOP runs without a target; the direction flips first, so
         // successive starts alternate.
         if (functionSetAction.getAction() == Actions.MOTOR_CONTINUOUS_START_STOP) {
            mUp = !mUp;
            setOn(true);
         } else {
            //turn start stop into a go to position in the opposite direction
            functionSetAction.setAction(Actions.MOTOR_GO_TO_POSITION);
            if (mUp) {
               goToPosition(mPositionDown);
            } else {
               goToPosition(mPositionUp);
            }
         }
      }
   }

   /**
    * Stops only when running upward; otherwise a continuous up run starts or the action becomes a
    * go-to-position to mPositionUp, so a motor running down is redirected upward.
    */
   protected void PrepareUpStop(FunctionSetAction functionSetAction) {
      if (isOn() && mUp) {
         setOn(false);
      } else {
         if (functionSetAction.getAction() == Actions.MOTOR_CONTINUOUS_UP_STOP) {
            mUp = true;
            setOn(true);
         } else {
            functionSetAction.setAction(Actions.MOTOR_GO_TO_POSITION);
            goToPosition(mPositionUp);

         }
      }
   }

   /**
    * Mirror of PrepareUpStop for the downward direction and mPositionDown.
    */
   protected void PrepareDownStop(FunctionSetAction functionSetAction) {
      if (isOn() && !mUp) {
         setOn(false);
      } else {
         if (functionSetAction.getAction() == Actions.MOTOR_CONTINUOUS_DOWN_STOP) {
            mUp = false;
            setOn(true);
         } else {
            functionSetAction.setAction(Actions.MOTOR_GO_TO_POSITION);
            goToPosition(mPositionDown);
         }
      }
   }

   /**
    * Holds the instance lock while evaluating; a go-to-position set is compared with the current
    * state through the inherited overload, every other action through isState with FromButton
    * false.
    */
   @Override
   public boolean getCondition(TTFncSet fs) {
      synchronized (this) {

         switch (fs.mAct) {
            case Actions.MOTOR_GO_TO_POSITION:
               return getCondition(getState(), fs);
            default:
               return isState(fs, false);
         }
      }
   }

   /**
    * Report encoding and decoding are delegated to the builder, so these calls need setOptions to
    * have run first.
    */
   @Override
   public byte[] getEthernetReport() {
      return motorMessageBuilder.getEthernetReport();
   }

   @Override
   public int procesEthernetMessage(byte[] buff, int start, byte report) {
      return (motorMessageBuilder.processEthernetMessage(buff, start, report));
   }

   /**
    * Walks every bus key of watching screens; for each list it may send an extended report and,
    * independently, the separate up/down and start/stop messages, so one bus can receive both
    * forms.
    */
   @Override
   protected void updateTouchScreens(short oorzaak) {
      Hashtable screens = getTouchScreensToUpdate();

      // somebody wants to watch this device
      Enumeration e = screens.keys();
      while (e.hasMoreElements()) {
         Integer key = (Integer) e.nextElement();
         if (key != null) {
            ArrayList busScreens = (ArrayList) screens.get(key);

            if (needReportForScreens(busScreens, true)) {
               TDSOutputMessage omsg1 = new TDSOutputMessage(BusCommands.ExtReport, this, (byte) 0x00, busScreens);
               TDSMain.cu.sendMessageToBus(omsg1, key);
            }
            if (needReportForScreens(busScreens, false)) {
               TDSOutputMessage omsg1 = new TDSOutputMessage((byte) 0x00, this, Actions.MOTOR_UP_DOWN);
               TDSMain.cu.sendMessageToBus(omsg1, key);
               TDSOutputMessage omsg2 = new TDSOutputMessage((byte) 0x00, this, Actions.MOTOR_START_STOP);
               TDSMain.cu.sendMessageToBus(omsg2, key);
            }
         }
      }
   }

   @Override
   public byte[] getMessageData(byte command, byte info) {
      return motorMessageBuilder.getMessageData(command, info);
   }

   @Override
   public byte[] getCCTOutputReport(byte info) {
      return motorMessageBuilder.getCCTOutputReport();
   }

   /**
    * Refreshes GUIs and touch screens before queueing this device for the central unit's own
    * update.
    */
   protected void basicUpdateParents(short oorzaak) {
      updateGUIs();
      updateTouchScreens(oorzaak);
      //update the central unit itself
      TDSUpdateQueue.push(this);
   }

   /**
    * Writes one log line S;address;direction;sun;wind;position, with direction 1 while going up
    * and 0 otherwise, e.g. a motor going down at 100 without protection logs
    * S;<address>;0;0;0;100.
    */
   protected void logUpdateParents() {
      StringBuilder builder = new StringBuilder("S;" + adr.getLogString() + ";");
      int sunState = UByte.ByteToShort(getSunProtectionState());
      int windState = UByte.ByteToShort(getWindProtectionState());
      if (isGoingUp()) {
         builder.append("1;");
      } else {
         builder.append("0;");
      }
      builder.append(sunState).append(";").append(windState).append(";").append(toestand);
      TDSMain.cu.log.tds(builder.toString());
   }

   /**
    * Only the device's own central unit broadcasts the address to all known central units; for
    * devices owned elsewhere this does nothing.
    */
   @Override
   protected void updateCentralUnits() {
      if (adr.centrale == TDSMain.cu.getCpu()) {
         for (Centrale centralUnit : TDSMain.cu.getCentralUnits()) {
            centralUnit.report(adr);
         }
      }
   }

   /**
    * A change in a child device re-evaluates the protection conditions; without a protection
    * nothing happens.
    */
   @Override
   public void childChanged() {
      if (mProtection != null) {
         mProtection.CheckProtectionStatus();
      }
   }

   public boolean isOn() {
      return mOn;
   }

   /**
    * Switching off forces Fnc to MOTOR_STOP; switching on leaves Fnc as it is, and the runtime
    * calculation sets the direction code later.
    */
   public void setOn(boolean on) {
      mOn = on;
      if (!mOn) {
         Fnc = MOTOR_STOP;
      }
   }

   public boolean isGoingUp() {
      return mUp;
   }

   public void setUp(boolean up) {
      mUp = up;
   }

   public byte getGoToPositionTarget() {
      return goToPositionTarget;
   }

   /**
    * Unlike getState, this estimates the mid-run position from the theoretical arrival time
    * without storing it.
    */
   public byte getDynamicPosition() {
      // We always report a getPosition Op request.
      return calculateCurrentState();
   }

   public TimeInterval getRuntimeForMotorInterface() {
      return runtimeForMotorInterface;
   }

   public void setFunction(byte function) {
      Fnc = function;
   }

   public byte getFunction() {
      return Fnc;
   }

   /**
    * Returns the amount of millimeters thickness of the axis of the motor.
    *
    * @return
    */
   public byte getAxisInMillimeter() {
      return axis;
   }

   /**
    * Returns the amount of squared millimeters of the dithers cross section of the motor.
    *
    * @return
    */
   public short getLengthThicknessInSquareMillimeter() {
      return area;
   }

   /**
    * With invertDirection set, swaps up with down and pulse up with pulse down; every other code,
    * and every code when not inverted, is returned unchanged.
    */
   public byte getInvertedFunction(byte function) {

      if (invertDirection) {
         // invert the direction, so we must invert the function for the bus
         switch (function) {
            case Motor.MOTOR_UP:
               return Motor.MOTOR_DOWN;
            case Motor.MOTOR_DOWN:
               return Motor.MOTOR_UP;
            case Motor.MOTOR_PULSE_UP:
               return Motor.MOTOR_PULSE_DOWN;
            case Motor.MOTOR_PULSE_DOWN:
               return Motor.MOTOR_PULSE_UP;
         }
      }
      return function;
   }

   public void setPreviousPosition(byte previousPosition) {
      mPreviousPosition = previousPosition;
   }

   public void setTheoreticalRuntime(TimeInterval theoreticalRuntime) {
      mTheoreticalRunTime.setIntervalSize(theoreticalRuntime);
   }

   public TimeInterval getTheoreticalRuntime() {
      return (mTheoreticalRunTime);
   }

   /**
    * Takes an absolute time in milliseconds; 0 means no run is tracked.
    */
   public void setTheoreticalArrivalTime(long targetTime) {
      theoreticalArrivalTime = targetTime;
   }

   /**
    * A zero runtime clears the arrival time to 0, which calculateCurrentState,
    * calculateAndSetCurrentState and isRunning read as no run in progress; any other runtime is
    * counted from now. The runtime is also stored as the theoretical run time used to rebuild the
    * run interval.
    */
   protected void setTheoreticalArrivalTime(TimeInterval relativeRuntime) {
      if (relativeRuntime.getIntervalAsMillis() == 0) {
         theoreticalArrivalTime = 0;
      } else {
         theoreticalArrivalTime = System.currentTimeMillis() + relativeRuntime.getIntervalAsMillis();
      }
      setTheoreticalRuntime(relativeRuntime);
   }

   public long getTheoreticalArrivalTime() {
      return (theoreticalArrivalTime);
   }

   /**
    * Implemented by subclasses; takes the previous state values in the same order as
    * updateParentsIfNecessary.
    */
   public abstract void fireStateChanged(boolean previousOnState,
                                         boolean previousUpState,
                                         byte previousPosition,
                                         byte previousSletPosition,
                                         byte previousSunProtectionState,
                                         byte previousWindProtectionState);

   public abstract void forceFireStateChanged();

   /**
    * Answers whether the device already matches a function set; blvl is true for any nonzero
    * level. With FromButton a position set counts as active while the motor is away from its off
    * position; otherwise it must sit exactly at its on position.
    */
   @Override
   public boolean isState(TTFncSet fs, boolean FromButton) {

      // A device with the ERROR_DEV_CENTRAL error always reports a match.
      if (getError() == Errors.ERROR_DEV_CENTRAL)
         return true;

      synchronized (this) {
         boolean blvl = false;
         if (fs.mLvl != 0)
            blvl = true;

         switch (fs.mAct) {
            case Actions.MOTOR_GO_TO_POSITION:
               // Example with mPositionUp 0 and level 40: from a button the set is active at every
               // position but 0; otherwise only at 40.
               if (FromButton) {
                  byte offlevel = getPositionForLevel(fs.mLvl, false); //the position for this level if off
                  return getState() != offlevel;
               } else //equality test from TDSTTDevice will not succeed here
               {
                  byte level = getPositionForLevel(fs.mLvl, true); //the position for this level if on
                  return getState() == level;
               }
            // Slat checks use the fixed slat off positions; slatsAreAtPosition is true here unless
            // a subclass overrides it.
            case Actions.MOTOR_SET_SLAT_POSITION:
               if (FromButton) {
                  byte offlevel = getSletPositionForLevel(fs.mLvl, false); //the position for this level if off
                  return getState() != offlevel;
               } else //equality test from TDSTTDevice will not succeed here
               {
                  byte sletLevel = getSletPositionForLevel(fs.mLvl, true); //the position that the slats must be at
                  return slatsAreAtPosition(sletLevel);
               }

            // Plain on/off actions match when the on flag equals blvl; up/stop and down/stop also
            // need the matching direction, so level 0 matches whenever the motor is not running
            // that way.
            case Actions.MOTOR_START_STOP:
            case Actions.MOTOR_OLD_SLAT_CONTROL:
            case Actions.MOTOR_CONTINUOUS_START_STOP:
               if (isOn() == blvl)
                  return true;
               else
                  return false;
            case Actions.MOTOR_UP_STOP:
            case Actions.MOTOR_CONTINUOUS_UP_STOP:
               if ((isOn() && isGoingUp()) == blvl)
                  return true;
               else
                  return false;
            case Actions.MOTOR_CONTINUOUS_DOWN_STOP:
            case Actions.MOTOR_DOWN_STOP:
               if ((isOn() && !isGoingUp()) == blvl)
                  return true;
               else
                  return false;
            // Without a protection or without a sun condition the sun action always matches;
            // otherwise the active flag must equal blvl.
            case Actions.MOTOR_SUN_PROTECTION:
               if (mProtection == null) {
                  return true;
               }
               if (!mProtection.hasSunProtectionCondition()) {
                  return true;
               }
               return (mProtection.IsSunProtectionActive() == blvl);
            // Matches when the up flag equals blvl, so level 0 stands for going down.
            case Actions.MOTOR_UP_DOWN:
               if (isGoingUp() == blvl)
                  return true;
               else
                  return false;
         }
         // Unlisted actions never match.
         return false;
      }
   }

   /**
    * Returns false when the command was passed on to another central unit, true otherwise.
    */
   public boolean commandIsAddressedToMe(int command, byte action, byte level, byte option, byte[] data) {
      if (transferDoToOtherCentralUnit(command, action, level, option, data))
         return false;
      return true;
   }

   /**
    * The base implementation treats every slat position as reached; a subclass with slats
    * overrides it.
    */
   protected boolean slatsAreAtPosition(byte position) {
      return true;
   }

   /**
    * Off always means slat position 0, whatever the level.
    */
   protected final void setSlatPosition(byte position, boolean on) {
      if (on) {
         goToSlatPosition(position);
      } else {
         goToSlatPosition((byte) 0x00);
      }
   }

   protected abstract void goToSlatPosition(byte position);

   /**
    * Maps the level to its on or off position and starts the run there; returns true when no
    * movement is needed.
    */
   protected final boolean goToPosition(byte level, boolean on) {
      return (goToPosition(getPositionForLevel(level, on)));
   }

   /**
    * Motor and slat levels share the on mapping but differ for off: motor levels fall back to the
    * configurable ends, slat levels to the fixed 0 and 100.
    */
   protected byte getPositionForLevel(byte level, boolean on) {
      if (on) {
         return getOnPositionForLevel(level);
      } else {
         return getOffPositionForLevel(level);
      }
   }

   protected byte getSletPositionForLevel(byte level, boolean on) {
      if (on) {
         return getOnPositionForLevel(level);
      } else {
         return getOffSletPositionForLevel(level);
      }
   }

   /**
    * Two special levels select the bottom (100) and the top (0); any other level is converted with
    * UByte.ByteToShort, values up to 100 are used as they are and higher values are reduced by
    * 100, e.g. a converted 130 gives 30.
    */
   private byte getOnPositionForLevel(byte level) {
      if (level == GenCons.MOTOR_DOWN_DOWN) {
         return 100;
      } else if (level == GenCons.MOTOR_UP_DOWN) {
         return 0;
      } else {
         short positiveLevel = UByte.ByteToShort(level);
         if (positiveLevel <= 100) {
            return level;
         } else {
            return (byte) (positiveLevel - 100);
         }
      }
   }

   /**
    * Special levels and converted levels above 100 are off at mPositionDown, levels up to 100 at
    * mPositionUp; with defaults, level 30 is off at 0 and a converted 130 at 100.
    */
   private byte getOffPositionForLevel(byte level) {
      if (level == GenCons.MOTOR_DOWN_DOWN || level == GenCons.MOTOR_UP_DOWN) {
         return mPositionDown;
      } else {
         short positiveLevel = UByte.ByteToShort(level);
         if (positiveLevel <= 100) {
            return mPositionUp;
         } else {
            return mPositionDown;
         }
      }
   }

   /**
    * Same split as getOffPositionForLevel, but with the fixed slat ends 0 and 100.
    */
   private byte getOffSletPositionForLevel(byte level) {
      if (level == GenCons.MOTOR_DOWN_DOWN || level == GenCons.MOTOR_UP_DOWN) {
         return mSletPositionDown;
      } else {
         short positiveLevel = UByte.ByteToShort(level);
         if (positiveLevel <= 100) {
            return mSletPositionUp;
         } else {
            return mSletPositionDown;
         }
      }
   }

   /**
    * Stores the target, sets the direction from the current state and sizes the interface runtime
    * for that direction; mUp must be set before calculateCorrectedRuntime because the fragment
    * calculation reads it. The motor is on only for a positive runtime.
    */
   protected boolean goToPosition(byte position) {
      goToPositionTarget = position;
      mUp = calculateDirection(getState(), position);
      runtimeForMotorInterface.setIntervalSize(calculateCorrectedRuntime(this.getTotalRuntime(mUp), getState(), position));
      // Example: at 100 with target 100 and a nonzero down runtime, the runtime is still the full
      // down runtime, so the motor switches on and the method returns false.
      setOn(runtimeForMotorInterface.getIntervalAsMillis() > 0);
      return !isOn(); //if the controlled state is the same as the current state, return a true giving communication done
   }

   /**
    * Alternates a go-to-position set: if the last target was this level's off position it goes to
    * the on position, otherwise to the off position. With defaults, level 40 and mPreviousTarget 0
    * run to 40.
    */
   private void toggleBetweenZeroAndPosition(byte position) {
      byte offPosition = getOffPositionForLevel(position);
      if (mPreviousTarget == offPosition) {
         //prev is off position, we go to the on position for this level
         goToPosition(position, true);
      } else {
         //prev is level position, we go to the off position.
         goToPosition(position, false);
      }
   }

   /**
    * Returns true for up. Equal positions count as up except at 100: (50, 50) gives up, (100, 100)
    * gives down and (30, 70) gives down.
    */
   public static boolean calculateDirection(byte currentPosition, byte targetPosition) {
      if (targetPosition > currentPosition) { //if the target is greater then the position we go down.
         return false;
      } else {
         if (targetPosition == 100) { //if we go to the bottom for sure we go down.
            return false;
         }
      }
      return true; //the current position is greater then the target so we go up.
   }

   /**
    * Any value outside 0..100, negatives included, becomes 100; e.g. -2 gives 100.
    */
   public static byte verifyPositionBoundaries(byte position) {
      if (position > 100 || position < 0) {
         return 100;
      }
      return position;
   }

   /**
    * Clamps to the nearest bound instead, so -5 gives 0 and 120 gives 100.
    */
   public static int verifyPositionBoundariesForInt(int position) {
      if (position > 100) {
         return 100;
      }
      if (position < 0) {
         return 0;
      }
      return position;
   }

   /**
    * Calls updateParents with mode 1 only when updateParentsNecessary reports a change against the
    * given previous values.
    */
   protected void updateParentsIfNecessary(boolean oldOn,
                                           boolean oldUp,
                                           byte oldPosition,
                                           byte oldSlatPosition,
                                           byte oldSunProtectionState,
                                           byte oldWindProtectionState) {
      if (updateParentsNecessary(oldOn,
                                 oldUp,
                                 oldPosition,
                                 oldSlatPosition,
                                 oldSunProtectionState,
                                 oldWindProtectionState)) {
         updateParents((short) 1);
      }
   }

   /**
    * Compares on flag, direction and position, plus the sun and wind states when a protection
    * exists.
    */
   protected boolean updateParentsNecessary(boolean oldOn,
                                            boolean oldUp,
                                            byte oldPosition,
                                            byte oldSlatPosition,
                                            byte oldSunProtectionState,
                                            byte oldWindProtectionState) {
      if (mProtection == null) {
         return (isOn() != oldOn ||
                 mUp != oldUp ||
                 getState() != oldPosition);
      } else {
         return (isOn() != oldOn ||
                 mUp != oldUp ||
                 getState() != oldPosition ||
                 mProtection.getSunProtectionState() != oldSunProtectionState ||
                 mProtection.getWindProtectionState() != oldWindProtectionState);
      }
   }

   /**
    * Returns the position the current run ends at: the stored target for go-to-position, -2 for
    * calibration, the unchanged state when off, and otherwise the state moved by the level in the
    * run direction and clamped to 0..100. The helper called for a running motor also sets the
    * runtimes and Fnc.
    */
   protected byte calculateRuntimesAndFunction(int command, byte action, byte level) {
      int newPosition = getState();
      if (action == Actions.MOTOR_GO_TO_POSITION) {
         return goToPositionTarget;
      } else if (action == Actions.MOTOR_CALIBRATE) {
         return -2;
      }
      if (isOn()) {
         // Levels outside 0..100 are treated as 100, a run to the end.
         level = verifyPositionBoundaries(level);
         short changeLevel;
         if (mUp) { //Not up means down
            changeLevel = calculateRuntimesFunctionAndPositionDiff(totalRuntimeUp, command, action, level, MOTOR_UP, MOTOR_PULSE_UP);
         } else {
            changeLevel = calculateRuntimesFunctionAndPositionDiff(totalRuntimeDown, command, action, level, MOTOR_DOWN, MOTOR_PULSE_DOWN);
         }
         // Example: at 60 going down with level 30 the result is 90; at 20 going up with level 30
         // the helper caps the distance at 20, giving 0.
         if (mUp) { //Not up means down
            newPosition = verifyPositionBoundariesForInt(getState() - changeLevel);
         } else {
            newPosition = verifyPositionBoundariesForInt(getState() + changeLevel);
         }
      }
      return (byte) newPosition;
   }

   /**
    * Turns a relative distance into runtimes: caps the distance where it would pass an end, scales
    * the runtime without corrections, adds the end corrections that apply and sets the theoretical
    * arrival; for runs capped at an end it widens the interface runtime to the full direction
    * runtime plus EXTRA_TIME. Returns the capped distance.
    */
   protected short calculateRuntimesFunctionAndPositionDiff(TimeInterval totalRuntime, int cmd, byte act, byte lvl, byte functionNormal, byte functionPulse) {
      if (act == Actions.MOTOR_GO_TO_POSITION) { //This command is never coming here action w/o end position.
         return 0;
      } else {
         TimeInterval referenceRuntime = calculateTimeWithoutCorrection(totalRuntime);
         boolean addCorrectionZero = false;
         boolean addCorrectionHundred = false;
         boolean addExtra = false;

         // Going up, a distance of at least the current position is capped to it and counts as
         // reaching 0, and starting from 100 adds the bottom correction; going down is the mirror
         // image.
         if (mUp) {
            if ((getState() - lvl) <= 0) {
               lvl = getState();
               addCorrectionZero = true;
               addExtra = true;
            }
            if (getState() == 100) {
               addCorrectionHundred = true;
            }
         } else {
            if ((getState() + lvl) >= 100) {
               lvl = (byte) (100 - getState());
               addCorrectionHundred = true;
               addExtra = true;
            }
            if (getState() == 0) {
               addCorrectionZero = true;
            }
         }

         // Example, linear curve: down runtime 30 s, both corrections 2 s, at 0 going down 50:
         // reference 26 s, fragment 13 s, plus correctionZero gives 15 s.
         TimeInterval runtimeFragment = calculateRuntimeFragment(referenceRuntime, lvl);

         if (addCorrectionZero) {
            runtimeFragment = runtimeFragment.add(correctionZero);
         }
         if (addCorrectionHundred) {
            runtimeFragment = runtimeFragment.add(correctionHundred);
         }

         // The arrival time is set before EXTRA_TIME is applied, so position estimates use the
         // runtime without the margin.
         setTheoreticalArrivalTime(runtimeFragment);

         if (addExtra) {
            runtimeFragment = totalRuntime.add(EXTRA_TIME);
         }
         runtimeForMotorInterface.setIntervalSize(runtimeFragment);

         Fnc = functionNormal;
         return (UByte.ByteToShort(lvl));
      }
   }

   /**
    * Runtime from currentPosition to targetPosition for the given direction. Both corrections are
    * removed before scaling and added back once for each end of the run at 0 or 100, and the
    * result sets the theoretical arrival. Runs to 0 or 100 then return the full direction runtime,
    * plus EXTRA_TIME unless the builder reports no feedback.
    */
   protected TimeInterval calculateCorrectedRuntime(TimeInterval runtimeForDirection, byte currentPosition, byte targetPosition) {
      // The target is bounded first, so an out-of-range target becomes 100.
      targetPosition = verifyPositionBoundaries(targetPosition);
      TimeInterval runtime;
      // Same position: no run to track, so the arrival time is cleared.
      if (targetPosition == currentPosition) {
         setTheoreticalArrivalTime(new MillisInterval(0));
         runtime = new SecondsInterval(0);
      } else {
         // Example, linear: up runtime 30 s, corrections 2 s each, from 100 to 40 going up: 26 s
         // over 60 steps gives 15.6 s, plus correctionHundred gives 17.6 s.
         runtime = calculateRuntimeFragment(runtimeForDirection.subtract(correctionZero).subtract(correctionHundred), currentPosition, targetPosition);

         if (currentPosition == 0) {
            runtime = runtime.add(correctionZero);
         } else if (currentPosition == 100) {
            runtime = runtime.add(correctionHundred);
         }
         if (targetPosition == 0) {
            runtime = runtime.add(correctionZero);
         } else if (targetPosition == 100) {
            runtime = runtime.add(correctionHundred);
         }
         setTheoreticalArrivalTime(runtime);
      }

      // runs to an end position use the full runtime of the direction
      if (targetPosition == 0 || targetPosition == 100) {
         // Reads motorMessageBuilder, so goToPosition can only run after setOptions.
         if (motorMessageBuilder.feedbackLevel != MotorMessageBuilder.FEEDBACK_LEVEL_NO_FEEDBACK) {
            return (runtimeForDirection.add(Motor.EXTRA_TIME));
         } else {
            return (runtimeForDirection);
         }
      }

      return runtime;
   }

   /**
    * Returns the time that the motor will require to move the given percentage, starting from the current
    * position.
    *
    * @param relativeRuntime
    * @param percentage
    * @return
    */
   protected TimeInterval calculateRuntimeFragment(TimeInterval relativeRuntime, byte percentage) {
      // Linear case: the clamped percentage of the runtime, e.g. 50 of 26 s gives 13 s. Otherwise
      // the percentage becomes a target relative to the current state in the run direction and is
      // timed on the curve.
      if (axis == 0 && area == 0) {
         //without thickness the runtime is linear
         percentage = verifyPositionBoundaries(percentage);
         return (relativeRuntime.times((int) percentage).divideBy(100.0));
      }

      if (mUp) {
         return calculateRuntimeFragment(relativeRuntime, getState(), (byte) (getState() - percentage));
      } else {
         return calculateRuntimeFragment(relativeRuntime, getState(), (byte) (getState() + percentage));
      }
   }

   /**
    * Returns the time that the motor will require to reach the target, starting from the given
    * position.
    *
    * @param relativeRuntime
    * @param position
    * @param target
    * @return
    */
   protected TimeInterval calculateRuntimeFragment(TimeInterval relativeRuntime, byte position, byte target) {
      // Both positions are timed from the bottom (100) on the same curve; going up the target lies
      // farther from the bottom, so the subtraction order flips with the direction.
      TimeInterval timeToTarget = calculateRuntimeWithThicknessCorrection(target, relativeRuntime);
      TimeInterval timeToPosition = calculateRuntimeWithThicknessCorrection(position, relativeRuntime);

      if (mUp) {
         return (timeToTarget.subtract(timeToPosition));
      } else {
         return (timeToPosition.subtract(timeToTarget));
      }
   }

   /**
    * Subclasses decide how parents are updated; basicUpdateParents and logUpdateParents are
    * available for that.
    */
   @Override
   abstract public void updateParents(short mode);

   public TimeInterval getTotalRuntime(boolean up) {
      if (up) {
         return totalRuntimeUp;
      } else {
         return totalRuntimeDown;
      }
   }

   /**
    * Freezes the estimated mid-run position into the state and clears the arrival time; does
    * nothing when no run is tracked.
    */
   public void calculateAndSetCurrentState() {
      if (theoreticalArrivalTime == 0) {
         return;
      }
      setState(calculateCurrentState());
      setTheoreticalArrivalTime(new MillisInterval(0));
   }

   /**
    * Calculates where the motor is positioned if it is running, else just returns the current position.
    *
    * @return
    */
   protected byte calculateCurrentState() {
      // Estimates the position during a run, treating mPreviousPosition as the start and the
      // stored state as the end; the remaining time, less the end correction, is turned back into
      // a distance from the end.
      if (theoreticalArrivalTime == 0) {
         return getState(); //there is no theoretical running time we calculate for
      }

      TimeInterval timeRemaining = getRemainingRuntime();

      if (timeRemaining.getIntervalAsMillis() <= 0) //there is no correction for remaining time because we are not running
      {
         return getState();
      }

      // The ideal run time is the theoretical runtime minus the corrections at whichever ends of
      // this run are 0 or 100.
      TimeInterval idealTime = calculateTimeWithoutCorrection(mPreviousPosition, getState(), mTheoreticalRunTime);
      // Start -1 matches neither end, so only the correction at the end position is removed from
      // the remaining time.
      TimeInterval correctedTimeRemaining = calculateTimeWithoutCorrectionWhileRunning(getState(), timeRemaining);

      // still within the correction time of the start position
      if ((mPreviousPosition == 0 && correctionZero.getIntervalAsMillis() > 0 ||
              mPreviousPosition == 100 && correctionHundred.getIntervalAsMillis() > 0)
              && correctedTimeRemaining.getIntervalAsMillis() > idealTime.getIntervalAsMillis()) {
         // Example: starting up from 100 with a 2 s bottom correction, while more time remains
         // than the ideal run the motor reports 99, still next to its start.
         return VerifyCalculatedPositionForRoundDingErrors(mUp ? almostDown : almostUp);
      }

      // already within the correction time of the end position
      if (correctedTimeRemaining.getIntervalAsMillis() < 0) {
         // A negative corrected remaining time means only the end correction is left, so the motor
         // reports 1 going up or 99 going down.
         return VerifyCalculatedPositionForRoundDingErrors(mUp ? almostUp : almostDown);
      }

      //if we are still going
      TimeInterval totalTime = calculateTimeWithoutCorrection((byte) 0, (byte) 100, getTotalRuntime(mUp));

      //we do not want any correction here for the forbidden zones.
      byte position = calculatePositionWithThicknessCorrection(correctedTimeRemaining, totalTime);
      // The estimate is kept from passing the start position, then bounded to 0..100.
      position = VerifyCalculatedPositionForRoundDingErrors(position);

      return verifyPositionBoundaries(position); //we should only be out of range if we are not running.
   }

   /**
    * Going up an estimate must not exceed the start and going down it must not fall below it; a
    * value beyond the start is replaced by mPreviousPosition.
    */
   private byte VerifyCalculatedPositionForRoundDingErrors(byte position) {
      if (mUp) {
         if (position > mPreviousPosition) {
            return mPreviousPosition; // the motor moved further than it should have done.
         }
      } else {
         if (position < mPreviousPosition) {
            return mPreviousPosition;      // the motor moved further than it should have done.
         }
      }
      return position;
   }

   /**
    * Removes the correction times of the start and finish positions from the given time.
    *
    * @param start
    * @param finish
    * @param time
    * @return
    */
   private TimeInterval calculateTimeWithoutCorrection(byte start, byte finish, TimeInterval time) {
      // Removes a correction for each of start and finish that is 0 or 100; other values remove
      // nothing, e.g. start 50 and finish 100 remove only correctionHundred.
      if (finish == 100) {
         time = time.subtract(correctionHundred);
      } else if (finish == 0) {
         time = time.subtract(correctionZero);
      }

      if (start == 100) {
         time = time.subtract(correctionHundred);
      } else if (start == 0) {
         time = time.subtract(correctionZero);
      }
      return time;
   }

   /**
    * Removes both corrections whatever the positions.
    */
   protected TimeInterval calculateTimeWithoutCorrection(TimeInterval time) {
      return time.subtract(correctionHundred).subtract(correctionZero);
   }

   private TimeInterval calculateTimeWithoutCorrectionWhileRunning(byte finish, TimeInterval time) {
      return new SecondsInterval(calculateTimeWithoutCorrection((byte) -1, finish, time));
   }

   /**
    * Inverse of calculateRuntimeWithThicknessCorrection: turns the remaining time into a position
    * measured back from the stored end position.
    */
   private byte calculatePositionWithThicknessCorrection(TimeInterval timeRemaining, TimeInterval totalRuntime) {
      if (axis == 0 && area == 0) {
         //without thickness the position is linear in time
         byte relativeDistance = (byte) Math.round(100 * timeRemaining.getIntervalAsMillis() / (double) totalRuntime.getIntervalAsMillis());
         // Going up the end has the smaller number, so the motor is still relativeDistance above
         // it; e.g. end 20 with 13 s of 26 s left gives 20 + 50 = 70.
         return (byte) (getState() + (mUp ? relativeDistance : -relativeDistance));
      }
      // On the curve, the current time from the bottom is the end's time minus the remaining time
      // going up, or plus it going down.
      TimeInterval resulttime, timeToTarget = calculateRuntimeWithThicknessCorrection(getState(), totalRuntime);
      if (mUp) {
         resulttime = timeToTarget.subtract(timeRemaining);
      } else {
         resulttime = timeToTarget.add(timeRemaining);
      }

      // Solves t = (0.2*sqrt(25*axis² + (100 - p)*area) - axis) * T / (sqrt(axis² + 4*area) -
      // axis) for p: scale t back, add axis, multiply by 5, square, remove 25*axis², divide by
      // area and subtract from 100.
      return (byte) Math.round(100 - (Math.pow(((double) resulttime.getIntervalAsMillis() * (Math.sqrt(axis2 + (4 * area)) - axis) / (double) totalRuntime.getIntervalAsMillis() + axis) * 5.0, 2) - (25 * (axis2))) / area);
   }

   /**
    * Calculates the runtime to the given position, taking the thickness of the material wound around the
    * axis into account.
    *
    * @param position
    * @param runtime
    * @return
    */
   private TimeInterval calculateRuntimeWithThicknessCorrection(byte position, TimeInterval runtime) {
      // Time from the bottom (100) to the given position. Linear: position 100 gives 0, position 0
      // the full runtime, position 40 gives 60% of it.
      if (area == 0 && axis == 0) {
         //without thickness the runtime is linear
         return (new MillisInterval((long) ((runtime.getIntervalAsMillis() / 100.0) * (100 - position))));
      }
      // The curve gives 0 at position 100 and exactly the full runtime at position 0, since
      // 0.2*sqrt(25*axis² + 100*area) equals sqrt(axis² + 4*area).
      return (new MillisInterval(Math.round(((0.2 * (Math.sqrt((5 * 5 * axis2) + ((100.0 - position) * area))) - axis) * runtime.getIntervalAsMillis()) / (Math.sqrt(axis2 + (4 * area)) - axis))));
   }

   /**
    * Returns the calculated time when the motor is expected to stop or when it stopped,
    * taking the correction constant into account.
    *
    * @return
    */
   public TimeInterval getRemainingRuntime() {
      // Arrival time minus now plus the subclass relay correction; negative once the arrival has
      // passed, and far negative when no run is tracked because the arrival is then 0.
      return (new MillisInterval((theoreticalArrivalTime - System.currentTimeMillis()) + getRelayTimeCorrection()));
   }

   /**
    * Correction added to the remaining runtime for the delay of the device.
    *
    * @return
    */
   abstract protected int getRelayTimeCorrection();

   /**
    * For devices that use pulsation.
    */
   abstract protected void pulsingHasStopped();

   /**
    * The base implementation reports no action as pulsed; subclasses may override it.
    */
   protected boolean actionIsPulsed(int command, byte action) {
      return false;
   }

   public TimeInterval getCorrectionZero() {
      return correctionZero;
   }

   public TimeInterval getCorrectionHundred() {
      return correctionHundred;
   }

   /**
    * Implemented by subclasses; MotorDo calls it for MOTOR_CALIBRATE under the on commands.
    */
   abstract protected void sendCalibrationMessage();

   /**
    * Level 0 always disables sun protection. Otherwise commands 2, 5, 7 and 255 enable it, 0, 3, 6
    * and 8 disable it, 1 toggles it and any other command leaves it; the protection is only told
    * when the flag changes.
    */
   private void updateSunProtectionState(int command, byte level) {
      if (mProtection == null) {
         return;
      }
      boolean enabled = mProtection.getSunProtectionEnabled();
      boolean oldEnabled = enabled;
      if (level == 0) {
         enabled = false;
      } else {
         if (command == 255
                 || command == 2
                 || command == 7
                 || command == 5) {
            enabled = true;
         } else if (command == 0
                 || command == 3
                 || command == 6
                 || command == 8) {
            enabled = false;
         } else if (command == 1) {
            enabled = !enabled;
         }
      }
      if (enabled != oldEnabled) {
         mProtection.setSunProtectionEnabled(enabled);
      }
   }

   /**
    * True until the theoretical arrival; with no run tracked (arrival 0) it is false.
    */
   public boolean isRunning() {
      //the motor is running if the controller is working
      return (System.currentTimeMillis() < theoreticalArrivalTime);
   }

   /**
    * Applies one function-set action: the command number picks the group (0, 6, 8 off; 1 toggle;
    * 2; 3; 5, 7, 255 on) and the action picks the change to on flag, direction, target or
    * protection. Returns false for combinations it does not handle, logging a warning for
    * unsupported ones. Several branches rewrite the action to go-to-position, which later decides
    * what calculateRuntimesAndFunction returns.
    */
   public boolean MotorDo(FunctionSetAction fsAction) {
      // Called first for every command, including those that turn out unsupported.
      pulsingHasStopped();

      switch (fsAction.getCommand()) {
         case 0:
         case 6:
         case 8:
            switch (fsAction.getAction()) {
               case Actions.MOTOR_START_STOP:
               case Actions.MOTOR_UP_STOP:
               case Actions.MOTOR_DOWN_STOP:
               case Actions.MOTOR_CONTINUOUS_UP_STOP:
               case Actions.MOTOR_CONTINUOUS_DOWN_STOP:
               case Actions.MOTOR_OLD_SLAT_CONTROL:
               case Actions.MOTOR_CONTINUOUS_START_STOP:
                  setOn(false);
                  break;

               // Off for a position set means running to the level's off position.
               case Actions.MOTOR_GO_TO_POSITION:
                  goToPosition(fsAction.getLevel(), false);
                  break;

               // Switches on and targets slat position 0.
               case Actions.MOTOR_SET_SLAT_POSITION:
                  setOn(true);
                  setSlatPosition(fsAction.getLevel(), false);
                  break;

               case Actions.MOTOR_SUN_PROTECTION:
                  updateSunProtectionState(fsAction.getCommand(), fsAction.getLevel());
                  break;

               // Off for up/down always runs to mPositionDown.
               case Actions.MOTOR_UP_DOWN:
                  fsAction.setAction(Actions.MOTOR_GO_TO_POSITION);
                  goToPosition(mPositionDown);
                  break;

               default:
                  TDSMain.cu.log.warn("Combination of cmd: " + fsAction.getCommand()
                          + " and act: " + fsAction.getAction() + " not supported in " + getName());
                  return (false);
            }
            break;

         case 1:
            switch (fsAction.getAction()) {
               case Actions.MOTOR_START_STOP:
               case Actions.MOTOR_CONTINUOUS_START_STOP:
                  prepareStartStopToggle(fsAction);
                  break;

               case Actions.MOTOR_UP_STOP:
               case Actions.MOTOR_CONTINUOUS_UP_STOP:
                  PrepareUpStop(fsAction);
                  break;

               case Actions.MOTOR_DOWN_STOP:
               case Actions.MOTOR_CONTINUOUS_DOWN_STOP:
                  PrepareDownStop(fsAction);
                  break;

               case Actions.MOTOR_GO_TO_POSITION:
                  toggleBetweenZeroAndPosition(fsAction.getLevel());
                  break;

               case Actions.MOTOR_SUN_PROTECTION:
                  updateSunProtectionState(fsAction.getCommand(), fsAction.getLevel());
                  break;

               // Reverses the last direction toward the opposite end.
               case Actions.MOTOR_UP_DOWN:
                  fsAction.setAction(Actions.MOTOR_GO_TO_POSITION);
                  if (mUp) {
                     goToPosition(mPositionDown);
                  } else {
                     goToPosition(mPositionUp);
                  }
                  break;

               default:
                  TDSMain.cu.log.warn("Combination of cmd: " + fsAction.getCommand()
                          + " and act: " + fsAction.getAction() + " not supported in " + getName());
                  return (false);
            }
            break;

         // Stop actions toggle as under command 1, but continuous up and down always start.
         case 2:
            switch (fsAction.getAction()) {
               case Actions.MOTOR_START_STOP:
                  prepareStartStopToggle(fsAction);
                  break;

               case Actions.MOTOR_UP_STOP:
                  PrepareUpStop(fsAction);
                  break;

               case Actions.MOTOR_DOWN_STOP:
                  PrepareDownStop(fsAction);
                  break;

               case Actions.MOTOR_CONTINUOUS_UP_STOP:
                  mUp = true;
                  setOn(true);
                  break;

               case Actions.MOTOR_CONTINUOUS_DOWN_STOP:
                  setOn(true);
                  mUp = false;
                  break;

               case Actions.MOTOR_GO_TO_POSITION:
                  toggleBetweenZeroAndPosition(fsAction.getLevel());
                  break;

               // The level picks the end the limit switch reports; the motor stops and Fnc marks
               // the limit switch.
               case Actions.MOTOR_LIMIT_SWITCH:
                  setOn(false);
                  setStateFromLimitSwitch(fsAction.getLevel());
                  Fnc = MOTOR_LIMIT_SWITCH;
                  break;

               case Actions.MOTOR_SUN_PROTECTION:
                  updateSunProtectionState(fsAction.getCommand(), fsAction.getLevel());
                  break;

               case Actions.MOTOR_CONTINUOUS_START_STOP:
                  mUp = TDSMain.cu.mMotorController.GetDirection(mUp);
                  setOn(true);
                  break;

               default:
                  TDSMain.cu.log.warn("Combination of cmd: " + fsAction.getCommand()
                          + " and act: " + fsAction.getAction() + " not supported in " + getName());
                  return (false);
            }
            break;

         // Only continuous runs stop here; plain start/stop, up/stop and down/stop return false
         // without a warning.
         case 3:
            switch (fsAction.getAction()) {
               case Actions.MOTOR_START_STOP:
               case Actions.MOTOR_UP_STOP:
               case Actions.MOTOR_DOWN_STOP:
                  return (false);

               case Actions.MOTOR_CONTINUOUS_UP_STOP:
               case Actions.MOTOR_CONTINUOUS_DOWN_STOP:
               case Actions.MOTOR_CONTINUOUS_START_STOP:
                  setOn(false);
                  break;

               // Handled only while no run is tracked as ongoing; the level 0xFE is passed to
               // setStateFromLimitSwitch.
               case Actions.MOTOR_LIMIT_SWITCH:
                  if (!isRunning()) {
                     setOn(false);
                     setStateFromLimitSwitch((byte) 0xFE);
                     Fnc = MOTOR_LIMIT_SWITCH;
                  }
                  break;

               case Actions.MOTOR_SUN_PROTECTION:
                  updateSunProtectionState(fsAction.getCommand(), fsAction.getLevel());
                  break;

               default:
                  TDSMain.cu.log.warn("Combination of cmd: " + fsAction.getCommand()
                          + " and act: " + fsAction.getAction() + " not supported in " + getName());
                  return (false);
            }
            break;

         case 5:
         case 7:
         case 255:

            // set the state to running
            setOn(true);

            // Every action here starts from the on flag already set; the sun protection branch
            // switches it off again.
            switch (fsAction.getAction()) {
               case Actions.MOTOR_START_STOP:
                  prepareStartStopOnWithLimitCheck(fsAction);
                  break;

               // Up and down stop actions become go-to-position runs to the configured ends.
               case Actions.MOTOR_UP_STOP:
               case Actions.MOTOR_CONTINUOUS_UP_STOP:
                  fsAction.setAction(Actions.MOTOR_GO_TO_POSITION);
                  goToPosition(mPositionUp);

                  break;

               case Actions.MOTOR_DOWN_STOP:
               case Actions.MOTOR_CONTINUOUS_DOWN_STOP:
                  fsAction.setAction(Actions.MOTOR_GO_TO_POSITION);
                  goToPosition(mPositionDown);

                  break;

               case Actions.MOTOR_GO_TO_POSITION:
                  goToPosition(fsAction.getLevel(), true);
                  break;

               case Actions.MOTOR_SET_SLAT_POSITION:
                  setSlatPosition(fsAction.getLevel(), true);
                  break;

               case Actions.MOTOR_OLD_SLAT_CONTROL:
               case Actions.MOTOR_CONTINUOUS_START_STOP:
                  prepareStartStopOn(fsAction);
                  break;

               case Actions.MOTOR_SUN_PROTECTION:
                  setOn(false);
                  updateSunProtectionState(fsAction.getCommand(), fsAction.getLevel());
                  break;

               case Actions.MOTOR_CALIBRATE:
                  sendCalibrationMessage();
                  break;

               // Level 0 runs to mPositionDown, any other level to mPositionUp.
               case Actions.MOTOR_UP_DOWN:
                  fsAction.setAction(Actions.MOTOR_GO_TO_POSITION);
                  if (fsAction.getLevel() == 0) {
                     goToPosition(mPositionDown);
                  } else {
                     goToPosition(mPositionUp);
                  }
                  break;

               default:
                  TDSMain.cu.log.warn("Combination of cmd: " + fsAction.getCommand()
                          + " and act: " + fsAction.getAction() + " not supported in " + getName());
                  return (false);
            }
            break;
         default:
            TDSMain.cu.log.warn("cmd: " + fsAction.getCommand() + " not supported in " + getName());
            return (false);
      }

      return (true);

   }

   /**
    * Limit-switch levels set the target to 0 or 100; any other level stores -2.
    */
   protected final void setStateFromLimitSwitch(byte lvl) {
      switch (lvl) {
         case GenCons.MOTOR_LIMIT_SWITCH_ZERO:
            goToPositionTarget = 0;
            break;
         case GenCons.MOTOR_LIMIT_SWITCH_HUNDRED:
            goToPositionTarget = 100;
            break;
         default:
            goToPositionTarget = -2;
            break;
      }
   }

   /**
    * Without a protection the sun and wind states are 0 and the overall protection state is -2.
    */
   public byte getSunProtectionState() {
      if (mProtection == null) {
         return 0;
      } else {
         return (mProtection.getSunProtectionState());
      }
   }

   public byte getWindProtectionState() {
      if (mProtection == null) {
         return 0;
      } else {
         return (mProtection.getWindProtectionState());
      }
   }

   public byte getProtectionState() {
      if (mProtection == null) {
         return -2;
      } else {
         return (mProtection.getState());
      }
   }

   /**
    * Builds centrale.6.number, e.g. central 1 and device 12 give 1.6.12.
    */
   @Override
   public String getRoutingKey() {
      return (adr.centrale + "." + 6 + "." + (adr.number));
   }

   /**
    * This method is used to update the read position from a doip frame packet. It is used for the firing of
    * stateChanged events. So when we read the position back, we refire the event.
    *
    * @param state
    */
   public void setStateFromEthernet(byte state) {
      // Writes the field directly rather than through setState.
      toestand = state;
   }

}
