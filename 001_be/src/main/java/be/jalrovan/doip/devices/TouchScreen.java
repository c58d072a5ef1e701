/*
 * Models a touch screen on the bus and answers its requests. Function-set frames go to Do. Clock,
 * chart and clock-set requests each start a new handler thread. Report requests are read as
 * three-byte device references, and each device's state is sent back on the bus of the first
 * parent interface. Recently reported devices are kept in DevicesToUpdate.
 */
package be.jalrovan.doip.devices;

import Main.TDSMain;
import Main.UByte;

import be.jalrovan.doip.charts.ChartRequestHandler;
import be.jalrovan.doip.clocks.ClockRequestHandler;
import be.jalrovan.doip.clocks.ClockSetHandler;
import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.doip.queue.TDSUserOutputMessage;

import java.util.Vector;

public class TouchScreen extends LCD{

	public byte mFavoritesCount;
	protected TouchScreen()
	{}
	public TouchScreen(byte cen, String dname, short dnbr){
		super();
		DevicesToUpdate = new Vector(9,1);
		this.name = dname;
		// The address uses function 30, the same value FunctionSet checks in msgdata[0].
		this.adr = new TTAddress(cen, (byte)30, dnbr);
		mNewProtocol=true;
	}
	public boolean FunctionSet(byte[] msgdata){
		boolean result = false;
		// Needs at least six bytes: function 30, zeros at indexes 1 and 2, and 110 or 111 at index
		// 4.
		if (msgdata[0] == (byte)30 && msgdata[1]==(byte)0 &&
			msgdata[2]==(byte)0 && (msgdata[4]==(byte)111 || msgdata[4]==(byte)110)){
			Do(msgdata[3],msgdata[4], msgdata[5]);
			result=true;
		}

		return result;
	}
	protected void setActiveDevice(TTDevice dev){
		super.setActiveDevice(dev);
		// Once no device is active, the screen returns to page 0.
		if (mActDev==null)
			SetPage((byte)0,false);
	}
	public void SetPage(byte pg, boolean sleep){
		// The sleep flag is ignored, and the page is sent under function 26.
		SendMsg((byte)26, pg);
	}
	public void ClockRequest(byte[] msgdata){
		ClockRequestHandler crh = new ClockRequestHandler(this, msgdata);
		crh.start();
	}
	public void ChartRequest(byte[] msgdata){
		ChartRequestHandler crh = new ChartRequestHandler(this, msgdata);
		crh.start();
	}
	public void ReportRequest(byte[] msgdata){
		short startbyte = 0;
		// A leading zero starts a fresh report, so the list is cleared and parsing skips that
		// byte.
		if (msgdata[0]==0){
			DevicesToUpdate.clear();
			startbyte = 1;
		}
		for (int i = startbyte; i<msgdata.length; i+=3){
			byte fnc = msgdata[i];
			// Example: bytes 0x3A, 0x05 give cen 3 and nr 0xA05, which is 2565.
			byte cen = (byte)((msgdata[i+1] & 0xf0) >> 4);
			short nr = (short)(UByte.ByteToShort((byte)(msgdata[i+1] & 0x0f)) << 8 | UByte.ByteToShort(msgdata[i+2]));
			if (fnc==(byte)0xDB)
				sendUserHash(nr);
			else
				sendDeviceState(fnc,cen,nr);
		}
	}
	private void sendDeviceState(byte fnc, byte cen, short nr){
		byte setting=fnc;
		TTDevice dev = null;	
		// The clock sends nr's low byte as its setting, and function 64 is looked up as function
		// 20.
		if (fnc == (byte)14)
		{
			dev = TDSMain.cu.mClock;
			setting=(byte)nr;
		}
		else if (fnc == (byte)64){
			dev = TDSMain.cu.GetDevice(new TTAddress(cen,(byte)20,nr));
		}
		else
			dev = TDSMain.cu.GetDevice(new TTAddress(cen,fnc,nr));
		if (dev != null)
		{
			// keep at most the 8 most recently requested devices
			if (DevicesToUpdate.contains(dev)==false)
				DevicesToUpdate.add(dev);
			if (DevicesToUpdate.size() > 8)
				DevicesToUpdate.remove(0);
			if (parents.size()>0){
				Interface intf = (Interface)parents.get(0);
				if (intf!=null){	
					int busnr = intf.GetAddress().bus;
					// Sent as type 0xF2 on the bus whose index is the interface's bus number.
					TDSMain.cu.busses[busnr].send(new TDSOutputMessage(intf, (byte)0xF2,dev,setting));
				}
				else
					TDSMain.cu.log.Log(2, "No interface for update found: " + name);
			}
			else
				TDSMain.cu.log.Log(2, "No interface for update available: " + name);
		}
		else{
			TDSMain.cu.log.Log(1, "Touch screen report, Unexpected device: cen = " + cen + ", fnc = " + fnc + ", ld = " + nr);
		}
	}
	private void sendUserHash(short nr){
		if (parents.size()>0){
			Interface intf = (Interface)parents.get(0);
			if (intf!=null){	
				int busnr = intf.GetAddress().bus;
				TDSMain.cu.busses[busnr].send(new TDSUserOutputMessage(intf, (byte)0xF2, nr));
			}
			else
				TDSMain.cu.log.Log(2, "No interface for update found: " + name);
		}
		else
			TDSMain.cu.log.Log(2, "No interface for update available: " + name);
	}
	
	public void SetError(byte err){
	
	}
	public void Initialize()
	{
		UpdateParents((short)0);
	}
	public void ClockSet(byte[] data){
		ClockSetHandler crh = new ClockSetHandler(data);
		crh.start();
	}
	/**
	 * Stays null when the protected no-argument constructor is used.
	 */
	public Vector DevicesToUpdate;
}
