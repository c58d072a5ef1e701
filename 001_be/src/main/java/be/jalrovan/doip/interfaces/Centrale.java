/*
 * Holds one central unit's identity and its outgoing work queues. Each enqueue method adds to its
 * list under that list's own lock, then calls the central manager's matching push method with the
 * unit number, so the manager learns there is work. getReportData later drains the report or
 * update queue into a byte buffer. It groups addresses by function and by runs of consecutive
 * numbers, and puts back whatever does not fit.
 */
package be.jalrovan.doip.interfaces;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.charts.DoIPChartReport;
import be.jalrovan.doip.charts.DoIPChartRequest;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.queue.TDSEthernetMessage;
import be.jalrovan.doip.queue.TDSLockMessage;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

public class Centrale
{
	public final byte centralUnitNumber;
	
	private String macAddress;
	
	public final String serialNumber;
	public final String tdsType;
	public final String ipAddress;
	private int port;
	
	public boolean alive;
	
	public final LinkedList<byte[]> dos;
	public final LinkedList<TDSLockMessage> controls;
	public final LinkedList<TDSLockMessage> locks;
	public final LinkedList<DoIPChartRequest> chartRequests;
	public final LinkedList<DoIPChartReport> chartReports;
	public final LinkedList<byte[]> clockLines;
	public final LinkedList<TTAddress> reports;
	public final LinkedList<TTAddress> updates;
	
	public Centrale(byte centralUnitNumber, String macAddress, String serialNumber, String tdsType, String ipAddress, int port)
	{
		this.centralUnitNumber = centralUnitNumber;
		this.macAddress = macAddress;
		this.serialNumber = serialNumber;
		this.tdsType = tdsType;
		this.ipAddress = ipAddress;
		this.port = port;
		
		dos = new LinkedList<byte[]>();
		controls = new LinkedList<TDSLockMessage>();
		locks = new LinkedList<TDSLockMessage>();
		chartRequests = new LinkedList<DoIPChartRequest>();
		chartReports = new LinkedList<DoIPChartReport>();
		clockLines = new LinkedList<byte[]>();
		reports = new LinkedList<TTAddress>();
		updates = new LinkedList<TTAddress>();
	}
	
	public void lock(TTAddress adr, byte locktar)
	{
		synchronized (locks)
		{
			locks.add(new TDSLockMessage(adr, locktar));
		}
		TDSMain.cu.mCentraleMan.pushLock(centralUnitNumber);
	}
	
	public void motorControl(TTAddress adr, byte direction)
	{
		synchronized (controls)
		{
			controls.add(new TDSLockMessage(adr, direction));
		}
		TDSMain.cu.mCentraleMan.pushControl(centralUnitNumber);
	}
	
	public void Do(TTAddress adr, int cmd, byte act, byte lvl, byte opt, byte[] data)
	{
		synchronized (dos)
		{
			dos.add(new TDSEthernetMessage(adr, cmd, act, lvl, opt, data).getMessageData());
		}
		TDSMain.cu.mCentraleMan.pushDo(centralUnitNumber);
	}
	
	public void report(TTAddress adr)
	{
		synchronized (reports)
		{
			// Duplicates are dropped, as in update and getChart, using the element's equals.
			if(!reports.contains(adr))
				reports.add(adr);
		}
		TDSMain.cu.mCentraleMan.pushReport(centralUnitNumber);
	}
	
	public void getChart(TTAddress devAdres, TTAddress screenAdres, short height, byte period)
	{
		synchronized (chartRequests)
		{
			DoIPChartRequest req = new DoIPChartRequest(devAdres, screenAdres, height, period);
			if(!chartRequests.contains(req))
				chartRequests.add(req);
		}
		TDSMain.cu.mCentraleMan.pushChartRequest(centralUnitNumber);
	}
	
	public void sendChart(TTAddress screenAdr, byte[] data)
	{
		synchronized (chartReports)
		{
			DoIPChartReport rep = new DoIPChartReport(screenAdr, data);
			chartReports.add(rep);
		}
		TDSMain.cu.mCentraleMan.pushChartReport(centralUnitNumber);
	}	
	
	public void sendClockLine(byte[] data)
	{
		synchronized (clockLines)
		{
			clockLines.add(data);
		}
		TDSMain.cu.mCentraleMan.pushClockLineReport(centralUnitNumber);
	}
	
	public void sendAlive(boolean isRequest)
	{
		if(isRequest)
		{
			synchronized (this)
			{
				alive = false;
			}			
			TDSMain.cu.mCentraleMan.pushAlive(centralUnitNumber);
		}
		else
			TDSMain.cu.mCentraleMan.pushAlive(centralUnitNumber*-1);
	}
		
	public void update(TTAddress adr)
	{
		synchronized (updates)
		{
			if(! updates.contains(adr))
				updates.add(adr);
		}
		TDSMain.cu.mCentraleMan.pushUpdate(centralUnitNumber);
	}
	

	
	/**
	 * Writes from offset 6. For each function it writes a function byte, then for each run a count
	 * byte and the run's first number as two bytes, high first, followed by each device's report
	 * bytes; a 0 byte closes the function. Returns the end offset, or its negative when the buffer
	 * filled and the rest was requeued.
	 */
	public int getReportData(byte[] buff, boolean rep)
	{
		LinkedList<TTAddress> addresses;
		if(rep)
		{
			synchronized (reports)
			{
				// The queue is copied and cleared under its lock so producers can keep adding
				// while the buffer is built.
				addresses = new LinkedList<TTAddress>(reports);
				reports.clear();
			}
		}
		else
		{
			synchronized (updates)
			{
				addresses = new LinkedList<TTAddress>(updates);
				updates.clear();
			}			
		}
		int start = 6;
		while(!addresses.isEmpty())
		{
			byte function = addresses.getFirst().function;
			LinkedList<TTAddress> loads = new LinkedList<TTAddress>();
			loads.add(addresses.removeFirst());
			Iterator<TTAddress> addressIterator = addresses.iterator();
			while(addressIterator.hasNext())
			{
				TTAddress address = addressIterator.next();
				if(address.function == function)
				{
					loads.add(address);
					addressIterator.remove();
				}
			}
			buff[start] = function;
			start++;
			// Sorting puts consecutive numbers next to each other; numbers 3, 4, 5 and 9 give a
			// run of 3 starting at 3 and a run of 1 at 9.
			Collections.sort(loads);
			while(!loads.isEmpty())
			{
				int startLoad = loads.getFirst().number;
				int lastLoad = startLoad;
				int amount = 1;
				
				Iterator<TTAddress> loadsIterator = loads.iterator();
				loadsIterator.next();
				// A run stops at 250 entries so its count fits in one byte.
				while(loadsIterator.hasNext() && amount < 250)
				{
					int load = loadsIterator.next().number;
					if(load-1 == lastLoad)
					{
						lastLoad = load;
						amount++;						
					}
					else
						break;					
				}
				int amountPosition = start;
				
				buff[start] = (byte)amount;
				buff[start + 1] = (byte)((startLoad & 0xFF00) >> 8);
				buff[start + 2] = (byte)((startLoad & 0x00FF));
				start +=3;
				
				for(int i = 0; i < amount; i++)
				{
					// The head of loads is the current device; it is removed at the end of each
					// pass.
					TTDevice device = TDSMain.cu.getDevice(loads.getFirst());
					if(device != null)
					{
						byte[] reportData = device.getEthernetReport();
						// Past 2000 bytes, the count is patched to the devices already written,
						// the rest is requeued and a negative length is returned. When no device
						// of this run was written, its 3 header bytes are dropped from the length,
						// so with start at 1998 and i at 0 the result is -1995.
						if(start + reportData.length> 2000)
						{
							buff[amountPosition] = (byte)i;
							addresses.addAll(loads);
							requeue(addresses, rep);
							return (start-(i == 0? 3:0))*-1;
						}

						System.arraycopy(reportData, 0, buff, start, reportData.length);
						start+= reportData.length;
					}
					else
					{
						TDSMain.cu.log.error("Error in Central unit communication, unable to create report data for " + loads.getFirst().getLogString() + ", device is null");
					}
					loads.removeFirst();
				}	
			}
			buff[start] = 0;
			start++;
			
			// After a whole function group, passing 1900 bytes stops the loop and requeues the
			// remaining functions.
			if (start >  1900)
			{
				requeue(addresses, rep);
				return start*-1;
			}
		}
		
		return start;
	}
	
	/**
	 * Pending addresses go to the front, after removing any copy queued meanwhile, so they are
	 * sent first next time.
	 */
	private void requeue(LinkedList<TTAddress> pending, boolean rep)
	{
		LinkedList<TTAddress> queue = rep ? reports : updates;
		synchronized (queue)
		{
			queue.removeAll(pending);
			queue.addAll(0, pending);
		}
	}
}
