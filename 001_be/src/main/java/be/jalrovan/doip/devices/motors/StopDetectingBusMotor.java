package be.jalrovan.doip.devices.motors;

import Main.TDSMain;
import Main.UByte;

import be.jalrovan.doip.classes.timeinterval.MillisInterval;
import be.jalrovan.doip.classes.timeinterval.SecondsInterval;
import be.jalrovan.doip.classes.timeinterval.TimeFragmentsInterval;
import be.jalrovan.doip.classes.timeinterval.TimeInterval;
import be.jalrovan.doip.devices.motors.message.StopDetectingBusMotorMessageBuilder;
import be.jalrovan.doip.queue.TDSBackupQueue;
import be.jalrovan.doip.queue.TDSInputMessage;

import java.util.StringTokenizer;

/**
 * Bus motor whose interface reports stops, position arrival and learned run times itself.
 */
public class StopDetectingBusMotor extends BusMotorBase {
		
	public static final byte DEFAULT_POSITION = 0;
		
	public static final byte PULSE_TIME_FRAGMENT = (byte) 50;
	public static final byte RUNTIME_FRAGMENT_SIZE = (byte) 10;
	public static final byte DEFAULT_ACTION_PULSE_TIME_FRAGMENT_SIZE = (byte) 20;
	public static final byte DEFAULT_ACTION_PULSE_TIME = UByte.getByteFromNibbles((byte)10, (byte)10);
	
	protected TimeInterval configuredTotalRuntimeDown;
	protected TimeInterval configuredTotalRuntimeUp;
	
	boolean mAutoAdjustRunTimes;
		
	public static final byte PROGRAM_DATA_LENTH = 18;
		
	public StopDetectingBusMotor(byte centralUnit , String name, short motorNumber, byte index) {
		super(name, motorNumber, centralUnit, index);				
	}	
	
	@Override
	protected void initializeMotorMessageBuilder(byte feedbackLevel) {
		this.motorMessageBuilder = new StopDetectingBusMotorMessageBuilder (this, feedbackLevel);		
	}

	@Override
	public void setOptions(StringTokenizer tok)	{
		super.setOptions(tok);
		// Must come after super.setOptions, which consumes the earlier tokens.
		mAutoAdjustRunTimes = Boolean.parseBoolean(tok.nextToken());
		configuredTotalRuntimeUp = new SecondsInterval(totalRuntimeUp);
		configuredTotalRuntimeDown = new SecondsInterval(totalRuntimeDown);			
	};
	
	@Override
	protected void goToSlatPosition(byte position){		
		Fnc = 7;
		setSlatPosition(position);
	}	
	
	@Override
	protected boolean goToPosition(byte position)     {    	
		if (	super.goToPosition(position)){
			//no extra handling needed as we can handle the case at hand by default on this motor
			return true;
		}
		else{
			// Fnc 4 marks a move towards a target. postProcessSimpleCommands leaves that value
			// alone.
			Fnc = 4;
			return false;
		}
	}	
	
	@Override
	public byte[] getProgrammData() {
		byte[] Ret = new byte[PROGRAM_DATA_LENTH];
		// Index in the high nibble, 1 in the low nibble: mIndex 3 gives 0x31. Byte 1 holds the
		// length, 18.
		Ret[0] = (byte) ((mIndex  << 4) + (0x01) );
		Ret[1] = (byte) Ret.length;
		
		//the set configured time being programmed here, NOT the totalruntimeup, should be in sec for this type of interface
		UByte.AddShortToByteArray((short)configuredTotalRuntimeUp.getIntervalAsSeconds(), Ret, 2);
		UByte.AddShortToByteArray((short)configuredTotalRuntimeDown.getIntervalAsSeconds(), Ret, 4);
		UByte.AddShortToByteArray((short)correctionZero.getIntervalAsSeconds(), Ret, 6);
		UByte.AddShortToByteArray((short)correctionHundred.getIntervalAsSeconds(), Ret, 8);
		
		// Bit 0 is auto-adjust and bit 1 is inverted direction. Both set gives 0x03.
		byte flags = (byte) 0x0;
		if( mAutoAdjustRunTimes )
			flags |=  (byte) 0x01;
		if( invertDirection )
			flags |= (byte) 0x02;			
		Ret[10] = flags;
		//Set all motors to their proper runtime fragment and their default slat size
		Ret[11] = PULSE_TIME_FRAGMENT;
		Ret[12] = (byte) mTotalSlatTime.getIntervalAsTimeFragments(PULSE_TIME_FRAGMENT);
		Ret[13] = (byte)getState(); 
		Ret[14] = (byte)getSlatPosition();  
		Ret[15] = getAxisInMillimeter();  
		// Fills the last two bytes, 16 and 17.
		UByte.AddShortToByteArray(getLengthThicknessInSquareMillimeter(), Ret, 16);
		TDSMain.cu.log.LogArray("program messege for motor " + name , Ret );
		return Ret;
	}
	
	@Override
	protected void postProcessSimpleCommands(int command, byte action, byte level) {
		//Motor does not support up/down/stop on start and stop
		//all these type of commands are translated to start - stop
		//So if we don't move and we are not going towards target, an up/down/stop is done
		if (Fnc!=4 && !isOn())
			Fnc = 3;
	}
	
	@Override
	protected byte calculateActionPulseTime(TimeInterval totalSlatTime, byte action, byte level, byte fnc){		
		if( fnc == 6 )
			runtimeForMotorInterface.setIntervalSize(getTotalRuntime(false));
		else if (fnc == 5)
			runtimeForMotorInterface.setIntervalSize(getTotalRuntime(true));
		
		// Fnc always takes the given function, and the pulse time is always the default.
		Fnc=fnc;
		return DEFAULT_ACTION_PULSE_TIME;
	}
	
	@Override
	public void processMotorInput( TDSInputMessage m )	{		
		byte fnc = (byte)UByte.GetHighNibbleAsByte(m.data[0]);
		switch(fnc)
		{
			case 0x08://Movement stoped
				// A stop report sets an error and notifies parents with bit 1, which also logs.
				setError((byte) 11);
				updateParents((short) 1);
			break;
			case 0x0D://Possition arrived
				processPostionInput(m);
			break;
			case 0x0E://Status information get times
				TDSMain.cu.log.Log(4, this.name + ": Got new reference times from interface");
				
				// Times arrive in fragments of RUNTIME_FRAGMENT_SIZE. Zero or negative values are
				// only logged and the stored time is kept.
				short upTime = (short)(UByte.BytesToShort( m.data[1], m.data[2]));
				if (upTime>0){
					totalRuntimeUp.setIntervalSizeInTimeFragments(upTime, RUNTIME_FRAGMENT_SIZE);
					TDSMain.cu.log.Log(4, " -- mTotalRuntimeUp: " + totalRuntimeUp);
				}
				else{
					TimeInterval t = new TimeFragmentsInterval(upTime, RUNTIME_FRAGMENT_SIZE); 
					TDSMain.cu.log.Log(4, " -- Invalid up time: " + t );
				}
				short downTime = (short)(UByte.BytesToShort( m.data[3], m.data[4]));
				if (downTime>0){
					totalRuntimeDown.setIntervalSizeInTimeFragments(downTime, RUNTIME_FRAGMENT_SIZE);
					TDSMain.cu.log.Log(4, " -- mTotalRuntimeDown: " + totalRuntimeDown);
				}
				else{
					TimeInterval t = new TimeFragmentsInterval(downTime, RUNTIME_FRAGMENT_SIZE); 
					TDSMain.cu.log.Log(4, " -- Invalid down time: " + t );
				}
			break;
			default:
				super.processMotorInput(m);
		}
	}
	private void processPostionInput(TDSInputMessage m) {
		
		// The error is cleared on every position report, even one ignored below.
		setError((byte) 0);		
		//this part is needed in the scenario both curtains start coming in at to of curtain (open position) and start side.
		//When one curtain stops on bottom, the interface will report position arrived while the other curtain is still moving towards
		//non-target position. This prevents premature position skipping and save update to GUI
		if(mLastFunction == 3 || 
				m.data[1]==this.getState() ||
				mLastFunction == 5 || 
				mLastFunction == 6 || 
				mLastFunction == -1){				
			
			setState(m.data[1]);	
			setTheoreticalArrivalTime(new MillisInterval(0));
			// The slat byte is optional in the message.
			if (m.data.length>2)
				slatPosition = m.data[2];	
			TDSBackupQueue.push(this);			
		    updateParents((short) 1);
		}		
	}		
	
	@Override
	public byte getInvertedFunction(byte Fnc){
		// Returns the function unchanged. invertDirection reaches the interface through bit 0x02
		// of the program flags.
		return Fnc;
	}
	
	@Override
	protected int getRelayTimeCorrection(){
		if (mUp)
			return 500; //extra correction when going up
		else
			return 0;
	}
	
	@Override
	protected void pulsingHasStopped(){
	}	
	
	@Override
	protected short calculateRuntimesFunctionAndPositionDiff(TimeInterval totalRuntime, int cmd, byte act, byte lvl, byte functionNormal, byte functionPulse){		
		//Pulsing for position
		if (act == 12)	{
			return 0;
		}
		else {
			return super.calculateRuntimesFunctionAndPositionDiff(totalRuntime, cmd, act, lvl, functionNormal, functionPulse);
		}
	}
	
	@Override
	protected void sendCalibrationMessage()	{			
		motorMessageBuilder.sendCalibrationMessage();
	}		
}
