/*
 * Reads one analog input and drives an optional output from it: updateValueShort scales the raw
 * reading, records error codes, calls checkOutput and reports which parts changed to the parents.
 * The output is switched fully on while the level is below the previous target and off otherwise.
 * getIntDspVal maps a level linearly onto the configured min..max range. getLvlString and
 * getDisplayValue turn that result into a fixed six-character text or a double. The signal type,
 * decimals, unit and range come from setOptions, so it must run before values are shown.
 */
package be.jalrovan.doip.devices.sensors;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.functionset.OptFncSet;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.exceptions.ValueErrorException;
import be.jalrovan.javahelperclasses.UByte;

import java.util.StringTokenizer;

public class GeneralAnalogSensor extends Sensor implements AnalogSensor{

    /**
     * Signal type from the configuration: 0 and 1 scale over 0..1023, 2 over 0..880 and 3 over
     * 176..880. It also decides the sensor maximum and the low-reading error check.
     */
    public byte mSignal = 0;
    public byte mDecimals = 0;
    public String mUnit = "";
    public float mMin = 0;
    public float mMax = 0;
    public byte mOrgType = 0;


    /**
     * @param dname Sensor name
     */
    public GeneralAnalogSensor(byte cen, String dname, short dnbr, byte type, byte chartIndex) {
        super(dname, new TTAddress(cen, TTDevs.SENSOR, dnbr));

        mChartNr = chartIndex;
        mOrgType = type;

        // Only type 102 changes the interface calculation and timing values; every other type
        // leaves them as they are.
        if (type == 102) {
            mInterfCalc = 3;
            mInterfTiming = 6;
        }

        mType = 0x07;
        mActPreset = 0x1A;
        mPower = true;

        //restore status from the backup of the local CU
        if (adr.centrale == TDSMain.cu.getCpu()) {

            byte[] temp = TDSMain.cu.mBackUp.get(adr);

            if (temp != null) {

                // Backup layout: [0] type (must equal 0x07), [1] preset, [2] mode, [3] speed mode,
                // [4] power (0 means off), [5..6] target, [7] direction.
                if (temp[0] == this.mType) {
                    mActPreset = temp[1];
                    mMode = temp[2];
                    mSpeedMode = temp[3];
                    if (temp[4] == 0) {
                        mPower = false;
                    }

                    // The target is stored high byte first, so bytes 0x01 and 0x2C give 300.
                    mORTarget = (short)((UByte.ByteToShort(temp[5]) * 256) + UByte.ByteToShort(temp[6]));
                    mDirection = temp[7];
                }

                // Chart data is read whenever a backup exists, even when the type byte did not
                // match.
                readChartDataFromBackupRam();
            }
            else {
                TDSMain.cu.log.warn("No backup found for analog sensor: " + getName());
            }

        }

    }


    public byte getSignalType(){
            return mSignal;
    }

    /**
     * Expects five tokens in a fixed order. A missing token throws NoSuchElementException and a
     * non-numeric value throws NumberFormatException.
     */
    public void setOptions(StringTokenizer tok){

        //read all options from conf file
        //Signaltype
        mSignal = (byte)Integer.parseInt(tok.nextToken());

        //nb van cijfers na de comma
        mDecimals = (byte)Integer.parseInt(tok.nextToken());

        //eenheid
        mUnit = tok.nextToken();

        //min waarde
        mMin = Float.parseFloat(tok.nextToken());

        //max waarde
        mMax = Float.parseFloat(tok.nextToken());
    }


    protected boolean checkOutput(){

        if (mOutput == null) return false;

        this.getTarget();

        if (mPower)
        {  //Power on, cooling or heating

            // Levels above 1023 are in the error range, so the output is switched off.
            if (this.getNiveau() > 1023)
            {
                TDSMain.cu.log.tds("A;" + this.adr.getLogString() + ";" + this.mOutput.mOutp.adr.getLogString() + ";" + (0) + ";" + this.mOutput.getFunctionSetActionLogString());
                this.mOutput.Activate(0);
            }
            else if (this.getNiveau() < this.mPrevTarget)    //aanzetten
            {
                TDSMain.cu.log.tds("A;" + this.adr.getLogString() + ";" + this.mOutput.mOutp.adr.getLogString() + ";" + (255) + ";" + this.mOutput.getFunctionSetActionLogString());
                this.mOutput.Activate(255);
            }
            else if (this.getNiveau() >= this.mPrevTarget)
            {
                TDSMain.cu.log.tds("A;" + this.adr.getLogString() + ";" + this.mOutput.mOutp.adr.getLogString() + ";" + (0) + ";" + this.mOutput.getFunctionSetActionLogString());
                this.mOutput.Activate(0);
            }

        }

        return true;

    }

    public void updateValueShort(short val)
    {

        int toUpdate = 0;

        // Target and action are captured first so the changes made by checkOutput can be detected
        // afterwards.
        short oldTarget = mPrevTarget;
        byte oldAct = this.getAction();

        // Raw readings are divided by 4 unless the original type is 0x6B, so 4092 becomes 1023.
        if (this.mOrgType != 0x6B) val>>=2;

        this.setNiveau(val);
        toUpdate |= 1;

        // For signal 3 a reading of 90 or less is replaced by error level 0x7FFA.
        if ((this.mSignal == 3) && (val <= 90)) this.setNiveau((short)0x7FFA);

        // Levels above 0x7F00 carry an error code in their low byte; for 0x7FFA the stored error
        // is (byte)0xFA.
        if (this.getNiveau() > 0x7F00)
        {
            this.setError((byte)(this.getNiveau()));
            toUpdate |= 0x100;
        }
        else{
            if (this.getError() != 0){
                this.setError((byte)0);
                toUpdate |= 0x100;
            }
        }

        checkOutput();

        if (oldTarget != mPrevTarget){
            toUpdate |= 4;
        }
        if (oldAct != this.getAction()){
            toUpdate |= 8;
        }

        // Flag bits: 1 = level, 4 = target, 8 = action, 0x100 = error.
        this.updateParents((short)toUpdate);
    }

    public int getSensMax(){
        if ((this.mSignal == 2) || (this.mSignal == 3)) return 880;
        return 1023;
    }

    public String getLvlString(int value, boolean delta){

        synchronized (this) {

            // Levels from 0x7F00 up get the error text; 1024..0x7EFF get the generic "error ".
            if (value >= 0x7F00) return errorString(value) + " ";
            if (value > 1023) return "error ";

            String lvl = "";

            int intval = this.getIntDspVal(value);

            boolean negatief = false;

            if (intval < 0) negatief = true;
            intval = Math.abs(intval);

            // With 2 decimals intval 1234 becomes "12.34", and with 1 decimal 215 becomes "21.5".
            // The sign is added only after the unit so that the digits are built from the absolute
            // value.
            if (this.mDecimals == 2) {
                int comma = (intval / 10) % 10;
                lvl = (intval / 100) + "." + comma;
                comma = intval % 10;
                lvl += comma;
            }
            else if (this.mDecimals == 1) {
                int comma = intval % 10;
                lvl = (intval / 10) + "." + comma;
            }
            else lvl = intval + "";

            lvl += this.mUnit;

            if (negatief) lvl = "-" + lvl;

            if (lvl.length() > 6) lvl = lvl.trim();

            if (lvl.length() > 6){
                TDSMain.cu.log.error("LvlString for '" + this.getName() + "' is to long: <" + lvl);
                lvl = "DSPERR";
            }

            if (lvl.length() > 6) lvl = lvl.substring(0,5);

            while (lvl.length() < 6) lvl = " " + lvl; //voorloop spaties zorgen dat eenh kolom mooi vast blijft

            return lvl;

        }
    }


    public int getIntDspVal(int value)
	{

        int intval;

        float waarde = 0;

        // Example for signal 3 with min 0 and max 100: value 528 gives 100/704*352 = 50. Any other
        // signal value leaves waarde at 0.
        if ((this.mSignal == 1) || (this.mSignal == 0))
        {
            waarde = ((mMax - mMin) / (float)1023) * (float)value + mMin;
        }
        else if (this.mSignal == 2)
        {
            waarde = ((mMax - mMin) / (float)880) * (float)value + mMin;
        }

        if (this.mSignal == 3)
        {   //range starts at 176 of 880
            waarde =  ((mMax - mMin) / (float)704) * (value - 176) + mMin;
        }


        if (this.mDecimals == 2)
        {
            intval = Math.round(waarde * 100);
        }
        else if (this.mDecimals == 1) {
            intval = Math.round(waarde * 10);
        }
        else {
            intval = Math.round(waarde);
        }


        return intval;

    }

    protected short getConditionLvl(TTFncSet fs)
	{
		// The level byte goes into the low 8 bits and the option byte into the high 8 bits, so lvl
		// 0x10 and opt 0x02 give 0x0210. fs must be an OptFncSet or the cast throws.
		return (short)(UByte.ByteToShort(fs.mLvl) | (UByte.ByteToShort(((OptFncSet)fs).mOpt) << 8));       //optie mee opnemen
	}

    public String getChartUnit(){
        return this.mUnit;
    }


    public double getDisplayValue(int val) throws ValueErrorException {

        // Uses the same error thresholds as getLvlString, but throws instead of returning text.
        if (val >= 0x7F00) throw new ValueErrorException(errorString(val));
        if (val > 1023) throw new ValueErrorException("error");

        double dval = getIntDspVal(val);

        // Reverses the decimal scaling of getIntDspVal, so 215 with 1 decimal becomes 21.5.
        switch (this.mDecimals){
            case 1: dval/=10; break;
            case 2: dval/=100; break;
            default: break;
        }

        return dval;
    }
}
