/*
 * Provides the shared behaviour of dimmable outputs: a percentage state capped at 100, a
 * remembered non-zero level, and the bus, Ethernet and CCT report formats. Subclasses supply the
 * ramp speed, the remaining fade time and the in-progress level, which the report builders add
 * while a fade runs. Incoming Ethernet reports update state, override and error, then notify
 * parents once with mask 128 for state or override and 256 for error.
 */
package be.jalrovan.doip.devices.dimmers;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.queue.BusCommands;
import be.jalrovan.javahelperclasses.UByte;

public abstract class DimmableDevice extends TTDevice {

    protected byte mLastLvl = 100;	//last level above zero, at least 10

    public DimmableDevice(String name,TTAddress address) {
        super(name,address);
    }

    public abstract int GetRampSpeed();

    public abstract long DimmingTimeToGo();

    public abstract byte CalcCurrentState();

	@Override
	public boolean isDimmable() {
		return true;
	}

    /**
     * Zero and negative levels are ignored so switching off keeps the previous level; 1..10 are
     * raised to 10, e.g. 7 stores 10 and 55 stores 55.
     */
    protected void SetLastLevel(byte lvl){
        if(lvl > 0){
            if(lvl > 10) mLastLvl = lvl;
            else mLastLvl = 10;
        }
    }

    @Override
    public byte[] getEthernetReport(){
        // Byte 0 is the error; byte 1 holds the state in bits 0..6 and the override flag in bit 7,
        // the layout procesEthernetMessage decodes.
        return new byte[] {getError(),(byte)(toestand | (isManualOverruled()?1:0)<<7)};
    }

    @Override
    public int procesEthernetMessage(byte[] buff,int start,byte report){
        // Bits OR together, so a state and an error change give 384 and updateParents runs only
        // once.
        short toupdate = 0;
        byte newToestand = (byte)( buff[start +1] & 0x7f);
        boolean newManualOverride = (buff[start +1] & 0x80) != 0;
        if(toestand != newToestand) {
            toestand = newToestand;
            toupdate = 128;
        }
        if(isManualOverruled() != newManualOverride) {
            setManualOverrule(newManualOverride);
            toupdate = 128;
        }
        if(getError() != buff[start ]) {
            setError(buff[start ]);
            toupdate |= 256;
        }
        if(toupdate != 0) {
            updateParents(toupdate);
        }
        // Returns the offset just past the two bytes read, so the caller can parse on.
        return start + 2;
    }

	@Override
	public void setState(byte state) {
        // Levels above 100, as read through UByte.ByteToShort, are clamped to 100.
        if(UByte.ByteToShort(state) > 100) state = 100;
		super.setState(state);
	}

    protected byte GetLastLevel(){
        return mLastLvl;
    }

    public byte getPercentageTargetLevel(){
        if(UByte.ByteToShort(this.getState()) > 100){
            TDSMain.cu.log.error("Target Level dimmer >100, target = " + this.getState());
            return (byte) 100;
        }
        return this.getState();
    }

    @Override
    public byte[] getMessageData(byte cmd, byte info) {
        super.getMessageData(cmd, info);

        // Report commands get five bytes: function, centrale in the high nibble with the upper
        // address bits below it, low address byte, error and target percentage; e.g. centrale 2
        // and number 0x0105 give byte 1 = 0x21, byte 2 = 0x05. Three ramp bytes follow while a
        // fade runs.
        if(cmd == BusCommands.ExtReport || cmd == BusCommands.DispReport){
            byte[] mess = new byte[5];
            mess[0]=adr.function;
            mess[1] = (byte)(adr.centrale<<4 | (adr.number & 0xFF00)>>8);
            mess[2] = (byte)(adr.number & 0xFF);
            mess[3] = getError();
            mess[4] = getPercentageTargetLevel();
            mess = addRampTimesToMessageIfNeeded(mess,mess[4]);
            return mess;
        }
        else {
            // Other commands send the zero-based output number and the level scaled through
            // PercTo255, e.g. state 50 sends 127.
            byte[] mess = new byte[3];
            mess[0] = adr.function;
            mess[1] = (byte) (adr.number-1);
            mess[2] = (byte) PercTo255[this.getState()];
            return mess;
        }
    }

    @Override
    public byte[] getCCTOutputReport(byte info, boolean ExtendedErrors){

        // With a stored error list the 11-byte report gains the error byte plus mErrors, and byte
        // 5 becomes their count; two stored errors give 14 bytes with byte 5 = 3.
        if(ExtendedErrors){
            if(mErrors == null) return super.getCCTOutputReport(info, ExtendedErrors);

            byte[] basic = getCCTOutputReport();

            int index = basic.length;
            byte[] mess = new byte[index + mErrors.length +1];
            System.arraycopy(basic, 0, mess, 0, index);
            mess[5] = (byte)(mErrors.length + 1);
            mess[index] = getError();
            System.arraycopy(mErrors, 0, mess, index+1, mErrors.length);
            return mess;
        }
        return getCCTOutputReport();
    }

    /**
     * Bytes 7..9 come from fillRampTimesToMessage; byte 10 is 255 when overridden, else 0.
     */
    private byte[] getCCTOutputReport(){
        byte[] mess = new byte[11];
        mess[0] = 0x10;
        mess[1] = adr.centrale;
        mess[2] = adr.function;
        mess[3] =  (byte)((adr.number & 0xFF00)>>8);
        mess[4] = (byte)(adr.number & 0xFF);
        mess[5] = getError();
        mess[6] = getPercentageTargetLevel();
        fillRampTimesToMessage(mess,mess[6]);
        mess[mess.length-1] = (byte)(isManualOverruled()?255:0);
        return mess;
    }

    /**
     * Writes the three bytes before the last one: the level (given state when idle, computed
     * in-progress level otherwise) and the ramp speed big-endian, zero when idle.
     */
    private void fillRampTimesToMessage(byte[] message, byte currentDimState){
        long TimeToGo = DimmingTimeToGo();
        if (TimeToGo <= 0) {		//in this case it is dimmed to it's final target
            message[message.length - 4] = currentDimState;
            message[message.length - 3] = 0;
            message[message.length - 2] = 0;
        }
        else{
            int RampTime100Millisec = GetRampSpeed();
            byte theoreticalBrightness = CalcCurrentState();
            message[message.length - 4] = theoreticalBrightness;
            message[message.length - 3] = (byte)(RampTime100Millisec >> 8);
            message[message.length - 2] = (byte)(RampTime100Millisec & 0xFF);
        }
    }

    /**
     * Unlike fillRampTimesToMessage this grows the array only during a fade, so idle reports stay
     * five bytes.
     */
    private byte[] addRampTimesToMessageIfNeeded(byte[] message, byte currentDimState){
        long TimeToGo = DimmingTimeToGo();
        if (TimeToGo <= 0) {		//in this case it is dimmed to it's final target
            return message;
        }
        int RampTime100Millisec = GetRampSpeed();
        byte theoreticalBrightness = CalcCurrentState();
        int index = message.length;
        byte[] mess = new byte[index+3];
        System.arraycopy(message, 0, mess, 0, index);
        mess[index] = theoreticalBrightness;
        mess[index+1] = (byte) (RampTime100Millisec >> 8);
        mess[index+2] = (byte) (RampTime100Millisec & 0xFF);
        return mess;
    }

    //Converts a 0..255 dim value to a percentage; exact table values map back to their index.
    public static int ConvertDimValToPerc(int valb){
        // Values not in the table are rounded proportionally, e.g. 128 gives round(50.196) = 50,
        // the same as table value 127.
        int val = UByte.ByteToShort((byte) valb);
        for(int i = 0; i < PercTo255.length; i++) {
            if(val == PercTo255[i]) return i;
        }
        return Math.round(val*100.0f/255.0f);
    }

    public boolean isOutputChanged(){
        return mLastLvl != toestand;
    }

	public abstract boolean isManualOverruled();
	public abstract void setManualOverrule(boolean manualOverrule);
	public abstract  boolean clearManualOverride();

    //om van procenten naar 255 te gaan gebruiken we onderstaande tabel.
    public static int[] PercTo255 = {0, 2,5,7, 10,12,15,17, 20,22,25,28, 30,33,35,38, 40,43,45,48,
            51,53,56,58, 61,63,66,68, 71,73,76,79, 81,84,86,89, 91,94,96,99,
            102,104,107,109, 112,114,117,119, 122,124,127,130, 132,135,137,140, 142,145,147,150,
            153,155,158,160, 163,165,168,170, 173,175,178,181, 183,186,188,191, 193,196,198,201,
            204,206,209,211, 214,216,219,221, 224,226,229,232, 234,237,239,242, 244,247,249,252,255};
}
