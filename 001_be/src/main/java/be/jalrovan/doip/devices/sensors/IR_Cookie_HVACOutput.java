/*
 * Drives an infrared climate unit through the parent sensor instead of switching devices. Each
 * recalculate encodes the parent's power, mode, set temperature, fan speed and swing into one
 * short code and sends it with message type 0x0e. Heating, cooling and dry modes map to separate
 * code ranges. The switch and activity methods do nothing or return fixed values. Speed support
 * depends on the parent's speed count.
 */
package be.jalrovan.doip.devices.sensors;

import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.javahelperclasses.UByte;

public class IR_Cookie_HVACOutput extends HVACOutput{

    //**************  CONSTANTS  ****************

    //Commands to directly set a mode
    private static final short HVAC_OFF         = 1000;
    private static final short HVAC_DRY         = 2000;
    private static final short HVAC_VENT_LOW    = 3010;
    private static final short HVAC_VENT_MED    = 3020;
    private static final short HVAC_VENT_MAX    = 3030;
    private static final short HVAC_VENT_AUTO   = 3000;



    private static final short HVAC_EXTRA_START         =   4000;

    private static final short HVAC_HEAT_START          = 10000;
    private static final short HVAC_COOL_START          = 20000;



    //**************  METHODS  ****************

    protected IR_Cookie_HVACOutput(boolean hasHeating, boolean hasCooling, boolean hasVent , boolean hasDry, TempSensor parent) {
        super(hasHeating, hasCooling, parent);
    }

    /**
     * A function to add a function set to the outputs
     * @param fs the function set
     * @param type the type of click event
     */
    void addFncSet(TTFncSet fs, char type)
    {
    }

    @Override
    protected boolean coolingOutputActive() {
        return false;
    }

    @Override
    public boolean heatingOutputActive() {
        return false;
    }

    @Override
    public byte getSpeedOutputState(boolean isHeatOutput) {
        return 0;
    }

    @Override
    public boolean isControlled() {
        return true;
    }

    @Override
    protected void recalculate(boolean force){

        // Replaces the base checkOutput logic, so every settings update sends a fresh code.
        this.sendIrMessage();
    }

    //**************  METHODS  ****************

    @Override
    public boolean speedSupported(byte speedMode){
        // Speed 89 is supported only with external auto speed. With three speeds every mode is
        // supported; with two speeds 98 is not.
        if (!isMultiSpeed()) return false;

        if (speedMode == 89){
            return mParent.mExternalAutoSpeed;
        }
        else if(mParent.mSpeedCount == 3){
            return true;
        }
        else if (mParent.mSpeedCount == 2){
            return (speedMode != 98);
        }
        else return false;
    }

    @Override
    public boolean isMultiSpeed(){
        // Any speed count other than 1 counts as multi-speed, including counts for which
        // speedSupported rejects every mode except 89.
        if (mParent.mSpeedCount != 1){
            return true;
        }
        else {
            return false;
        }
    }


    /**
     * Send infrared control messages to the parent sensor. Make parent send the message.
     */
    private void sendIrMessage(){

        short action = this.getActionFromSensor();

        // The short code is converted to bytes by UByte and sent as message type 0x0e.
        mParent.sendMessage((byte) 0x0e, UByte.ShortToByteArray(action));
    }

    //heat/cool: start value + temperature + speed (100/200/300) + swing (500)
    //1000 = off
    //2000 = dehumidification
    public short getActionFromSensor()
    {

        // Without parent power, or in a mode other than 0x5F, 0x60, 0x69 or 0x6C, the code is
        // HVAC_OFF.
        if (mParent.mPower)
        {
            switch (mMode)
            {
                case 0x5F:
                // The own mode selects the heat/cool branch, but the parent's mode decides between
                // heating and cooling.
                case 0x60: return getHeatCoolActionFromSensor(mParent.mMode == 0x5F);   //heating or cooling
                case 0x69: return getVentilationActionFromSensor();
                case 0x6C: return HVAC_DRY;                                          //Dehumidification
                default:   break;
            }
        }

        return HVAC_OFF;
    }

    private short getHeatCoolActionFromSensor(boolean isHeating)
    {
        int temperature = getTemperatureFromSensor();
        short speed = getSpeedFromSensor();
        boolean swing = getSwingFromSensor();

        if (isHeating)
        {
            return getHeatCoolAction(HVAC_HEAT_START, temperature, speed, swing);
        }
        else
        {
            return getHeatCoolAction(HVAC_COOL_START, temperature, speed, swing);
        }
    }

    private static short getHeatCoolAction(short baseAction, int temperature, short speed, boolean swing)
    {
        // Example: heating at 21 with swing and speed 98 gives 10000+21+500+200 = 10721. Cooling
        // at 22 with speed 89 adds nothing for speed and gives 20022.
        int action = baseAction;
        action+=temperature;

        if (swing)
        {
            action+=500;
        }

        switch (speed)
        {
            //auto = 0
            case 97: action+=100; break;
            case 98: action+=200; break;
            case 99: action+=300; break;
        }
        return (short)action;
    }

    private short getVentilationActionFromSensor()
    {
        short speed = getSpeedFromSensor();

        switch (speed)
        {
            case 97: return HVAC_VENT_LOW;
            case 98: return HVAC_VENT_MED;
            case 99: return HVAC_VENT_MAX;
        }
        return HVAC_VENT_AUTO;
    }

    private int getTemperatureFromSensor()
    {
        try {

            // Any exception falls back to 0x15 (21).
            return (int)mParent.getCalculationValueForAction((byte) 20);
        }
        catch (Exception e) {
            return 0x15;
        }
    }

    private short getSpeedFromSensor()
    {
        // A single-speed parent contributes speed 0, which adds nothing to the code.
        if (!mParent.isMultiSpeed()){
            return 0;
        }

        // In auto speed without external auto, the parent derives a speed from the current
        // temperature.
        if (mParent.mSpeedMode == 89 && !mParent.mExternalAutoSpeed){
            return mParent.getSpeedForCurrentTemperature();
        }
        else{
            //laag, medium hoog, auto
            return mParent.mSpeedMode;
        }
    }

    private boolean getSwingFromSensor(){

        // Swing is on only when the parent's direction is -1.
        if (mParent.mDirection == -1){
            return true;
        }

        return false;
    }


    @Override
    protected boolean switchOutputOn(boolean isHeating) {
        return false;
    }

    @Override
    protected void switchOutputOff(boolean isHeating) {

    }
}
