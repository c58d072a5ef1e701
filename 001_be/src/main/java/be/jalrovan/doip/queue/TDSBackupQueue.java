/*
 * Persists device state, chart series and access-attempt records into a fixed 524288-byte backup
 * memory and reads them back. The memory is a device file, or a local zero-filled file when
 * PCDebug is set. Producers call the static push methods from any thread: devices and file-writer
 * jobs go to a primary queue, and chart data and access results go to a secondary queue. The run
 * loop pops primary items first and writes each one to its region, and both queues share the
 * primary queue's monitor. Most file access synchronizes on mFile so that a seek and its following
 * read or write are not interleaved between threads.
 */
package be.jalrovan.doip.queue;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.charts.ChartBackUpData;
import be.jalrovan.doip.classes.JProsoftRunnableBase;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.logger.TTLogger;
import be.jalrovan.doip.users.AccessResult;
import be.jalrovan.javahelperclasses.UByte;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

public class TDSBackupQueue extends JProsoftRunnableBase {

	public static final byte CLC_BACKUP_RAM_BYTE_COUNT = 2;
	public static final byte TC_BACKUP_RAM_BYTE_COUNT = 4;
	public static final byte RGB_BACKUP_RAM_BYTE_COUNT = 4;

	/**
	 * Region start offsets into the backup memory; a region's entry for address number n begins at
	 * its offset plus n times that entry's byte length.
	 */
	private static final int OFFSET_SERVICE = 101;
	private static final int OFFSET_RELAYS = 1000;
	private static final int OFFSET_DIMMERS = 3000;
	private static final int OFFSET_MOTORS = 5000;
	private static final int OFFSET_FLAGS = 7000;
	private static final int OFFSET_SENSORS = 9000;
	private static final int OFFSET_ALARMS = 13000;
	private static final int OFFSET_PROCESS = 14000;
	private static final int OFFSET_REGIME = 15000;
	private static final int OFFSET_CLC = 16000;
	private static final int OFFSET_TC = 18000;
	private static final int OFFSET_RGB = 19000;
	private static final int OFFSET_AUDIO = 17000;
	private static final int OFFSET_LOGS = 100000;
	private static final int OFFSET_CHARTS = 200000; // tot 350000
	private static final int OFFSET_ACCESS_ATTEMPTS = 350000;

	/**
	 * 4 * 128 * 1024 = 524288 bytes, the size of the local debug file and the bound BackUpTTDevice
	 * checks positions against.
	 */
	private static final int SIZE = 4 * 128 * 1024;
	private static final int CHART_BU_LENGTH = 1500;
	private static final int ACCESS_ATTEMPT_BU_LENGTH = 20;
	/**
	 * Access-attempt slots are numbered 1 to 1249, each 20 bytes, so they end at 350000 + 1250 *
	 * 20 = 375000, inside SIZE.
	 */
	private static final int MAX_ACCESS_RESULTS = 1249;
	private static final int CHART_DAY_OFF_SET = 20;
	private static final int CHART_WEEK_OFF_SET = 410;
	private static final int CHART_MONTH_OFF_SET = 1090;
	private static final int CHART_YEAR_OFF_SET = 1350;
	/**
	 * Primary queue; its monitor also guards mSecondaryQueue and is the one pop waits on.
	 */
	private static final Vector queue;
	private static final Vector mSecondaryQueue;
	private RandomAccessFile mFile;

	public TDSBackupQueue() {
		try {

			// In PCDebug mode a missing file is first filled with SIZE zero bytes so that later
			// seeks and reads stay within a real file; "rwd" makes each content write go to
			// storage synchronously.
			if (TDSMain.cu.PCDebug) {
				File f = new File("backupram.bin");
				if (!f.exists()) {
					byte[] dataToWrite = new byte[SIZE];
					FileOutputStream out = new FileOutputStream("backupram.bin");
					out.write(dataToWrite);
					out.close();
				}
				mFile = new RandomAccessFile("backupram.bin", "rwd");
			} else
				mFile = new RandomAccessFile("/dev/backupram", "rw");

			// Validates the signature and reformats the memory when it is not recognised; if
			// opening fails, mFile stays null and the exception is only printed.
			checkFile();
		} catch (Exception e) {

			System.out.println(e.getMessage());
			e.printStackTrace();
			System.out.println("Unable to acces back-up RAM");
		}
	}

	public void run() {
		mNeedToStop = false;
		while (!mNeedToStop) {
			try {
				// Blocks until an item is queued; a null result means the stop flag was seen while
				// waiting.
				Object dev = pop();
				if (dev != null) {
					if (dev instanceof TTDevice)
						BackUpTTDevice((TTDevice) dev);
					else if (dev instanceof AccessResult)
						BackUpAccessResult((AccessResult) dev);
					else if (dev instanceof ChartBackUpData)
						BackUpChartData((ChartBackUpData) dev);
					else if (dev instanceof BackUpRamToFileWriter) {
						((BackUpRamToFileWriter) dev).writeToFile();
					} else
						TDSMain.cu.log.error("Unable to backup object:"
								+ dev.toString() + ", object type not recognised");
				}
			} catch (Exception ex) {
				// Any exception from a handler is swallowed here so the loop keeps serving later
				// items.
				System.out.println("Unable to write to back-up RAM");
			}
		}

	}

	public static void push(TTDevice dev) {
		synchronized (queue) {
			// Duplicates already waiting are dropped, and only devices whose centrale is this CPU
			// or 0 are kept, because other centrales' devices have no slot in this memory.
			if (!queue.contains(dev) && (dev.getAddress().centrale == TDSMain.cu.getCpu() || dev.getAddress().centrale == 0)) {
				queue.addElement(dev);
				queue.notify();
			}
		}
	}

	public static void push(ChartBackUpData data) {
		// The same centrale filter as for devices, applied to the chart's owning device.
		if (data.mData.mDevice.getAddress().centrale == TDSMain.cu.getCpu() ||
				data.mData.mDevice.getAddress().centrale == 0)
			pushToSecondaryQueue(data);
	}

	public static void push(AccessResult result) {
		pushToSecondaryQueue(result);
	}

	/**
	 * Secondary items are only popped when the primary queue is empty, so device backups take
	 * precedence over chart and access-result writes.
	 */
	private static void pushToSecondaryQueue(Object o) {
		synchronized (queue) {
			mSecondaryQueue.addElement(o);
			queue.notify();
		}
	}

	/**
	 * File-writer jobs skip the duplicate and centrale checks and run on the worker thread in
	 * queue order with device backups.
	 */
	private static void push(BackUpRamToFileWriter dev) {
		synchronized (queue) {
			queue.addElement(dev);
			queue.notify();
		}
	}

	private Object pop() {
		Object dev = null;
		synchronized (queue) {
			// The stop flag is only tested after wait returns, so stopping the loop needs a notify
			// or interrupt on the waiting thread.
			while (queue.size() == 0 && mSecondaryQueue.size() == 0) {
				try {
					queue.wait();
				} catch (InterruptedException ie) {
				}
				if (mNeedToStop)
					return null;
			}
			if (queue.size() > 0) {
				dev = queue.elementAt(0);
				queue.removeElementAt(0);
			} else if (mSecondaryQueue.size() > 0) {
				dev = mSecondaryQueue.elementAt(0);
				mSecondaryQueue.removeElementAt(0);
			}
		}
		return dev;
	}


	/**
	 * Each chart slot is CHART_BU_LENGTH bytes at OFFSET_CHARTS + chartNr * 1500. Chart number 0
	 * gives offset 0 and is never stored, nor is a number from 100 on, whose slot would lie in the
	 * access attempts. Layout: bytes 0-3 address, 4 zero, 5 sensor base type,
	 * 10-17 timestamp, then the day, week, month and year series at 20, 410, 1090 and 1350.
	 */
	private void BackUpChartData(ChartBackUpData data) {
		try {
			synchronized (mFile) {
				int offset = data.mData.mDevice.getChartNr() * CHART_BU_LENGTH;
				// For example chart 3 gives 4500, which becomes 204500 after adding OFFSET_CHARTS.
				if (offset == 0 || offset >= OFFSET_ACCESS_ATTEMPTS - OFFSET_CHARTS)
					return;
				offset += OFFSET_CHARTS;

				// the first 4 bytes hold the address of the device owning this chart slot
				mFile.seek(offset);
				byte[] adresBytes = new byte[4];
				mFile.read(adresBytes);
				// A slot that belongs to another address is wiped and re-stamped first, so series
				// of two devices never mix in one slot.
				if (!data.mData.mDevice.adr.equals(new TTAddress(adresBytes[0],
						adresBytes[1], UByte.BytesToShort(
								adresBytes[2], adresBytes[3]))))
					WriteEmptyChartDataForAddress(offset, data.mData.mDevice.adr);

				mFile.seek(offset + 4);
				mFile.write(0);
				mFile.write(data.mData.mDevice.getSensorBaseType());
				mFile.seek(offset + 10);
				mFile.writeLong(data.mTimeStamp.getTimeInMillis());

				TDSMain.cu.log.debug("Writing BACKUP chart Data for "
						+ data.mData.mDevice.getName());
				// Each series helper skips a null array, leaving that series' previous bytes in
				// place.
				BackUpChartData(offset + CHART_DAY_OFF_SET, data.mDayOffSet, data.mDayCount,
						data.mDayBytes);
				BackUpChartData(offset + CHART_WEEK_OFF_SET, data.mWeekOffSet, data.mWeekCount,
						data.mWeekBytes);
				BackUpChartData(offset + CHART_MONTH_OFF_SET, data.mMonthOffset, data.mMonthCount,
						data.mMonthBytes);
				BackUpChartData(offset + CHART_YEAR_OFF_SET, data.mYearOffSet, data.mYearCount,
						data.mYearBytes);
			}
		} catch (IOException ioe) {
			TDSMain.cu.log.error("Error writing Chart data to back UP ram");
		}
	}

	private void WriteBackUpDataToFile(ChartBackUpData dev) {
		// Only active in DEBUG mode; dumps the raw chart slot as signed decimal bytes separated by
		// "; ", breaking the line after indices 0, 100, 200 and so on.
		if (!TDSMain.cu.DEBUG)
			return;
		BufferedWriter writer = null;
		try {

			int offset = dev.mData.mDevice.getChartNr() * CHART_BU_LENGTH;
			if (offset == 0)
				return;
			offset += OFFSET_CHARTS;

			byte[] bytes = new byte[CHART_BU_LENGTH];

			mFile.seek(offset);
			mFile.read(bytes, 0, CHART_BU_LENGTH);

			File logFile = new File("/data/log/temp/chart" + dev.mData.mDevice.adr.number + "_" + dev.mTimeStamp.toHumanString()
					+ ".txt");
			writer = new BufferedWriter(new FileWriter(logFile));
			for (int i = 0; i < bytes.length; i++) {
				writer.write(bytes[i] + "; ");
				if (i % 100 == 0)
					writer.newLine();
			}
			writer.newLine();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				writer.close();
			} catch (Exception e2) {
			}
		}

	}

	/**
	 * Writes the stored value count at offset, then the bytes right after it, or skip bytes
	 * further on; for example skip 5 places the bytes at offset + 7 while the bytes in between
	 * keep their old content.
	 */
	private void BackUpChartData(int offset, short skip, short aantal,
								 byte[] bytes) throws IOException {
		if (bytes == null)
			return;
		synchronized (mFile) {
			mFile.seek(offset);
			mFile.writeShort(aantal);

			if (skip == 0) {
				mFile.write(bytes);
			} else {
				mFile.seek(offset + 2 + skip);
				mFile.write(bytes);
			}
		}
	}

	/**
	 * When skip is non-zero, pads from the stored count up to skip with the invalid byte, appends
	 * the bytes and stores skip + bytesPerVal as the new count; for example a stored count of 3,
	 * skip 6 and bytesPerVal 2 write three invalid bytes, the data from position 6 and a count of
	 * 8.
	 */
	private void BackUpChartData(int offset, short skip, byte[] bytes,
								 int bytesPerVal, byte invalid) throws IOException {
		if (bytes == null)
			return;
		synchronized (mFile) {
			mFile.seek(offset);

			if (skip == 0) {
				mFile.writeShort(bytes.length);
				mFile.write(bytes);
			} else {
				int aantal = mFile.readShort();
				mFile.seek(offset + 2 + aantal);
				if (aantal < skip) {
					for (; aantal < skip; aantal++) {
						mFile.writeByte(invalid);
					}
				}

				mFile.write(bytes);

				mFile.seek(offset);
				mFile.writeShort(skip + bytesPerVal);
			}
		}
	}

	private void ClearChartBackUp(int offset) throws IOException {
		ClearBytes(offset, CHART_BU_LENGTH);
	}

	private void ClearAccessAttemptBackup(int offset) throws IOException {
		ClearBytes(offset, ACCESS_ATTEMPT_BU_LENGTH);
	}

	private void ClearBytes(int offset, int count) throws IOException {
		synchronized (mFile) {
			mFile.seek(offset);
			byte[] bytes = new byte[count];
			mFile.write(bytes);
		}
	}

	/**
	 * The address is written as centrale, function and the high then low byte of number, the same
	 * order BackUpChartData and getChart rebuild with UByte.BytesToShort.
	 */
	private void WriteEmptyChartDataForAddress(int offset, TTAddress adr) throws IOException {
		synchronized (mFile) {
			TDSMain.cu.log.warn("Invalid chart device found in back-up ");
			ClearChartBackUp(offset);
			mFile.seek(offset);
			mFile.write(adr.centrale);
			mFile.write(adr.function);
			mFile.write((adr.number & 0xFF00) >> 8);
			mFile.write(adr.number & 0xFF);
		}
	}

	public ChartBackUpData getChart(TTAddress adr, byte chartNr) {
		try {
			synchronized (mFile) {
				int offset = chartNr * CHART_BU_LENGTH;
				if (offset == 0 || offset >= OFFSET_ACCESS_ATTEMPTS - OFFSET_CHARTS)
					return null;
				offset += OFFSET_CHARTS;

				mFile.seek(offset);
				byte[] adresBytes = new byte[4];
				mFile.read(adresBytes);
				// A mismatch means the slot holds no data for this address; it is reclaimed for
				// adr and no data is returned.
				if (!adr.equals(new TTAddress(adresBytes[0],
						adresBytes[1], UByte.BytesToShort(
								adresBytes[2], adresBytes[3])))) {
					WriteEmptyChartDataForAddress(offset, adr);
					return null;
				}
				mFile.seek(offset + 10);
				ChartBackUpData bu = new ChartBackUpData(mFile.readLong());

				bu.mDayBytes = getChartQueueData(offset + CHART_DAY_OFF_SET);
				bu.mWeekBytes = getChartQueueData(offset + CHART_WEEK_OFF_SET);
				bu.mMonthBytes = getChartQueueData(offset + CHART_MONTH_OFF_SET);
				bu.mYearBytes = getChartQueueData(offset + CHART_YEAR_OFF_SET);

				return bu;
			}
		} catch (IOException e) {
			TDSMain.cu.log.error("Failed to read chart data from backup for chart " + chartNr + ", adr" + adr.getLogString());
			return null;
		}
	}

	/**
	 * Reads a 2-byte count followed by that many bytes, the layout written by the three-argument
	 * BackUpChartData.
	 */
	private byte[] getChartQueueData(int offset) throws IOException {
		synchronized (mFile) {
			mFile.seek(offset);

			short count = mFile.readShort();

			byte[] data = new byte[count];
			mFile.read(data);

			return data;
		}
	}

	/**
	 * The stored last index at OFFSET_ACCESS_ATTEMPTS + 4 is advanced and written back before the
	 * record, so consecutive results fill slots 1 to 1249 in a ring, overwriting the oldest after
	 * a wrap.
	 */
	private void BackUpAccessResult(AccessResult result) {
		byte[] bytes = result.getBackUpBytes();
		int index;
		synchronized (mFile) {
			try {
				mFile.seek(OFFSET_ACCESS_ATTEMPTS + 4);
				index = mFile.readShort();
				index = getNextAccessResultIndex(index);
				mFile.seek(OFFSET_ACCESS_ATTEMPTS + 4);
				mFile.writeShort(index);
				mFile.seek(OFFSET_ACCESS_ATTEMPTS + (index * ACCESS_ATTEMPT_BU_LENGTH));
				mFile.write(bytes);
			} catch (IOException e) {
				TDSMain.cu.log.error("IO exception while backing up AccessResult");
			}
		}
	}

	public ArrayList getAccessResults() {
		int index;
		ArrayList list = new ArrayList();
		synchronized (mFile) {
			try {
				mFile.seek(OFFSET_ACCESS_ATTEMPTS + 4);
				index = mFile.readShort();
				boolean buRamFull = false;
				// Steps to the slot after the last written one; if that slot reports isAfter(1L)
				// the ring is treated as wrapped and it is the oldest record.
				index = getNextAccessResultIndex(index);
				AccessResult ar = (AccessResult) getAccessResult(index);
				if (ar.isAfter(1L)) {
					buRamFull = true;
				}
				if (buRamFull) {
					list.add(ar); // add the access
					// Wrapped case: reads all 1249 slots in ring order starting from the oldest.
					for (int i = 1; i < MAX_ACCESS_RESULTS; i++) {
						index = getNextAccessResultIndex(index);
						list.add(getAccessResult(index));
					}
				} else {
					// Unwrapped case: index is last + 1 here, so for a last index of 3 this reads
					// slots 1, 2 and 3.
					for (int i = 1; i < index; i++) {
						list.add(getAccessResult(i));
					}
				}
			} catch (IOException e) {
				TDSMain.cu.log.critical("IO exceptions while reading access results from BU RAM");
			}
		}
		return list;
	}

	private Object getAccessResult(int index) {
		synchronized (mFile) {
			try {
				mFile.seek(OFFSET_ACCESS_ATTEMPTS + (index * ACCESS_ATTEMPT_BU_LENGTH));
				byte[] b = new byte[ACCESS_ATTEMPT_BU_LENGTH];
				mFile.read(b);
				return new AccessResult(b);
			} catch (IOException e) {
				return null;
			}
		}
	}

	/**
	 * For example 1249 becomes 1250 and wraps to 1, and 0 or any negative stored value also yields
	 * 1, so slot 0, which overlaps the region header, is never used.
	 */
	private int getNextAccessResultIndex(int index) {
		index++;
		if (index >= MAX_ACCESS_RESULTS + 1 || index < 1)
			index = 1;
		return index;
	}

	private void BackUpTTDevice(TTDevice dev) {
		int offset = 0;
		int fnc = dev.getAddress().function;
		int adr = dev.getAddress().number;
		byte[] bytes = dev.getBackupBytes();

		// The address function selects the region; unsupported functions return without writing
		// anything.
		switch (fnc) {
			case -39 ->
					offset = OFFSET_RGB;
			case -36 ->
					offset = OFFSET_TC;
			case -1 -> {
				offset = OFFSET_LOGS;
				// Logger entries start at slot 1 or later, keeping the 4-byte line counter that is
				// stored at OFFSET_LOGS itself.
				adr = ((TTLogger) dev).getBackUpAdr() + 1;
			}
			case 1 ->
					offset = OFFSET_RELAYS;
			case 2 ->
					offset = OFFSET_DIMMERS;
			case 3 ->
					offset = OFFSET_PROCESS;
			case 6, 103 ->
					offset = OFFSET_MOTORS;
			case 14 ->
					offset = OFFSET_REGIME;
			case 15 ->
					offset = OFFSET_FLAGS;
			case 20 ->
					offset = OFFSET_SENSORS;
			case 25 ->
					offset = OFFSET_CLC;
			case 31 ->
					offset = OFFSET_AUDIO;
			case 53 -> {
				if (adr == 2) {
					offset = OFFSET_SERVICE;
				} else if (adr == 3) {
					offset = OFFSET_ACCESS_ATTEMPTS + 6;
				}
				// Both 53 entries use a single fixed position; any other number leaves offset at 0
				// and nothing is written.
				adr = 0;
			}
			case 54 ->
					offset = OFFSET_ALARMS;
			default -> {
				return; // unsupported function
			}
		}
		if (offset != 0) {
			try {
				// For example function 2 with number 5 and a 1-byte backup gives 3000 + 5 = 3005.
				int pos = offset + (adr * bytes.length);
				if (pos >= SIZE) {
					System.out.println("Backup RAM to small: " + pos + " os=" + offset + "  adr=" + adr);
				} else if (pos >= OFFSET_CHARTS && pos < OFFSET_ACCESS_ATTEMPTS) {
					System.out.println("Backup RAM Writing DEV in CHART data: " + pos + " os=" + offset + "  adr=" + adr);
				} else {
					synchronized (mFile) {
						mFile.seek(pos);
						mFile.write(bytes);
						if (fnc == -1) {
							// The new logger slot number is stored as the counter that getLogCnt
							// returns.
							mFile.seek(OFFSET_LOGS);
							mFile.writeInt(adr);
							TDSMain.cu.log.StartSave(false);
						}
					}
				}
			} catch (IOException e) {
				System.out.println("Unable to acces IO back-up RAM");
			}
		}

	}

	public byte[] get(TTAddress adr) {
		// Returns null for addresses from another centrale, which are never written.
		if (adr.centrale != TDSMain.cu.getCpu() &&
				adr.centrale != 0)
			return null;
		byte[] result;
		// count is both the returned length and the per-number stride; functions that do not set
		// it use 1 byte per address.
		int offset = 0, count = 1;
		int number = adr.number;
		switch (adr.function) {
			case -39 -> {
				offset = OFFSET_RGB;
				count = RGB_BACKUP_RAM_BYTE_COUNT;
			}
			case -36 -> {
				offset = OFFSET_TC;
				count = TC_BACKUP_RAM_BYTE_COUNT;
			}
			case -1 -> {
				offset = OFFSET_LOGS;
				count = 256;
			}
			case 1 -> {
				offset = OFFSET_RELAYS;
			}
			case 2 -> {
				offset = OFFSET_DIMMERS;
			}
			case 3 -> {
				offset = OFFSET_PROCESS;
				count = 2;
			}
			case 6, 103 -> {
				offset = OFFSET_MOTORS;
				count = 2;
			}
			case 14 -> {
				offset = OFFSET_REGIME;
				count = 2;
			}
			case 15 -> {
				offset = OFFSET_FLAGS;
			}
			case 20 -> {
				offset = OFFSET_SENSORS;
				count = 10;
			}
			case 25 -> {
				offset = OFFSET_CLC;
				count = CLC_BACKUP_RAM_BYTE_COUNT;
			}
			case 31 -> {
				offset = OFFSET_AUDIO;
				count = 10;
			}
			case 53 -> {
				if (number == 2) {
					offset = OFFSET_SERVICE;
					count = 9;
				} else if (number == 3) { //access result history
					offset = OFFSET_ACCESS_ATTEMPTS;
					count = ACCESS_ATTEMPT_BU_LENGTH;
				} else
					return null;
				number = 0;
			}
			case 54 -> {
				offset = OFFSET_ALARMS;
			}
			default -> {
				return null;
			}
		}
		result = new byte[count];
		synchronized (mFile) {
			try {
				// For example function 20 with number 3 reads 10 bytes from 9000 + 30 = 9030; a
				// short read returns null.
				mFile.seek(offset + (count * number));
				if (mFile.read(result) == result.length)
					return result;
				else
					System.out.println("Problem reading Backup RAM at adr " + offset + (count * number) + " error = " + result.length);
			} catch (Exception e) {
				System.out.println("Problem reading Backup RAM " + e.getMessage() + " offset = " + offset + "adr =" + number);
			}
			return null;
		}
	}

	/**
	 * Returns the counter BackUpTTDevice stores for loggers, or 0 when it cannot be read.
	 */
	public int getLogCnt() {
		synchronized (mFile) {
			try {
				mFile.seek(OFFSET_LOGS);
				return mFile.readInt();
			} catch (Exception e) {
				System.out.println("Can't read log linecount");
				return 0;
			}
		}
	}

	public void clearLogCnt() {
		synchronized (mFile) {
			try {
				mFile.seek(OFFSET_LOGS);
				mFile.writeInt(0);
			} catch (Exception e) {
				System.out.println("Can't reset log lines");
			}
		}
	}

	/**
	 * Writes the signature at byte 1 and zeroes 20000 bytes from 1000, covering the relay through
	 * RGB regions. It also resets the log counter, clears chart slots 0 to 100 and access slots 0
	 * to 1249. The access-attempt header is not written here.
	 */
	private void createFile() {
		if (mFile != null) {
			try {
				mFile.seek(1L);
				String s = "JALROVAN;1;";
				mFile.writeBytes(s);
				mFile.seek(OFFSET_RELAYS);
				for (int i = 0; i < 20000; i++)
					mFile.write(0);

				mFile.seek(OFFSET_LOGS);
				mFile.writeInt(0);
				mFile.seek(OFFSET_CHARTS);
				mFile.write(0);
				for (int i = 0; i <= 100; i++) {
					ClearChartBackUp(OFFSET_CHARTS + (i * CHART_BU_LENGTH));
				}
				for (int i = 0; i <= MAX_ACCESS_RESULTS; i++) {
					ClearAccessAttemptBackup(OFFSET_ACCESS_ATTEMPTS + (i * ACCESS_ATTEMPT_BU_LENGTH));
				}
			} catch (IOException e) {
				System.out.println("Unable to acces back-up RAM!");
			}
		}
	}

	/**
	 * The signature "JALROVAN;1;" starts at byte 1. Version 1 keeps existing data and only checks
	 * the access-attempt header. Any other content reformats.
	 */
	private void checkFile() {
		if (mFile != null) {
			try {
				mFile.seek(1L);
				String check = "";
				// Reads 19 characters after byte 0; a fresh zero-filled file yields 19 NUL
				// characters, one token that is not "JALROVAN", so the memory is formatted.
				for (int i = 0; i < 19; i++)
					check += (char) mFile.readByte();
				mFile.seek(1L);
				check = "";
				for (int i = 0; i < 19; i++)
					check += (char) mFile.readByte();
				StringTokenizer toktok = new StringTokenizer(check, ";");
				if (toktok.nextToken().equals("JALROVAN"))
				{
					// A second token that is not a number throws NumberFormatException, which this
					// IOException handler does not catch; it reaches the constructor's catch.
					if (Integer.parseInt(toktok.nextToken()) == 1)
					{
						checkAccessResultFile();
					} else {
						createFile();
					}
				} else {
					createFile();
				}
			} catch (IOException e) {
				System.out.println("Unable to read back-up RAM");
			}
		}
	}

	private void checkAccessResultFile() {
		synchronized (mFile) {
			try {
				mFile.seek(OFFSET_ACCESS_ATTEMPTS);
				byte one = mFile.readByte();
				byte two = mFile.readByte();
				byte three = mFile.readByte();
				byte version = mFile.readByte();
				// header 0xAA 0xFF 0xAA followed by version 1
				if (one != -86 ||
						two != -1 ||
						three != -86 ||
						version != 1) {
					// Resets the header and writes the last index as 0. The 8 + 6 bytes that
					// follow end at 350020, the start of slot 1, and the 24980 = 1249 * 20 zero
					// bytes then clear slots 1 to 1249.
					mFile.seek(OFFSET_ACCESS_ATTEMPTS);
					mFile.writeByte(170);
					mFile.writeByte(255);
					mFile.writeByte(170);
					mFile.writeByte(1);
					mFile.writeShort(0); // the last index of the saved access
					mFile.writeLong(0L); // the first bytes of the AR are "0"
					mFile.write(new byte[6]);
					mFile.write(new byte[24980]);
				}
			} catch (IOException e) {
			}
		}
	}

	public static String GetSizeString() {
		// Reports only the primary queue, read without taking its lock.
		return "Size = " + queue.size() + ", Capacity = " + queue.capacity();
	}

	static {
		queue = new Vector();
		mSecondaryQueue = new Vector();
	}

	public void ClearBURAM() {
		// Only allowed in DEBUG mode; createFile rewrites the signature and clears every data
		// region.
		if (!TDSMain.cu.DEBUG || mFile == null)
			return;
		TDSMain.cu.log.critical("CLEARING BU RAM CLEARING BU RAM CLEARING BU RAM CLEARING BU RAM");
		TDSMain.cu.log.critical("CLEARING BU RAM CLEARING BU RAM CLEARING BU RAM CLEARING BU RAM");
		TDSMain.cu.log.critical("CLEARING BU RAM CLEARING BU RAM CLEARING BU RAM CLEARING BU RAM");
		TDSMain.cu.log.critical("CLEARING BU RAM CLEARING BU RAM CLEARING BU RAM CLEARING BU RAM");
		TDSMain.cu.log.critical("CLEARING BU RAM CLEARING BU RAM CLEARING BU RAM CLEARING BU RAM");
		TDSMain.cu.log.critical("CLEARING BU RAM CLEARING BU RAM CLEARING BU RAM CLEARING BU RAM");
		synchronized (mFile) {
			createFile();
		}
	}

	/**
	 * Job type the run loop executes on the backup thread instead of backing up data.
	 */
	private interface BackUpRamToFileWriter {
		void writeToFile();
	}

	/**
	 * Copies the whole memory in 1024-byte blocks, 512 of them for SIZE, while holding mFile so no
	 * backup write can change it mid-copy.
	 */
	private class BURamFileWriter implements BackUpRamToFileWriter {
		@Override
		public void writeToFile() {
			final int BUFFER_SIZE = 1024;
			byte[] arr = new byte[BUFFER_SIZE];
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream("/temp/buram.bin");
				synchronized (mFile) {
					mFile.seek(0);
					while (mFile.getFilePointer() < SIZE) {
						if (mFile.read(arr) != -1)
							fos.write(arr);
						else
							break;
					}
				}
			} catch (Exception e) {
				try {
					TDSMain.cu.log.error("Error creating file from back up ram, pointer = " + mFile.getFilePointer());
				} catch (IOException e1) {
					TDSMain.cu.log.error("Error creating file from back up ram", e);
				}
			} finally {
				if (fos != null) {
					try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
						TDSMain.cu.log.error("IO Exception creating file from back up ram");
					}
				}
			}
		}
	}

	/**
	 * Queued rather than run directly, so the copy happens on the backup thread after earlier
	 * primary items.
	 */
	public void WriteBackupToFile() {
		BackUpRamToFileWriter br = new BURamFileWriter();
		push(br);
	}

	public void SaveLogNow() {
		BackUpRamToFileWriter lfw = new LogFileWriter();
		push(lfw);
	}

	private class LogFileWriter implements BackUpRamToFileWriter {
		@Override
		public void writeToFile() {
			TDSMain.cu.log.LogNewFile();
		}
	}

	@Override
	protected String getName() {
		return "Backup thread";
	}
}
