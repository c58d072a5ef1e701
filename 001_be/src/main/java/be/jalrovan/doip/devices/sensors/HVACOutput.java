/*
 * Base for climate outputs of a TempSensor. CreateInstance picks a subclass from an output code.
 * updateSettings stores error, mode, speed mode and temperature difference, then recalculate, by
 * default checkOutput, turns the heating or cooling side on or off. Subclasses supply the actual
 * switching and state queries. The helpers log an action line and call deviceDo with a parameter
 * byte that reflects the parent's power flag.
 */
package be.jalrovan.doip.devices.sensors;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.functionset.TTFncSet;

/**
 * A base class for handling climate controllers.
 *
 */
abstract class HVACOutput {

    //************** INTERFACE METHODS  ****************
    abstract void addFncSet(TTFncSet fs, char type);
    protected abstract boolean coolingOutputActive();
    public abstract boolean  heatingOutputActive();
    public abstract byte getSpeedOutputState(boolean isHeatOutput);
    public abstract boolean isControlled();

    //**************  METHODS  ****************

    protected  TempSensor mParent;        //The parent

    /**
     * Unknown output codes return null; HVACOutputList.addOutput skips null.
     */
    public static HVACOutput CreateInstance(byte outNo, boolean hasHeating, boolean hasCooling, boolean hasVent, boolean hasDry, TempSensor parent){

        switch (outNo){
            case 0x08:
            case 0x0f:
            case 0x01:   return new PWMOutput(hasHeating, hasCooling, parent);

            case 0x16:  return new FanCoilSensorOutput(parent);

            case 0x39:
            case 0x38:  return new MultiSpeedOutput(outNo, hasHeating, hasCooling, parent);

            case 0x02:  return new AnalogSensorOutput(hasHeating, hasCooling, parent);

            case 0x18:  return new IR_Cookie_HVACOutput(hasHeating, hasCooling, hasVent, hasDry, parent);
        }

        return null;
    }



    /**
     * @param hasHeating this output can heat
     * @param hasCooling this output can cool
     * @param parent the parent sensor
     */
    protected HVACOutput(boolean hasHeating, boolean hasCooling, TempSensor parent)
    {
        mCanHeat = hasHeating;
        mCanCool = hasCooling;
        mParent = parent;
    }

    //Heating variables
    protected boolean mError;           //here because of settings

    private boolean mCanHeat;             //this output can heat
    private boolean mCanCool;             //this output can cool

    protected int  mDifference;         //difference with actual vrs target temp

    protected byte mMode = 0;
    protected byte mSpeedMode = 0;

    /**
     * Holds 0x5F after heating was switched on, 0x60 after cooling was switched on, and 0
     * otherwise; checkOutput uses it to switch the opposite side off on a mode change.
     */
    protected byte mLastCoolHeatAct;         //needed as a trigger 95 or 96


    /**
     * A side the output cannot serve always reports inactive without asking the subclass.
     */
    public boolean outputActive(boolean isHeatingOutput){

        if (isHeatingOutput){
            if (hasHeating()){
                return heatingOutputActive();
            }
            return false;
        }
        else{
            if (hasCooling()){
                return coolingOutputActive();
            }
            return false;
        }

    }

    public boolean hasHeating(){
        return mCanHeat;
    }
    public boolean hasCooling(){
        return mCanCool;
    }
    public boolean hasDry(){
        return false;
    }
    public boolean hasVentilation(){
        return false;
    }
    public boolean isMultiSpeed(){
        return false;
    }
    public void stop(){

    }

    /**
     * Update all heating/cooling settings.
     */
    void updateSettings(boolean force, byte error, byte mode, byte speedMode, int dif){

        // The fields must be set before recalculate, because checkOutput reads them.
        setError(error);
        mDifference = dif;
        mMode = mode;
        mSpeedMode = speedMode;

        recalculate(force);
    }

    private void setError(byte error){

        mError = (error != 0);

    }

    /**
     * A method which recalculates the output state.
     */
    protected void recalculate(boolean force){
        checkOutput();
    }




    /**
     * A method which calls the outputs to turn on or off, based on the given current heating status.
     */
    protected boolean checkOutput(){

        // Any nonzero error code switches both sides off and clears the last action.
        if (mError) {
            synchronized (this) {
                mLastCoolHeatAct = 0;
                switchOutputOff(false);
                switchOutputOff(true);
            }
        }
        else
        if (mMode == 0x5F){
            // When the previous action was cooling, cooling is switched off here, and the heating
            // switch-off in the else branch below is then skipped.
            boolean checkHeatOff = true;

            synchronized (this) {
                if (mLastCoolHeatAct == 0x60) {
                    checkHeatOff = false;
                    switchOutputOff(false);
                    mLastCoolHeatAct = 0;
                }
            }

            // Returns the subclass's switch-on result; every other path returns false.
            if (needToActivateOutput(true, mDifference)){
                synchronized (this) {
                    mLastCoolHeatAct = 0x5F;
                }
                return switchOutputOn(true);
            }
            else{
                if (checkHeatOff){
                    switchOutputOff(true);
                    mLastCoolHeatAct = 0;
                }
            }
        }
        else if (mMode == 0x60){
            synchronized (this) {
                if (mLastCoolHeatAct == 0x5F) {
                    switchOutputOff(true);
                    mLastCoolHeatAct = 0;
                }
            }

            if (needToActivateOutput(false, mDifference)){
                synchronized (this) {
                    mLastCoolHeatAct = 0x60;
                }
                return switchOutputOn(false);
            }
            else{
                // Unlike heating mode, cooling mode switches cooling off whenever no activation is
                // needed. Modes other than 0x5F and 0x60 leave the outputs as they are.
                switchOutputOff(false);
                mLastCoolHeatAct = 0;
            }
        }

        return false;
    }

    /**
     * Example: a difference of 2 on a heating-capable output gives true; 0 or a negative
     * difference gives false.
     */
    protected boolean needToActivateOutput(boolean isHeating, int dif){

        if (!canNeedToActivateOutput(isHeating)){
            return false;
        }

        if (dif > 0){
            return true;
        }
        else return false;
    }

    protected boolean canNeedToActivateOutput(boolean isHeating){

        if (isHeating){
            return hasHeating();
        }
        else{
            return hasCooling();
        }
    }


    protected abstract boolean switchOutputOn(boolean isHeatingOutput);
    protected abstract void switchOutputOff(boolean isHeatingOutput);

    protected void switchOutputOn(TTDevice output){
        // 0xFF is passed for both action and level.
        switchOutputOn(output, (byte)0xFF, (byte)0xFF);
    }

    protected void switchOutputOn(TTDevice output, byte act, byte lvl){
        if (output != null) {

            // The single parameter byte is 0xFF when the parent is powered and 0x00 otherwise.
            byte[] params = {mParent.mPower?(byte)0xFF:(byte)0x00};


            //****************** VIRTUAL ACTION
            TDSMain.cu.log.tds("A;" + mParent.adr.getLogString() + ";" + output.adr.getLogString() + ";" + (255) + ";" + act + ";" + lvl + ";0;" + params[0]);
            //****************** END VIRTUAL ACTION

            output.deviceDo(255, act, lvl, (byte) 0x00, params);
        }
    }

    protected void switchOutputOFF(TTDevice output){
        if (output != null) {

            byte[] params = {mParent.mPower?(byte)0xFF:(byte)0x00};

            //****************** VIRTUAL ACTION
            TDSMain.cu.log.tds("A;" + mParent.adr.getLogString() + ";" + output.adr.getLogString() + ";0;0;0;" + params[0]);
            //****************** END VIRTUAL ACTION

            output.deviceDo(0, (byte) 0, (byte) 0, (byte) 0x00, params);
        }
    }

    /**
     * Action and speed are passed to deviceDo, but the log line records zeros.
     */
    protected void switchOutputOFF(TTDevice output, byte act, byte speed){
        if (output != null) {

            byte[] params = {mParent.mPower?(byte)0xFF:(byte)0x00};

            //****************** VIRTUAL ACTION
            TDSMain.cu.log.tds("A;" + mParent.adr.getLogString() + ";" + output.adr.getLogString() + ";0;0;0;" + params[0]);
            //****************** END VIRTUAL ACTION

            output.deviceDo(0, act, speed, (byte) 0x00, params);
        }
    }

    /**
     * Subclasses that support speed modes override this.
     */
    public boolean speedSupported(byte speedMode){
        return false;
    }

}
