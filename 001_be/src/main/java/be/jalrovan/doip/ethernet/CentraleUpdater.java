/*
 * Sends this central unit's device state to one peer central unit, as reports or as updates
 * depending on the flag given at construction. run() walks the local device list and then the CPU
 * clock lines, calling report or update on the peer for each address it selects. For devices that
 * this CPU has locked, the lock is forwarded before their state. Any exception ends the walk, and
 * it is logged.
 */
package be.jalrovan.doip.ethernet;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.ClockLine;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.interfaces.Centrale;

import java.util.Enumeration;

public class CentraleUpdater implements Runnable
{
	private Centrale centralUnit;
	private boolean report;
	
	CentraleUpdater(Centrale centralUnit, boolean report)
	{
		this.centralUnit = centralUnit;
		this.report = report;
	}

	
	public void run()
	{
		updateCentrale();
	}

	
	void updateCentrale()
	{	
		try 
		{
			TDSMain.cu.log.info("Sending state to peer central unit " + centralUnit.centralUnitNumber);
			Enumeration e = TDSMain.cu.getDevices();
			while(e.hasMoreElements())
			{
				TTDevice dev = (TTDevice)e.nextElement();
				// Devices locked by this CPU send their lock and then their state, except TPKEY
				// and TPBEEP functions. The continue skips the later checks so no device is sent
				// twice.
				if(dev.mLock == TDSMain.cu.getCpu())
				{
					centralUnit.lock(dev.getAddress(), dev.mLock);
					if(dev.getAddress().function != TTDevs.TPKEY && dev.getAddress().function != TTDevs.TPBEEP	)
					{
						if(report)
							centralUnit.report(dev.getAddress());
						else
							centralUnit.update(dev.getAddress());
					}
					continue;
				}
				
				// REGIME devices are sent whichever central unit owns their address.
				if(dev.getAddress().function == TTDevs.REGIME)
				{
					if(report)
						centralUnit.report(dev.getAddress());
					else
						centralUnit.update(dev.getAddress());
					continue;
				}
				
				
				// The remaining devices are sent only when their address belongs to this CPU,
				// again leaving out TPKEY and TPBEEP.
				if(dev.getAddress().centrale == TDSMain.cu.getCpu() && dev.getAddress().function != TTDevs.TPKEY && dev.getAddress().function != TTDevs.TPBEEP)
				{
					if(report)
						centralUnit.report(dev.getAddress());
					else
						centralUnit.update(dev.getAddress());
				}
					
			}
			
			for(Object o:TDSMain.cu.mClock.getCPUClocks())
			{
				ClockLine cl = (ClockLine) o;
				if(report)
					centralUnit.report(cl.adr);
				else
					centralUnit.update(cl.adr);
			}
		
			
			TDSMain.cu.log.info("State sent to peer central unit " + centralUnit.centralUnitNumber);
		}
		catch(Exception e)
		{
			TDSMain.cu.log.error("Exception occurred in central unit updater", e);
		}
	}
}
