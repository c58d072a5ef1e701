/*
 * Keeps a chart's time-bucketed values for one sensor and mirrors them into a byte backup.
 * Subclasses decide how many buckets a moment needs, what the invalid filler is, how values are
 * encoded and how an overflow shifts the window. This base class pads gaps with invalid entries,
 * resets when there are too many, and writes either the whole series or only its last slot into a
 * ChartBackUpData. AddValue and getAllValues lock on the queue object. RestoreDataFromBackup
 * rebuilds mValues from saved bytes and checks each value against a min and max range.
 */
package be.jalrovan.doip.charts;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.timezone.GregorianCalendar;
import be.jalrovan.javahelperclasses.UByte;

import java.util.Vector;

public abstract class ChartQueue {

    /**
     * One entry per bucket, oldest first. The last entry is treated as the current bucket by
     * FillBackUpData and AddToLastElement. Entries are Short, Integer or SensorMinMaxValue,
     * depending on the subclass.
     */
    protected Vector mValues = new Vector();
    /**
     * Number of int rows getAllValues returns for each bucket; index j is passed on to
     * GetObjectValueAsInt.
     */
    protected byte mValuesPerTimeStamp = 1;
    protected byte mBackUpByteCountPerValue = 2;
    /**
     * Size in bytes of a full backup array, set by each subclass; it holds mBackUpByteCountTotal /
     * mBackUpByteCountPerValue encoded values.
     */
    protected short mBackUpByteCountTotal;
    /**
     * Start of the current window: an added value stamped before it empties the queue in AddValue.
     */
    protected GregorianCalendar mReference = new GregorianCalendar();

    /**
     * Returns true when it has written a fresh full backup into newBuData, and false when the
     * restored values were kept without rewriting.
     */
    protected final boolean RestoreDataFromBackup(byte data[], GregorianCalendar timestamp,
            int min, int max, ChartBackUpData newBuData) {
        GregorianCalendar now = new GregorianCalendar();
                if(TDSMain.cu.PCDebug){
                }
		mReference = this.GetReference(timestamp);
		// If the clock is before the window start or the subclass rejects the date, the saved
		// bytes are not loaded; a new backup is built from whatever mValues holds.
		if (now.before(mReference) || CheckInvalidDate(now)) {
			this.FillBackUpData(true, newBuData);
			return true;
		}
		int count = getExpectedCountForDisplay(timestamp);
		
		int teller = 0;
		// Value i is read at byte offset i * mBackUpByteCountPerValue, so with 2 bytes per value
		// the fifth value starts at byte 8. Slots that would run past data.length are not loaded,
		// so fewer than count values can result.
		for(int i = 0; i < count; i++){
			if((teller + this.mBackUpByteCountPerValue) > data.length){
				//backupdata incomplete
			}
			else {
				Object o = this.GetCheckedObjectFromBackupData(data, teller, min, max);
				mValues.add(o);
			}
			teller += mBackUpByteCountPerValue;
		}if(this.CheckOverFlow(now)) {
			this.HandleOverFlow(now);
			this.FillBackUpData(true, newBuData);
			return true;
		}return false;
	}

	/**
	 * Any decoded value outside min..max is replaced by the subclass's invalid object before it
	 * enters the queue.
	 */
	private final Object GetCheckedObjectFromBackupData(byte data[], int position, int min, int max){
		Object o = this.GetObjectFromBackupData(data, position);
		if(o instanceof Short){
			if(((Short)o).shortValue() < min || ((Short)o).shortValue() > max){
				return this.GetInvalidObject();
			}
		}if(o instanceof Integer){
			if(((Integer)o).intValue() < min || ((Integer)o).intValue() > max){
				return this.GetInvalidObject();
			}
		}if(o instanceof SensorMinMaxValue){
			if(!((SensorMinMaxValue)o).CheckFromBackUpData(min, max)){
				return this.GetInvalidObject();
			}
		}return o;
	}protected Object GetObjectFromBackupData(byte data[], int position){
		// Default decoding reads an int at position through UByte; queues whose values are 2-byte
		// Shorts override this.
		return new Integer(UByte.ByteArrayToInt(data, position));
	}	
	/**
	 * Locked on the queue. A null argument gives null back, and a value-less argument comes back
	 * unchanged without touching the queue. Otherwise the queue is aligned to the timestamp, the
	 * value is stored and the backup is updated. The return value is built by one of the two
	 * getHigher methods.
	 */
	public final SensorTimeStamp AddValue(SensorTimeStamp addValue, String chartUnit){ synchronized(this){
		if(addValue == null){
			return null;
		}if(addValue.getValue() == null){
			return addValue;
		}if(addValue.mTimeStamp.before(mReference) || CheckInvalidDate(addValue.mTimeStamp)){
			Log("clearing invalid values " + mReference.toHumanString() + " is before " + addValue.mTimeStamp);
			mValues.clear();
		}
		// The count is taken before the add, so after AddValueToQueue the queue should reach the
		// subclass's expected size.
		int aantal = this.getExpectedCountBeforeAdd(addValue.mTimeStamp);
		boolean overflow = this.CheckValues(addValue.mTimeStamp, aantal);
		this.AddValueToQueue(addValue.getValue());
		// After an overflow the whole backup is rebuilt; otherwise only the slot of the last value
		// is written.
		this.FillBackUpData(overflow, addValue.mBackUpData);
		// The unit "w", in any case, selects the max variant, which a subclass can override to
		// summarise a finished period.
		if(chartUnit.equalsIgnoreCase("w")){
			return this.getHigherSensorTimeStampMax(addValue);}
		else return this.getHigherSensorTimeStamp(addValue);
			
		
	}}

        /**
         * Pads missing buckets, lets the subclass shift the window on overflow, and resets the
         * queue when it holds more than aantal entries. The returned flag tells FillBackUpData
         * whether to rewrite everything.
         */
        private boolean CheckValues(GregorianCalendar addTime, int aantal) {
            boolean overflow = false;
            this.CheckInvalid(aantal, addTime);
            if (CheckOverFlow(addTime)) {
                HandleOverFlow(addTime);
                overflow = true;
                // Padding runs again because HandleOverFlow can drop entries and leave the queue
                // short.
                this.CheckInvalid(aantal, addTime);
            }
            if (mValues.size() > aantal) {
                this.HandleToMuchValues(aantal, addTime);
            }
            return overflow;
        }

        protected void AddValueToQueue(Object o){
            mValues.add(o);
        }protected final void AddToLastElement(Object o){
		try{
			int val = ((Integer)mValues.get(mValues.size() - 1)).intValue();
			Log("adding " + o.toString() + " to last element: " + val);
			val = val + ((Integer)o).intValue();
			Log("result of adding " + o.toString() + "= " + val);
		mValues.set(mValues.size() - 1, new Integer(val));}
		catch(Exception e){
		}
	}protected void LogNewVal(SensorTimeStamp value){
		if(TDSMain.cu.DEBUG){
		}
	}protected final void FillBackUpData(boolean overFlow, ChartBackUpData buData){
		byte[] data;
		short offSet = 0;
		int count = 0;

		if (overFlow) {//nieuwe buffer maken anders laatste opvullen
			data = CreateNewBackUpArray();
			for (int i = 0; i < mValues.size(); i++) {
				byte val[] = this.GetObjectValueAsByteArray(mValues.get(i));
				System.arraycopy(val, 0, data, count, val.length);// (byte[] src, int srcpos, byte[] dst, int dstpos, int length)
				//vul tabel in
				count += mBackUpByteCountPerValue;
			}
		} else {
			// For example, with 10 values of 2 bytes each, the last value goes at offset 9 * 2 =
			// 18.
			offSet = (short) ((mValues.size() - 1) * mBackUpByteCountPerValue);
			data = GetObjectValueAsByteArray(mValues.get(mValues.size() - 1));
		}this.FillBackUpData(offSet, data, buData);
	}

	/**
	 * Builds an array of mBackUpByteCountTotal bytes, with unused slots holding the encoded
	 * invalid object.
	 */
	private byte[] CreateNewBackUpArray(){
		byte temp[] = new byte[this.mBackUpByteCountTotal];
		byte[] val = GetObjectValueAsByteArray(GetInvalidObject());
		// When the first byte of the invalid encoding is 0, the array is returned as created, all
		// zeros, without copying the filler.
		if (val[0] == 0) {
			return temp;}
		for (int i = 0; i < temp.length; i += val.length) {//vul met invalids
			System.arraycopy(val, 0, temp, i, val.length);
		}return temp;
	}protected abstract void FillBackUpData(short offSet, byte[] data, ChartBackUpData buData);
	protected abstract boolean CheckInvalidDate(GregorianCalendar now);
	/**
	 * Expected bucket count used before a value is added; by default the same as for display, and
	 * overridden where the add itself supplies the last bucket.
	 */
	protected int getExpectedCountBeforeAdd(GregorianCalendar now) {//returnt te verwachte count
		return getExpectedCountForDisplay(now);
	}protected abstract int getExpectedCountForDisplay(GregorianCalendar now);
	protected abstract boolean CheckOverFlow(GregorianCalendar now);
	protected abstract void HandleOverFlow(GregorianCalendar now);
	protected abstract SensorTimeStamp getHigherSensorTimeStamp(SensorTimeStamp value);
        /**
         * Default max variant returns the value unchanged.
         */
        protected SensorTimeStamp getHigherSensorTimeStampMax(SensorTimeStamp value) {
            return value;
        }
	protected abstract GregorianCalendar GetReference(GregorianCalendar now);
	protected abstract String GetChartQueName();
	/**
	 * An empty queue is filled with aantal invalid entries and the window start is reset. A short
	 * queue is topped up: with aantal 40 and 37 entries, 3 invalid entries are appended at the
	 * end.
	 */
	protected void CheckInvalid(int aantal, GregorianCalendar now) {
		if (mValues.isEmpty()) {
			this.HandleEmptyQueue(aantal, now);
		}if(mValues.size() < aantal){
                    TDSMain.cu.log.info("ChartQueue Filling gap of " + (aantal - this.mValues.size()) + 
                        " quarters " + "for " + aantal + " for timestamp " + now.toHumanString() + " for queue " +  this.GetChartQueName());
                    this.FillInvalid(aantal - this.mValues.size());}
	}protected void HandleToMuchValues(int aantal, GregorianCalendar now){
		TDSMain.cu.log.info("ChartQueue HandleToMuchValues Clear mValues " + mValues.size() + " > " + aantal);
		mValues.clear();
		this.HandleEmptyQueue(aantal, now);
	}private void HandleEmptyQueue(int aantal, GregorianCalendar now) {
		this.FillInvalid(aantal);mReference = GetReference(now);
	}private void FillInvalid(int aantal) {
		for (int i = 0; i < aantal; i++) {
			mValues.add(GetInvalidObject());
		}
	}protected abstract Object GetInvalidObject();
	/**
	 * Pads the queue to the expected display size, then returns values[j][i] for row j and bucket
	 * i. Each row is as long as the queue.
	 */
	protected int[][] getAllValues(GregorianCalendar timeStamp) {
                synchronized(this){
		int aantal = this.getExpectedCountForDisplay(timeStamp);
		this.CheckInvalid(aantal, timeStamp);
		int values[][] = new int[this.mValuesPerTimeStamp][];
		for(int j = 0; j < this.mValuesPerTimeStamp; j++){
			values[j] = new int[mValues.size()];}
		for (int i = 0; i < mValues.size(); i++) {
			Object o = mValues.get(i);
			for(int j = 0; j < this.mValuesPerTimeStamp; j++){
				int val = this.GetObjectValueAsInt(o, j);
				values[j][i] = val;
			}
		}return values;}
	}protected int GetObjectValueAsInt(Object o, int index) {//int index, voor Object SensorMinMaxValue, anders ignored  (0 & 1 voor min max)
            if (o instanceof Short) {
                if (((Short) o).shortValue() != -1) {
                    return ((Short) o).shortValue();
                }
            } else if (o instanceof Integer) {
                return ((Integer) o).intValue();
            } else if (o instanceof SensorMinMaxValue) {
                return ((SensorMinMaxValue) o).GetValueAsInt(index);
            }return -1;
        }private byte[] GetObjectValueAsByteArray(Object o) {
		if(o instanceof Short){
			return UByte.ShortToByteArray(((Short)o).shortValue());
		}if(o instanceof Integer){
			return UByte.IntToByteArray(((Integer)o).intValue());
		}if(o instanceof SensorMinMaxValue){
			return ((SensorMinMaxValue)o).GetValuesAsByteArray();//geeft de waardes van o in een buffer in
		}return null;
	}protected int GetDiffInDays(GregorianCalendar newDay, GregorianCalendar oldDay){
            long temp = newDay.getTimeInMillis() - oldDay.getTimeInMillis();
            if (temp > 4*7*24*60*60*1000l){
                return (int)(temp/(24*60*60*1000l));
            }int newDayMonth = newDay.get(GregorianCalendar.DAY_OF_MONTH); 
            int oldDayMonth = oldDay.get(GregorianCalendar.DAY_OF_MONTH);
            // Example: old day 30 January, new day 2 February. 2 < 30, so 2 + 31 - 30 = 3.
            if (newDayMonth < oldDayMonth || (temp > 0
                    && newDay.get(GregorianCalendar.MONTH) != oldDay.get(GregorianCalendar.MONTH))) {
                newDayMonth += oldDay.getActualMaximum(GregorianCalendar.DATE);
            }return newDayMonth - oldDayMonth;
	}public String GetValuesForFile(){
		String st = "";
		for(int i = 0; i < this.mValues.size(); i++){
			st += mValues.get(i).toString() + ";";}return st;
	}protected void Log(String tolog){
	}protected void PrintBackUpData(short offSet, byte[] data){
		if(!TDSMain.cu.DEBUG)return;
                String vals = "";
		for(int i = 0; i < data.length; i++){
			vals += data[i] + "; ";
		}Log("Creating BU data offset = " + offSet + " data = " + vals);
	}
}
