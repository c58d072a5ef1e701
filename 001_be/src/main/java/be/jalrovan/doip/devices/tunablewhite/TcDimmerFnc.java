/*
 * Drives a tunable-white light made of two dimmer outputs, warm and cold, described by a
 * brightness percentage and a Kelvin color temperature. deviceDo dispatches each command to a
 * handler: on, off, set color, toggle, or continuous dim up and down. deviceOn turns a target
 * Kelvin and brightness into two output levels with KelvinCalculator and sends them. childChanged
 * works the other way, turning the levels the outputs report back into brightness and Kelvin with
 * KelvinInverter. dimmerOutputLevel holds the levels last commanded, so expected feedback can be
 * skipped. lastBrightness and dimmingTargetTime model a running fade, so its level can be
 * estimated partway through. setOptions must run before both outputs are added, because completing
 * addFncSet may use the inverter it creates.
 */
package be.jalrovan.doip.devices.tunablewhite;

import be.jalrovan.Globals;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.constants.GenCons;
import be.jalrovan.doip.constants.SetCommands;
import be.jalrovan.doip.devices.dimmers.DimmableDevice;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.queue.TDSBackupQueue;
import be.jalrovan.doip.queue.TDSUpdateQueue;
import be.jalrovan.doip.util.Callable;
import be.jalrovan.doip.util.TimedWindow;
import be.jalrovan.javahelperclasses.UByte;

import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * Implements Callable so a TimedWindow can call back into it when a continuous-dimming window
 * expires.
 */
public class TcDimmerFnc extends TcBaseFnc implements Callable{
	private TTFncSet warmWhiteOutputDimmer;
	private TTFncSet coldWhiteOutputDimmer;
	private KelvinInverter kelvinInverter;
	
	/**
	 * Holds the levels last commanded to each output. childChanged compares reports against these.
	 * Both start at -2, so the first report is not taken as expected unless an output really
	 * reports -2.
	 */
	private byte[] dimmerOutputLevel; // 0 = warm white, 1=cold white
	/**
	 * During continuous dimming this holds the end target, 99 or 1, not the actual level.
	 * getExactCurrentBrightness gives the real level.
	 */
	private byte currentBrightness = 0;
	/**
	 * Two bytes that UByte.BytesToShort combines into a Kelvin value.
	 */
	private byte[] currentTemperatureColor = new byte[2];
	/**
	 * Cleared at the start of deviceDo and set by handlers that change brightness. It makes
	 * deviceDo compute a new fade end time.
	 */
	private boolean brighnessChanged;

	/**
	 * Brightness at the start of the current fade. The fade estimate counts from it, and
	 * getFadeOption compares against it to pick the up or down speed.
	 */
	private byte lastBrightness;
	/**
	 * DIMUP or DIMDOWN while a continuous dim runs, DIMLVL after a level command, 0 once cleared.
	 * Stop commands are only passed to the outputs while it is DIMUP or DIMDOWN.
	 */
	private byte lastAction;

	/**
	 * True when the last command was TIMED_ON or MOTION_ON. While it is false and the light is on,
	 * motion commands are not acted on.
	 */
	private boolean mTimed = true;
	/**
	 * System time in ms when the current fade should end; -1 after a stop, so the remaining time
	 * is negative.
	 */
	private long dimmingTargetTime;
	private TimedWindow timedWindow;
	private Thread m_Thread;
	/**
	 * Used as milliseconds per percentage point: it is multiplied by a brightness difference and
	 * added to a millisecond clock.
	 */
	private short dimmingTimmingIn100Miliseconds;

	/**
	 * Number of output feedback events childChanged still ignores after a continuous dim starts.
	 * It is 1 only when both outputs move.
	 */
	private int dimmerExpectedChangesToSkipCounter;

	/**
	 * Direction of the last continuous dim. DIMUPDOWN reverses it when the light is neither off
	 * nor full.
	 */
	private byte lastContinuesDimmingDirection=0;	
	
	/**
	 * Restores brightness and color from the stored last-active values. If no nonzero color is
	 * stored, it falls back to GenCons.NoTemperatureColor.
	 */
	public TcDimmerFnc(String dname, short dnbr, byte cen) {
		super(dname, dnbr, cen);
		this.dimmerOutputLevel = new byte[]{-2, -2}; 
		this.dimmerExpectedChangesToSkipCounter = 0;
		this.setCurrentBrightness(getLastActiveBrightness());
		// With no stored active brightness, the fade start point is set to 100.
		if (this.getLastActiveBrightness() == 0){
			this.setLastBrightness((byte)100);
		}
		// A stored color of two zero bytes is treated as absent and not copied.
		if (getLastTemperatureColor()[0] !=0 || getLastTemperatureColor()[1] != 0){
			System.arraycopy(getLastTemperatureColor(), 0, this.currentTemperatureColor, 0, 2);
		}
		if (this.currentTemperatureColor[0] == 0 && this.currentTemperatureColor[1] == 0){
			System.arraycopy(GenCons.NoTemperatureColor, 0, this.currentTemperatureColor, 0, GenCons.NoTemperatureColor.length);
		}
	}

	/**
	 * Registers the warm ('w') or cold ('c') output and rejects any other type. A call with a
	 * known type replaces the earlier output of that type. Once both are present, it clears the
	 * error, derives brightness and Kelvin from the outputs' current states, and stores that
	 * brightness as the last active one.
	 */
	@Override
	public boolean addFncSet(TTFncSet fs, char type) {
		if (type == 'w'){
			warmWhiteOutputDimmer = fs;
		} else if (type == 'c'){
			coldWhiteOutputDimmer = fs;	
		} else {
			return false;
		}
		// With one output still missing nothing can be derived yet, but the registration itself
		// succeeded.
		if (this.warmWhiteOutputDimmer == null || this.coldWhiteOutputDimmer == null) {
			return true;
		}

		this.setError((byte)0);
		this.setKelvinAndBrightnessFromDimmerPercentages();
		this.setLastActiveBrightness(getCurrentBrightness());
		TDSMain.cu.log.info("Set brightness for "+this.getName()+" to "+this.getCurrentBrightness());
		return true;
	}

	/**
	 * Called when the protection window expires, and directly from childChanged. Resetting the
	 * counter means later output changes are recalculated instead of skipped.
	 */
	@Override
	public void call(Object window) {
		this.dimmerExpectedChangesToSkipCounter = 0;
	}

	/**
	 * Handles feedback from either output. It merges the outputs' errors, ignores reports that
	 * match the commanded levels, consumes expected events during continuous dimming, and
	 * otherwise recomputes brightness and Kelvin from the actual levels. It then backs up and
	 * notifies parents.
	 */
	@Override
	public void childChanged() {
		if (adr.centrale != TDSMain.cu.getCpu()){//the real function is on the connected cpu
			return;
		}

		TDSMain.cu.log.debug("Received child changed for " + getName());
		// The warm output's error takes precedence; the cold output's error is read only when the
		// warm one reports 0.
		byte error = this.warmWhiteOutputDimmer.mOutp.getError();
		if (error == 0){
			error = this.coldWhiteOutputDimmer.mOutp.getError();
		}
		if(getError() != error) {
			setError(error);
			// 256 marks an error change, the same 0x100 flag procesEthernetMessage uses.
			updateParents((short)256);
		}
		// Locks this object, as deviceDo does, so feedback and commands do not interleave on the
		// shared dimming fields.
		synchronized (this) {
			if (this.dimmerOutputLevel[0] == this.warmWhiteOutputDimmer.mOutp.getState()
					&& this.dimmerOutputLevel[1] == this.coldWhiteOutputDimmer.mOutp.getState()) {
				TDSMain.cu.log.debug("Skip chilled changed event because the there are no unexpected changes for device " + getName());
				return; // no outputs levels have changed unexpectedly skip this event
			}
			
			if (this.lastAction == Actions.DIMUP){
				//because of the resolution of the dimmer i divided up one of the dimmer in 99 pieces.
				//the effect is that the other dimmer reaches 100% bevor the controlled dimmer reaches 99%.
				if ((this.warmWhiteOutputDimmer.mOutp.getState() == 100 || this.coldWhiteOutputDimmer.mOutp.getState() == 100)
					&& this.dimmerExpectedChangesToSkipCounter > 0) {
					// cancel the current timed window and do a dim stop.
					this.timedWindow.cancel();
					// The counter is reset before the stop, so later feedback is recalculated.
					this.call(this);
					TDSMain.cu.log.debug("Cancelled sliding window and activating the stop function for continues dimming up because a dimmer has reached the maximum for device "+this.getName());
					// With lastAction still DIMUP, this stop passes the stop check in deviceDo. It
					// freezes brightness at its estimate and sends a stop to both outputs.
					this.deviceDo(3, this.lastAction, (byte)0, (byte)0);
					return;
				}
			}

			if (this.dimmerExpectedChangesToSkipCounter > 0) {
				TDSMain.cu.log.debug("Skip chilled changed event because we are expecting a change from the second dimmer " + this.getName());
				this.dimmerExpectedChangesToSkipCounter--;
				// After the last expected event arrives the window has nothing left to guard, so
				// it is cancelled early.
				if (this.dimmerExpectedChangesToSkipCounter == 0
						&& m_Thread != null
						&& this.timedWindow.isRunning()) {
					this.timedWindow.cancel();
				}
				return;// two events are optioned, skip this incoming event
			}
			TDSMain.cu.log.debug("Dimmer(s) changed in brightness. Recalculation is required for device " + getName());
			boolean changed = this.setKelvinAndBrightnessFromDimmerPercentages();
			// Records the reported levels as expected, so an identical report next time is
			// skipped.
			this.dimmerOutputLevel[0] = this.warmWhiteOutputDimmer.mOutp.getState();
			this.dimmerOutputLevel[1] = this.coldWhiteOutputDimmer.mOutp.getState();
			if (!changed) {
				changed = updateState();
			} else {
				setLastActiveBrightness(getCurrentBrightness());
				updateState();
			}
			if (changed) {
				TDSMain.cu.log.debug("Request to write new state to backup ram for device " + this.getName());
				// The backup queue stores the new brightness and color.
				TDSBackupQueue.push(this);// push to backup queue
			}
			updateParents((short)1);
		}
	}

	@Override
	public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data) {
		// When the function belongs to another central unit, the command is forwarded and counted
		// as handled.
		if(this.transferDoToOtherCentralUnit(command, action, level, option, data)) {
			return true;
		}

		synchronized (this) {
			// A light switched on by a non-timed command is not switched off by motion-off, and
			// motion-on reports success without changing anything.
			if (getCurrentBrightness() > 0 && !mTimed) {
				if (command == SetCommands.MOTION_OFF) {
					return false;
				} else if (command == SetCommands.MOTION_ON) {
					return true;
				}
			}
			// Every command that gets past the motion check updates the timed flag, so a plain on
			// clears it.
			mTimed = (command == SetCommands.TIMED_ON) || (command == SetCommands.MOTION_ON);
			this.brighnessChanged = false;
			long currentTime = System.currentTimeMillis(); 
			long dimmingToGoInMilliSeconds = getRemainingDimmingTimeInMilliSeconds(currentTime);
	
			// The mid-fade level is captured before any handler changes currentBrightness or
			// lastBrightness. A new fade can then be timed from where the light actually is.
			byte exactCurrentBrightness = 0;
			if (dimmingToGoInMilliSeconds > 0){
				exactCurrentBrightness = getExactCurrentBrightness(currentTime,dimmingToGoInMilliSeconds);
			}
			
			data = coerceMessageData(data);
			// Commands: 0, 6 and 8 switch off; 1 and 2 pick a handler by action; 3 stops; 5 and
			// 255 set a level; 7 goes to the controller; 11 sets manual override. 9 and unknown
			// commands return false.
			switch (command) {
			case 0:
			case 6:
			case 8:
					this.deviceOff(command, action, level, option, data);
					break;
			case 1:
			case 2:
				if (action == Actions.SET_TC_COLOR) {
					doSetTemperatureColor(data, level, option);
				}else if (action == Actions.SET_TC_COLOR_OFF || action == Actions.DIMLVLOFF){
					// A color-off or level-off action is handled as a toggle of SET_TC_COLOR.
					deviceToggle(Actions.SET_TC_COLOR, level, option, data);
				}else if (action == Actions.TOGGLE) {
					doToggle(data,option);
				}else if (action == Actions.DIM) {
					doDimAction(data, option, level);
				}else if (action == Actions.DIMLVLLAST) {
					doDimLevelLast(data, option);
				}else if (action == Actions.DIMLVLLAST100) {
					doDimLevel100(data, option);
				}else if (action == Actions.DIMUP) {
					// Refused when either output or the brightness is already at 100. Clearing
					// lastAction makes a later stop return false.
					if (this.warmWhiteOutputDimmer.mOutp.getState() == 100 ||
							this.coldWhiteOutputDimmer.mOutp.getState() == 100 ||
							this.getCurrentBrightness() == 100){
						//dimmer is already at 100%, ignore request;
						this.lastAction = 0;
						return false;
					}
					this.deviceContinuesUp(level);
				}else if (action == Actions.DIMDOWN) {
					// Refused only when both outputs are at 0, so one lit output is enough to dim
					// down.
					if (this.warmWhiteOutputDimmer.mOutp.getState() == 0 &&
						this.coldWhiteOutputDimmer.mOutp.getState() == 0 ){
						//dimmer is already at 0%, ignore request;
						this.lastAction = 0;
						return false;
					}
					this.deviceContinuesDown(level);
				}else if (action==Actions.DIMUPDOWN) {
					// From off it dims up and from full it dims down. Otherwise it reverses the
					// last direction, and with none recorded (initially 0) it refuses.
					if ((this.warmWhiteOutputDimmer.mOutp.getState() == 0 && this.coldWhiteOutputDimmer.mOutp.getState() == 0) ||
						this.getCurrentBrightness() == 0){
						this.deviceContinuesUp(level);
					}else if (this.warmWhiteOutputDimmer.mOutp.getState() == 100 || 
						this.coldWhiteOutputDimmer.mOutp.getState() == 100 || 
						this.getCurrentBrightness() == 100) {
						this.deviceContinuesDown(level);
					}else{
						if (this.getLastContinuesDimmingDirection() == GenCons.LAST_CONINUES_DIMMING_DIRECTION_DOWN){
							this.deviceContinuesUp(level);
						}else if (this.getLastContinuesDimmingDirection() == GenCons.LAST_CONINUES_DIMMING_DIRECTION_UP){
							this.deviceContinuesDown(level);
						}else {
							this.lastAction = 0;
							return false;
						}
					}
				}
				break;
			case 3: 
					// Brightness is frozen at the estimate even when the stop is then refused. For
					// example, after a continuous dim up whose time has run out, the estimate is
					// 100.
					this.setCurrentBrightness(getExactCurrentBrightness(currentTime,dimmingToGoInMilliSeconds));
					TDSMain.cu.log.debug("Set brightness to " + this.getCurrentBrightness() + " because of stop for device " + this.getName());
					if ( (this.lastAction == Actions.DIMDOWN || this.lastAction == Actions.DIMUP) &&
						 (action == Actions.DIMUP || action == Actions.DIMDOWN || action==Actions.DIMUPDOWN)){
						//continues dimming action was send "down" or "up" or "toggle up/down";stop the dimming action;
						this.warmWhiteOutputDimmer.mOutp.deviceDo(3, Actions.DIMUPDOWN, level);
						this.coldWhiteOutputDimmer.mOutp.deviceDo(3, Actions.DIMUPDOWN, level);
						this.lastAction = 0;
					}else {
						return false;
					}
					break;
			case 5:
			case 255:
				// The last data byte is the requested level. -2 means the last-on level.
				if (data != null){
					if ( (data[data.length-1] == 0) ||
							(data[data.length-1] == -2 && getCurrentBrightness() == 0)){
							// level 0, or the last-on level while the light is off, switches the device off
							this.deviceOff(command, action, level, option, data);
					}else{
						this.deviceOn(command, action, level, option, data);
					}
				} else {
					if(level == 0) {
						this.deviceOff(command, action, level, option, data);
					} else {
						this.deviceOn(command, action, level, option, data);
					}
				}
				break;
			case 7:
				// A false result from the controller skips the fade and notification steps below.
				boolean result = this.deviceControllerDo(command, action, level, option, data);
				if(!result) {
					return false;
				}
				break;
			case 9:
				return false;
			case 11:
				// A level of 0 clears the brightness override and any other level sets it.
				if (action==Actions.SET_MANUALL_OVERRIDE){
					if (level == 0){
						isBrightnessManuallyOverruled=false;
					} else {
						isBrightnessManuallyOverruled=true;
					}
					this.updateParents((short)1);
					return true;
				}
				return false;
			default: // nothing done, so return false
				TDSMain.cu.log.error("Device "+this.getName()+"Wrong command: " + command);
				return false;
			}
	
	
			// A stop sets the target time to -1. Any brightness change sets a new end time from
			// the brightness difference.
			if (this.brighnessChanged || command == 3) {
				// Example: a fade from 20 to 80 at 10 ms per point with 300 ms left gives 50.
				// deviceOn sets lastBrightness to 80, and this replaces it with 50. A new target
				// of 30 then takes |30-50|*10 = 200 ms.
				if (dimmingToGoInMilliSeconds > 0){
					this.setLastBrightness(exactCurrentBrightness);
					TDSMain.cu.log.debug("Set last brightness=" + exactCurrentBrightness + " because light was still dimming for device "+this.getName());
				}
				this.setDimmingTargetTime(command, currentTime);
				TDSMain.cu.log.debug("Set new dimming targets "+
						"current time=" + currentTime + " "+
						"target time=" + this.dimmingTargetTime + " for device " + this.getName());
			}
	
			// Reached only when the continuous dim was not refused above. Parents are told at once
			// instead of when the dim ends.
			if ((command == 2) &&
					((action == Actions.DIMUPDOWN) || (action == Actions.DIMDOWN) || (action == Actions.DIMUP))) {
				TDSMain.cu.log.debug("Notify immediately due to continues dimming action" + action + " for device " + this.getName());
				TDSUpdateQueue.push(this);
			}
			return true;
		}
	}

	/**
	 * At the maximum Kelvin the warm output is not dimmed up, and at the minimum the cold one is
	 * not, so the color stays at the end of the range. An output already at 100 is also left
	 * alone.
	 */
	private void deviceContinuesUp(byte lvl){
		this.initializeContinuesDimming(Actions.DIMUP);
		short currentColor = UByte.BytesToShort(getCurrentTemperatureColor()[0], getCurrentTemperatureColor()[1]);
		if (currentColor != getMaximumKelvinValue() && this.warmWhiteOutputDimmer.mOutp.getState() < 100){
			this.warmWhiteOutputDimmer.mOutp.deviceDo(2, Actions.DIMUP, lvl);
		}
		if (currentColor != getMinimumKelvinValue() && this.coldWhiteOutputDimmer.mOutp.getState() < 100){
			this.coldWhiteOutputDimmer.mOutp.deviceDo(2, Actions.DIMUP, lvl);
		}
	}
	
	/**
	 * Only outputs that are lit are sent a dim-down.
	 */
	private void deviceContinuesDown(byte lvl){
		this.initializeContinuesDimming(Actions.DIMDOWN);
		if (this.warmWhiteOutputDimmer.mOutp.getState() > 0){
			this.warmWhiteOutputDimmer.mOutp.deviceDo(2, Actions.DIMDOWN, lvl);
		}
		if (this.coldWhiteOutputDimmer.mOutp.getState() > 0){
			this.coldWhiteOutputDimmer.mOutp.deviceDo(2, Actions.DIMDOWN, lvl);
		}
	}

	@Override
	public boolean deviceOn(int cmd, byte act, byte lvl, byte opt, byte[] data) {
		byte[] messageData = coerceMessageDataDeviceOn(lvl, data);
		byte[] newColor = new byte[2];
		byte newBrightness;
		if (messageData == null || messageData.length < 4) {
			// lvl is used when it is nonzero and not -2. Otherwise the last active brightness is
			// used.
			if (UByte.ByteToShort(lvl) > 0 && lvl != -2) {
				newBrightness = lvl;
			} else {
				newBrightness = this.getLastActiveBrightness();
			}
			short currentColor = UByte.BytesToShort(this.getCurrentTemperatureColor()[0], this.getCurrentTemperatureColor()[1]);
			if (currentColor >= this.getMinimumKelvinValue() &&
					currentColor <= this.getMaximumKelvinValue()){
				System.arraycopy(this.getCurrentTemperatureColor(), 0, newColor, 0, 2);
			} else {
				System.arraycopy(this.getLastTemperatureColor(), 0, newColor, 0, 2);
			}
			// Commands 7 and 8 leave the brightness override flag untouched; all others set it.
			if (cmd != 7 && cmd != 8) {
				isBrightnessManuallyOverruled = true;
			}
		} else {
			// In a full message bytes 1 and 2 hold the color and the last byte holds the
			// brightness.
			short newColorAsShort = UByte.BytesToShort(messageData[1], messageData[2]);
			TDSMain.cu.log.debug("New received color is "+newColorAsShort+ " for device "+ this.getName());
			System.arraycopy(messageData, 1, newColor, 0, 2);
			// CTC-marked data takes the last automatic color when one exists. Otherwise the next
			// branch falls back to the last color.
			if (isMarkedForCtc(messageData) && hasAutomaticColorTemperature()) {
				System.arraycopy(lastAutomaticColorTemperature, 0, newColor, 0, 2);
				TDSMain.cu.log.debug("Set current temperature color to the last automatic color. Because data is marked for ctc");
			} else if (Arrays.equals(newColor, GenCons.NoTemperatureColor) || isMarkedForCtc(messageData)){
				System.arraycopy(this.getLastTemperatureColor(), 0, newColor, 0, 2);
				TDSMain.cu.log.debug("Set current temperature color to the last temperature color. Because data is marked with no color or for ctc");
			} else if (newColor[0] == 0 && newColor[1] == 0){
				System.arraycopy(this.getLastTemperatureColor(), 0, newColor, 0, 2);
				TDSMain.cu.log.debug("Set current temperature color to the last temperature color. Because no valid color in data");
			} else if (cmd != 8 && cmd != 7 && hasColorTemperature(data)) {
				isColorTemperatureManuallyOverruled = true;
			}
			if (messageData[messageData.length - 1] != -2) {
				// An out-of-range brightness is rejected before any output is touched.
				if (messageData[messageData.length-1] < 0 || messageData[messageData.length-1] > 100){
					TDSMain.cu.log.warn("Received invalid brightness value for device " +
							this.getName() + " value must range between 0 and 100. Value recieved=" +
							UByte.ByteToShort(messageData[messageData.length-1]));
					return false;
				}
				newBrightness = messageData[messageData.length - 1];
				if (cmd != 7 && cmd != 8) {
					isBrightnessManuallyOverruled = true;
				}
			} else {
				// A brightness of -2 keeps the current level, or restores the last active level if
				// the light is off.
				if (getCurrentBrightness() == 0) {
					newBrightness = this.getLastActiveBrightness();
				} else {
					newBrightness = this.getCurrentBrightness();
				}
			}
		}
		
		short newColorAsShort = UByte.BytesToShort(newColor[0], newColor[1]);
		// Example with a 2700..6500 range: a request of 2000 becomes 2700 and one of 7000 becomes
		// 6500.
		if (newColorAsShort < this.getMinimumKelvinValue()) {
			newColor = UByte.ShortToByteArray(this.getMinimumKelvinValue());
			newColorAsShort = UByte.BytesToShort(newColor[0], newColor[1]);
			TDSMain.cu.log.debug("Set current temperature color to minimum temperature color. Because of no valid color");
		} else if (newColorAsShort > this.getMaximumKelvinValue()) {
			newColor = UByte.ShortToByteArray(this.getMaximumKelvinValue());
			newColorAsShort = UByte.BytesToShort(newColor[0], newColor[1]);
			TDSMain.cu.log.debug("Set current temperature color to maximum temperature color. Because of no valid color");
		}else  {
			TDSMain.cu.log.debug("Set current temperature color to new received temperature color.");
		}

		// Turning on never gives brightness 0. For example, an on with a stored active brightness
		// of 0 lights at 100.
		if (newBrightness==0){
			newBrightness=100;
		}
				
		// Returns the warm level at index 0 and the cold level at index 1. These become the
		// expected feedback levels.
		this.dimmerOutputLevel = KelvinCalculator.toDimLevels(newColorAsShort, newBrightness, this.getMinimumKelvinValue(), this.getMaximumKelvinValue());
		// When both outputs already target these levels, only the color fields change. No command
		// is sent and brighnessChanged stays false, so no new fade time is set.
		if (this.dimmerOutputLevel[0] == ((DimmableDevice)this.warmWhiteOutputDimmer.mOutp).getPercentageTargetLevel() &&
				this.dimmerOutputLevel[1] == ((DimmableDevice)this.coldWhiteOutputDimmer.mOutp).getPercentageTargetLevel() ){
			// device is already in the requested state do nothing
			this.setLastTemperatureColor(newColor);
			this.setCurrentTemperatureColor(newColor);
			return false;
		}
		if (newBrightness != getCurrentBrightness()){
			this.brighnessChanged = true;
			// Recording the old level as lastBrightness makes the fade time and estimate run from
			// old to new.
			this.setLastBrightness(getCurrentBrightness());
			this.setLastActiveBrightness(newBrightness);
			this.setCurrentBrightness(newBrightness);
			TDSMain.cu.log.debug("Set current brightness to " + this.getCurrentBrightness() + 
								 " for device " + this.getName() + " because of device on");
		}
		this.setLastTemperatureColor(newColor);
		this.setCurrentTemperatureColor(newColor);
		TDSMain.cu.log.debug("Set current temperature color to " + newColorAsShort + " for device " + 
							 this.getName() + " because of device on");

		byte newFades = getFadeOption(getCurrentBrightness(), opt);
		// The low nibble picks the ramp speed here; deviceOff uses the high nibble. getFadeOption
		// copies the chosen nibble into both halves, so either half gives the same index.
		this.dimmingTimmingIn100Miliseconds = (short)Globals.RAMP_SPEEDS_100_STEPS[newFades & 15];
		byte fadeWarmWhite = newFades;
		byte fadeColdeWhite = newFades;
		// unchanged brightness: fade up with speed 0x77, fade down instantly
		if (newFades == 68){
			// The comparison is made per output against its current target, so a color change at
			// the same brightness can fade one output up and cut the other at once.
			if (this.dimmerOutputLevel[0] < ((DimmableDevice)this.warmWhiteOutputDimmer.mOutp).getPercentageTargetLevel()){
				fadeWarmWhite = (byte) 0x77;
			}else {
				fadeWarmWhite = (byte) 0;
			}
			if (this.dimmerOutputLevel[1] < ((DimmableDevice)this.coldWhiteOutputDimmer.mOutp).getPercentageTargetLevel()){
				fadeColdeWhite = (byte)0x77;
			}else {
				fadeColdeWhite = (byte) 0;			
			}
		}
		// A positive level is sent as command 255 with DIMLVL; level 0 is sent as command 0.
		if (this.dimmerOutputLevel[0] > 0){
			TDSMain.cu.log.tds("A;"+this.adr.getLogString()+";"+this.warmWhiteOutputDimmer.mOutp.adr.getLogString()+";"+"255"+";"+
				40+";"+this.dimmerOutputLevel[0]+";"+fadeWarmWhite);
			this.warmWhiteOutputDimmer.mOutp.deviceDo(255, Actions.DIMLVL, dimmerOutputLevel[0], fadeWarmWhite);
			TDSMain.cu.log.debug("Set warm white dimmer to target " + this.dimmerOutputLevel[0] + " with ramspeed " + fadeWarmWhite + " for device " + this.getName());
		} else {
			TDSMain.cu.log.tds("A;"+this.adr.getLogString()+";"+this.warmWhiteOutputDimmer.mOutp.adr.getLogString()+";"+"0"+";"+
				40+";"+this.dimmerOutputLevel[0]+";"+fadeWarmWhite);
			this.warmWhiteOutputDimmer.mOutp.deviceDo(0, Actions.DIMLVL, dimmerOutputLevel[0], fadeWarmWhite);
			TDSMain.cu.log.debug("Set warm white dimmer to OFF target with ramspeed " + fadeWarmWhite + " for device " + this.getName());
		}
		if (this.dimmerOutputLevel[1] > 0){
			TDSMain.cu.log.tds("A;"+this.adr.getLogString()+";"+this.coldWhiteOutputDimmer.mOutp.adr.getLogString()+";"+"255"+";"+
				40+";"+this.dimmerOutputLevel[1]+";"+fadeColdeWhite);
			this.coldWhiteOutputDimmer.mOutp.deviceDo(255, Actions.DIMLVL, this.dimmerOutputLevel[1],fadeColdeWhite);
			TDSMain.cu.log.debug("Set cold white dimmer to target " + this.dimmerOutputLevel[1] + " with ramspeed " + fadeColdeWhite + " for device " + this.getName());
		}else {
			TDSMain.cu.log.tds("A;"+this.adr.getLogString()+";"+this.coldWhiteOutputDimmer.mOutp.adr.getLogString()+";"+"0"+";"+
				40+";"+this.dimmerOutputLevel[1]+";"+fadeColdeWhite);
			this.coldWhiteOutputDimmer.mOutp.deviceDo(0, Actions.DIMLVL, this.dimmerOutputLevel[1],fadeColdeWhite);
			TDSMain.cu.log.debug("Set cold white dimmer to OFF target with ramspeed " + fadeColdeWhite + " for device " + this.getName());
		}
		this.updateState();
		// Setting DIMLVL ends any continuous dim, so a later stop command is refused.
		this.lastAction = Actions.DIMLVL;
		TDSMain.cu.log.debug("Request to write new state to backup ram for device "+this.getName());
		TDSBackupQueue.push(this);// push to backup queue
		updateParents((short)1);
		TDSMain.cu.log.tds("S;"+this.adr.getLogString()+";"+this.getCurrentBrightness()+";"+
				UByte.BytesToShort(this.getCurrentTemperatureColor()[0], this.getCurrentTemperatureColor()[1]));

		return true;
	}

	@Override
	public boolean deviceOff(int cmd, byte act, byte lvl, byte opt, byte[] data) {
		byte[] messageData = coerceMessageDataDeviceOff(cmd, act, lvl, opt, data);
		if (hasColorTemperature(messageData)){
			byte[] newColor = new byte[2];
			System.arraycopy(messageData, 1, newColor, 0, 2);
			short newColorAsShort = UByte.BytesToShort(newColor[0], newColor[1]);
			// A zero color means the last color is kept. Out-of-range values are clamped to the
			// nearest limit.
			if ( newColorAsShort == 0 ) {
				 newColor = getLastTemperatureColor();
			}else if (newColorAsShort < this.getMinimumKelvinValue()){
				newColor = UByte.ShortToByteArray(this.getMinimumKelvinValue());
			}else if (newColorAsShort > this.getMaximumKelvinValue()){
				newColor = UByte.ShortToByteArray(this.getMaximumKelvinValue());
			}else {
				// The color override is set only for commands other than 7 and 8, when the
				// caller's data had a color and the first message byte is not 1.
				if (cmd != 8 && cmd != 7 && hasColorTemperature(data) && messageData[0] != 1) {
					isColorTemperatureManuallyOverruled = true;
				}
				if (TDSMain.cu.PCDebug){
					newColorAsShort = UByte.BytesToShort(newColor[0], newColor[1]);
					TDSMain.cu.log.debug("Set current temperature color to " + newColorAsShort + " for device " + this.getName() + " because color component was present in the device off");
				}
			}
			this.setLastTemperatureColor(newColor);
			this.setCurrentTemperatureColor(newColor);
		}
		// The level is saved as last active brightness, so a later on without a level restores it.
		// Example: off at 60, then on with lvl 0, lights at 60.
		if (getCurrentBrightness() != 0){
			this.brighnessChanged = true;
			this.setLastActiveBrightness(getCurrentBrightness());
			this.setLastBrightness(getCurrentBrightness());		
			this.setCurrentBrightness((byte)0);		

			TDSMain.cu.log.debug("Set current brightness to " + this.getCurrentBrightness() + "for device " + this.getName() + " because of device off");
		}
		// Expected levels of 0 make the outputs' feedback of 0 count as expected in childChanged.
		this.dimmerOutputLevel[0] = 0;
		this.dimmerOutputLevel[1] = 0;
		
		// With a new brightness of 0 this picks the down speed, unless lastBrightness is also 0,
		// which gives 68.
		byte newFades = getFadeOption(getCurrentBrightness(), opt);
		this.dimmingTimmingIn100Miliseconds = (short)Globals.RAMP_SPEEDS_100_STEPS[(newFades & 240) >> 4]; 
		this.warmWhiteOutputDimmer.mOutp.deviceDo(0, Actions.DIMLVL, this.dimmerOutputLevel[0], newFades);
		this.coldWhiteOutputDimmer.mOutp.deviceDo(0, Actions.DIMLVL, this.dimmerOutputLevel[1], newFades);
		this.updateState();
		this.lastAction = Actions.DIMLVL;
		TDSMain.cu.log.debug("Request to write new state to backup ram for device "+this.getName());
		TDSBackupQueue.push(this);// push to backup queue
		updateParents((short)1);
		return true;
	}

	@Override
	public byte CalcCurrentState() {
		long dimmingToGoInMilliSeconds = getRemainingDimmingTimeInMilliSeconds(System.currentTimeMillis());		
		return getTheoreticalCurrentDimmingTarget(dimmingToGoInMilliSeconds);
	}

	@Override
	public long DimmingTimeToGo() {
		return getRemainingDimmingTimeInMilliSeconds(System.currentTimeMillis());
	}

	/**
	 * The low nibble of the configured value is the up speed and the high nibble is the down
	 * speed. Example with 0x3A: going up gives 0xAA, going down gives 0x33, and no change gives 68
	 * (0x44).
	 */
	private byte getFadeOption(byte newBrightness, byte configuredFadeTimings){
		byte fadeTiming;
		if (newBrightness > this.getLastBrightness()){ // config fading of dimmer to UP
			fadeTiming = (byte)((configuredFadeTimings & 0x0F) | ((configuredFadeTimings & 0x0F) << 4));
		} else if (newBrightness < this.getLastBrightness()){ // config fading of dimmer to DOWN
			fadeTiming = (byte)((configuredFadeTimings & 0xF0) | ((configuredFadeTimings & 0xF0) >> 4));
		} else {
			fadeTiming = (byte)68;
		}
		return fadeTiming;
	}

	@Override
	protected byte getCurrentBrightness() {
		return currentBrightness;
	}

	@Override
	protected byte[] getCurrentTemperatureColor() {
		return currentTemperatureColor;
	}

	private byte getLastBrightness(){
		return lastBrightness;
	}
	
	private byte getLastContinuesDimmingDirection(){
		return this.lastContinuesDimmingDirection;
	}

    @Override
	public int GetRampSpeed() {
	    return dimmingTimmingIn100Miliseconds;
    }

    /**
     * Example: current 80, last 20, speed 10 ms per point, 300 ms left gives 0.1*300 = 30 points
     * still to go, so the result is 50. When dimming down the 30 points are added instead.
     */
    private byte getTheoreticalCurrentDimmingTarget(long dimmingToGoInMilliSeconds){
		if (dimmingToGoInMilliSeconds <= 0){ 
			return this.getCurrentBrightness();
		}
		float percMilisec = 1f/dimmingTimmingIn100Miliseconds;
		int percChanged = (int)(percMilisec * dimmingToGoInMilliSeconds);
		if (this.getCurrentBrightness() > this.getLastBrightness()) { // dimmer is dimming up
			return (byte)(this.getCurrentBrightness() - percChanged);
		} else { 
			return (byte)(this.getCurrentBrightness() + percChanged);
		}
    }

	private long getRemainingDimmingTimeInMilliSeconds(long currentTime){
	    return this.dimmingTargetTime - currentTime;
    }

	/**
	 * Prepares a continuous dim before the output commands are sent. It sets the end target (99
	 * up, 1 down), the levels each output should reach, and the number of feedback events to skip.
	 * It then starts a timed window that later resets that counter.
	 */
	private void initializeContinuesDimming(byte action){
		this.setLastBrightness(this.getCurrentBrightness());
		this.brighnessChanged = true;
		this.lastAction = action;
		// Entry 16 of the ramp table is used, outside the 0..15 range a fade nibble can index.
		this.dimmingTimmingIn100Miliseconds = (short)Globals.RAMP_SPEEDS_100_STEPS[16];

		short currentColor = UByte.BytesToShort(this.getCurrentTemperatureColor()[0], this.getCurrentTemperatureColor()[1]);
		// One skip is expected when both outputs move. Any output already at its limit, or left
		// unchanged, drops the count to 0.
		this.dimmerExpectedChangesToSkipCounter=1;
		if (action == Actions.DIMUP){
			this.setLastContinuesDimmingDirection(GenCons.LAST_CONINUES_DIMMING_DIRECTION_UP);
			if (this.warmWhiteOutputDimmer.mOutp.getState() == 100){ 
				this.dimmerOutputLevel[0]=100;
				this.dimmerExpectedChangesToSkipCounter=0;
			} else if (currentColor != this.getMaximumKelvinValue()){
				// Dimming up aims at 99, matching the comment in childChanged about one output
				// being split into 99 steps.
				this.dimmerOutputLevel[0]=99;
			} else {
				this.dimmerExpectedChangesToSkipCounter=0;
				this.dimmerOutputLevel[0] = this.warmWhiteOutputDimmer.mOutp.getState();
			}
			if (this.coldWhiteOutputDimmer.mOutp.getState() == 100){
				this.dimmerOutputLevel[1]=100;
				this.dimmerExpectedChangesToSkipCounter=0;
			} else if (currentColor != this.getMinimumKelvinValue()){
				this.dimmerOutputLevel[1]=99;
			} else {
				this.dimmerExpectedChangesToSkipCounter=0;
				this.dimmerOutputLevel[1] = this.coldWhiteOutputDimmer.mOutp.getState();
			}
			this.setCurrentBrightness((byte)99);
			TDSMain.cu.log.debug("Set target brightness to " + this.getCurrentBrightness() + " for device " + this.getName() + " because of continues dimming up");			
		} else /* dim down */  {
			this.setLastContinuesDimmingDirection(GenCons.LAST_CONINUES_DIMMING_DIRECTION_DOWN);
			if (this.warmWhiteOutputDimmer.mOutp.getState() == 0){
				this.dimmerOutputLevel[0]=0;
				this.dimmerExpectedChangesToSkipCounter=0;
			} else {
				this.dimmerOutputLevel[0]=1;
			}

			if (this.coldWhiteOutputDimmer.mOutp.getState() == 0){
				this.dimmerOutputLevel[1]=0;
				this.dimmerExpectedChangesToSkipCounter=0;
			} else {
				this.dimmerOutputLevel[1]=1;
			}
			this.setCurrentBrightness((byte)1);
			TDSMain.cu.log.debug("Set target brightness to " + this.getCurrentBrightness() + " for device " + this.getName() + " because of continues dimming down");			
		}
		TDSMain.cu.log.debug("dimmer changes to skip " + this.dimmerExpectedChangesToSkipCounter + " for device " + this.getName());			

		// Example: from 40 to 99 at s ms per point gives 59*s ms, and the window stays open 3000
		// ms longer.
		int timeToGo = Math.abs(this.getCurrentBrightness() - this.getLastBrightness()) * this.dimmingTimmingIn100Miliseconds;
		// an protection window is openend for 3 seconds more than the theoretical time that continues dimming would take.
		// if after this time the expected changes on event controls doesn't arrive then the window will close and
		// skipping of dimming status updates will be turned off.
		if (this.timedWindow != null) {
			// Only one window is kept; an earlier one is cancelled before the new one starts.
			this.timedWindow.cancel();
		}
		// The window runs on its own thread, with this object passed in as the Callable.
		this.timedWindow = new TimedWindow(this, timeToGo+3000, 1, true);
		this.m_Thread = new Thread(timedWindow, "tunable white event window " + this.getName());
		this.m_Thread.start();
	}

	/**
	 * Derives brightness, and when needed Kelvin, from the outputs' actual levels. If both are
	 * off, brightness becomes 0 and the color is kept. At a range limit with the other output off,
	 * the lit output's level is the brightness. Otherwise the inverter computes both values. It
	 * returns true on every path.
	 */
	private boolean setKelvinAndBrightnessFromDimmerPercentages(){
		if (this.warmWhiteOutputDimmer.mOutp.getState() == 0 && this.coldWhiteOutputDimmer.mOutp.getState() == 0){
			this.setCurrentBrightness((byte)0);
			return true;
		}
		
		short currentColor = UByte.BytesToShort(getCurrentTemperatureColor()[0], getCurrentTemperatureColor()[1]);
		if (currentColor == getMinimumKelvinValue() && this.coldWhiteOutputDimmer.mOutp.getState() == 0){
			this.setCurrentBrightness(this.warmWhiteOutputDimmer.mOutp.getState());
			return true;
		} else if (currentColor == getMaximumKelvinValue() && this.warmWhiteOutputDimmer.mOutp.getState() == 0) {
			this.setCurrentBrightness(this.coldWhiteOutputDimmer.mOutp.getState());
			return true;
		}
		
		KelvinResult result = this.kelvinInverter.getKelvinValue(
				new KelvinDimmerPercentages(this.warmWhiteOutputDimmer.mOutp.getState(), this.coldWhiteOutputDimmer.mOutp.getState()));
		this.setCurrentBrightness(result.Brightness);
		this.setCurrentTemperatureColor(UByte.ShortToByteArray(result.KelvinValue));
		return true;
	}

	/**
	 * Example: from 50 to 30 at 10 ms per point, the fade ends 200 ms after currentTime.
	 */
	private void setDimmingTargetTime(int command, long currentTime){
		if (command == 3){
			this.dimmingTargetTime = -1;
		} else  {
			int diff=Math.abs(getCurrentBrightness() - getLastBrightness());
			this.dimmingTargetTime = currentTime + (diff *this.dimmingTimmingIn100Miliseconds);
		}
    }

	private void setLastBrightness(byte brightness){
		lastBrightness = brightness;
	}
	
	private void setLastContinuesDimmingDirection(byte lastDimDirection){
		lastContinuesDimmingDirection = lastDimDirection;
	}

	@Override
	public void setOptions(StringTokenizer options) {
		options.nextToken();// ignore TC little switch key
		options.nextToken();// ignore TC big switch key
		this.setMinimumKelvinValue(Short.parseShort(options.nextToken()));
		this.setMaximumKelvinValue(Short.parseShort(options.nextToken()));
		
		this.kelvinInverter = new KelvinInverter(this.getMinimumKelvinValue(),this.getMaximumKelvinValue());
		autoResetManualOverrideOfColor = Boolean.parseBoolean(options.nextToken());
		// Without auto-reset the color starts out marked as manually overruled.
		isColorTemperatureManuallyOverruled = !autoResetManualOverrideOfColor;
		
		// keeps the temperature color from falling below the minimum
		short currentColor = UByte.BytesToShort(this.getCurrentTemperatureColor()[0], this.getCurrentTemperatureColor()[1]);
		if (currentColor < getMinimumKelvinValue()){
			this.setCurrentTemperatureColor(UByte.ShortToByteArray(getMinimumKelvinValue()));
		}
	}

	/**
	 * Returns the current level clamped to 0..100. Once the fade time has passed, a continuous dim
	 * counts as having reached 100 or 0.
	 */
	private byte getExactCurrentBrightness(long currentTime, long dimmingToGoInMilliSeconds){
		if (dimmingToGoInMilliSeconds <= 0){
			// when at the last state notification the dimmer was still dimming, this in order to calculate the new changes.
			// we ask for the exact level in this situation we know that the dimmer is turned up of down completely.
			if (this.lastAction == Actions.DIMUP){
				return 100;
			}
			if (this.lastAction == Actions.DIMDOWN){
				return 0;
			}
			return this.getCurrentBrightness();  
		}
		byte realBrightness = this.getTheoreticalCurrentDimmingTarget(dimmingToGoInMilliSeconds);
		if (realBrightness < 0){
			return 0;
		}
		if (realBrightness > 100){
			return 100;
		}
		return realBrightness;
	}

	private void setCurrentBrightness(byte newBrightness){
		this.currentBrightness = newBrightness;
	}
	
	/**
	 * Replaces the array reference instead of copying into it.
	 */
	private void setCurrentTemperatureColor(byte[] newTemperatureColor){
		currentTemperatureColor = newTemperatureColor;
		
	}

	/**
	 * State is 0 when both outputs are at 0 or below, and -1 otherwise. It returns false only when
	 * an output is not configured.
	 */
	private boolean updateState() {
		if(this.warmWhiteOutputDimmer == null || this.warmWhiteOutputDimmer.mOutp == null ||
		   this.coldWhiteOutputDimmer == null || this.coldWhiteOutputDimmer.mOutp == null) {
			return false;
		}
		if(this.warmWhiteOutputDimmer.mOutp.getState() <= 0 && this.coldWhiteOutputDimmer.mOutp.getState() <= 0) {
			setState((byte)0);
		} else {
			setState((byte)-1);
		}
		return true;
	}

	@Override
	protected void updateCentralUnits() {
		// Only the central unit that owns the function reports its address to every known central
		// unit.
		if (adr.centrale != TDSMain.cu.getCpu()){//the real function is on the connected cpu
			return;
		}
		for (Centrale centralUnit : TDSMain.cu.getCentralUnits()) {
			centralUnit.report(adr);
		}
    }

	@Override
	public byte[] getEthernetReport() {
	    return new byte[] {
			getError(),
			getCurrentBrightness(),
			this.currentTemperatureColor[0],
			this.currentTemperatureColor[1],
			getState()
		};
	}

	@Override
	public int procesEthernetMessage(byte[] buff, int start, byte report) {
		short toupdate = 0;
		if(getCurrentBrightness() != buff[start+1]) {
			setCurrentBrightness(buff[start+1]);
			toupdate = 128;
		}
		if(getState() != buff[start+4]) {
			setState(buff[start+4]);
			toupdate = 128;
		}
		if(this.currentTemperatureColor[0] != buff[start+2] || this.currentTemperatureColor[1] != buff[start+3]) {
			this.currentTemperatureColor[0] = buff[start+2];
			this.currentTemperatureColor[1] = buff[start+3];
			toupdate = 128;
		}
		if(getError() != buff[start]) {
			setError(buff[start]);
			toupdate |= 0x100;
		}
		if(toupdate != 0) {
			updateParents(toupdate);
		}
	
		return start + 5;
    }

	@Override
    public void setManualOverrule(boolean manualOverrule) {
		isBrightnessManuallyOverruled=manualOverrule;
    }	
}
