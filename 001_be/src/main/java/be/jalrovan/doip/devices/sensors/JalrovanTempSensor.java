/*
 * A temperature sensor that drives heating and cooling through a list of HVAC outputs, which are
 * built from option tokens. Each raw reading is offset by a compensation before the base class
 * stores it. A value change refreshes the target and passes the signed gap between reading and
 * target to the outputs; a settings change or command forces that update. Capability and feedback
 * queries are answered by the output list, and initialization acts only on the controller whose
 * CPU matches the sensor's address.
 */
package be.jalrovan.doip.devices.sensors;

import be.jalrovan.Globals;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.exceptions.SensorActionException;

import java.util.StringTokenizer;

public class JalrovanTempSensor extends TempSensor {

  HVACOutputList mOutputs = new HVACOutputList();

  public JalrovanTempSensor(final byte cen, final String dname, 
                                          final short dnbr, final byte type, 
                                          final byte index, final byte chartIndex) {
    super(cen, dname, dnbr, type, index, chartIndex);
  }

  @Override
  public boolean addFncSet(TTFncSet fs, char type) {
    return mOutputs.addFncSet(fs, type);
  }

  @Override
public void setOptions(java.util.StringTokenizer tok) {
    // Tokens are read in order: heating action, cooling action, compensation, then an optional
    // maximum and an optional minimum target. Each value is truncated to a byte or short, and a
    // missing required token throws from nextToken.
    byte hAction = (byte)Integer.parseInt(tok.nextToken()),
         cAction = (byte)Integer.parseInt(tok.nextToken());
    mCompensation = (byte)Integer.parseInt(tok.nextToken());

    if (tok.hasMoreTokens())
      setMaximumTargetTemperature(Short.parseShort(tok.nextToken()));
    if (tok.hasMoreTokens())
      setMinimumTargetTemperature(Short.parseShort(tok.nextToken()));

    // A heating action of 20 builds one output from the cooling action with both heating and
    // cooling flags set. Otherwise each nonzero action adds its own output, and a zero action adds
    // none.
    if (hAction == 20) {//jalrovan type
      mOutputs.addOutput(HVACOutput.CreateInstance(cAction, true, true, false, false, this));
    } else {
      if (hAction != 0)
        mOutputs.addOutput(HVACOutput.CreateInstance(hAction, true, false, false, false, this));

      if (cAction != 0)
        mOutputs.addOutput(HVACOutput.CreateInstance(cAction, false, true, false, false, this));
    }
  }

  @Override
  public void initialize(final boolean starting) {
    if (TDSMain.cu.getCpu() == adr.centrale) {
      getTarget();
      ProcessSettingsChanged();
      updateParents((short)-1);
    }
  }

  @Override
  public void stop() {
    mOutputs.stop();
    super.stop();
  }

  @Override
  public void updateValueShort(short nivo) {
    // Readings from 0x7F00 up pass through unchanged. Below that, the low four bits count steps of
    // 5 and bit 0x10 picks subtraction: 0x13 subtracts 15, while 0x03 adds 15.
    if (nivo < 0x7F00) {
      if (((mCompensation & 0x10) != 0))
        nivo -= (mCompensation & 0xF) * 5;
      else
        nivo += (mCompensation & 0xF) * 5;
    }
    super.updateValueShort(nivo);
  }

  @Override
  public byte getAction() {
    // Stores the result in mPrevAction so that childChanged can detect a later change.
    mPrevAction = mOutputs.getAction(!mCooling);
    return mPrevAction;
  }

  @Override
  public boolean getUpDownButtonFeedBackState(boolean up) {
    return mOutputs.outputActive(up);
  }

  @Override
  public boolean isGestuurd() {
    return mOutputs.isControlled();
  }

  @Override
  public boolean hasCooling() {
    return mOutputs.hasCooling();
  }

  @Override
  public boolean hasHeating() {
    return mOutputs.hasHeating();
  }

  @Override
  public boolean hasDry() {
    return mOutputs.hasDry();
  }

  @Override
  public boolean hasVentilation() {
    return mOutputs.hasVentilation();
  }

  @Override
  protected boolean speedSupported(byte speedMode) {
    return mOutputs.speedSupported(speedMode);
  }

  @Override
  protected boolean isMultiSpeed() {
    return mOutputs.isMultiSpeed();
  }

  @Override
  protected int ProcessDo(int cmd, byte act, byte lvl, byte opt,
                           final byte[] data) throws SensorActionException {
    int toUpdate = ProcessDoCommon(cmd, act, lvl, opt, data);
    // Every command is followed by a forced output update, even when ProcessDoCommon reports
    // nothing to update.
    ProcessSettingsChanged();
    return toUpdate;
  }

  @Override
  protected void ProcessValueChanged(byte toUpdate) {
    getTarget();
    UpdateOutputs(false);
  }

  private void ProcessSettingsChanged() {
    UpdateOutputs(true);
  }

  private void UpdateOutputs(boolean force) {
    byte mode;
    int dif;
    // A positive dif means there is demand. In cooling this is a reading above target; in heating,
    // a reading below it, so target 200 and reading 190 give dif 10 in mode 95.
    if (mCooling) {
      mode = 96; // cooling
      dif = getNiveau() - mPrevTarget;
    } else {
      mode = 95; // heating
      dif = mPrevTarget - getNiveau();
    }

    mOutputs.updateSettings(force, getError(), mode, mSpeedMode, dif);
  }

  @Override
  public void childChanged() {
    // The old action must be captured before getAction overwrites mPrevAction. Parents are told
    // with 0x8 only when the action differs.
    byte act = mPrevAction;
    if (act != getAction())
      updateParents((short)0x8);
  }

  @Override
  public boolean modeSupported(int mode) {
    switch (mode) {
      case 96: return hasCooling();
      case 95: return hasHeating();
      case 94: // heating and cooling
        // The combined mode needs a nonzero DeltaHeatCool as well as both heating and cooling.
        if (Globals.DeltaHeatCool == 0)
          return false;
        return (hasHeating() && hasCooling());
      case 105: return false;
      case 106:
      case 107:
      case 108:
        return false;
      default:
        // An unknown mode is logged and then reported as unsupported.
        TDSMain.cu.log.error("Unable to check mode for unknown mode");
        break;
    }
    return false;
  }
}
