/*
 * Handles set and report messages from a touch screen in two formats. Set messages of five or more
 * bytes and report messages of three or more set mNewProtocol; shorter ones go through
 * OldFunctionSet and OldReportRequest. A set message is mapped to a device address and turned into
 * a Do or Off call. A report request looks up the devices to follow, keeps the last eight in
 * DevicesToUpdate and asks for their state on the bus of the first parent interface. UpdateLCD
 * repaints in whichever format was seen last.
 */
package be.jalrovan.doip.devices;

import Main.Globals;
import Main.TDSMain;
import Main.UByte;

import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.queue.TDSOutputMessage;

import java.util.Vector;

public class ServusScreen extends TouchScreen
{
	public ServusScreen(byte cen, String dname,short dnbr)
	{
		// Capacity 9 holds the one extra device that is added before the oldest is dropped to keep
		// eight.
		DevicesToUpdate = new Vector<TTDevice>(9,1);
		name=dname;
		adr=new TTAddress(cen,(byte)30,dnbr);
	}

	protected void UpdateLCD(boolean beep)
	{
		// The new format always sends the code 25 header, 0 with a beep and 0xF0 without, then
		// each line of an active message.
		if (mNewProtocol)
		{
			if (beep)
				SendMsg((byte)25, (byte)0);
			else
				SendMsg((byte)25, (byte)0xF0);

			if (mActDev != null && (mActDev instanceof Message))
			{
				for(byte i=1;i<=((Message)mActDev).LineCount();i++)
				{
					SendMsg((byte)25, i);
				}
			}
		}
		else
		{		
			// The old format repaints only messages: a beep sends the message's beep count with
			// code 10, then code 15 goes out with 1 and 2, and with 15 when the active device is
			// the menu in state 7.
			if (mActDev == null)
				return;
			
			if (mActDev instanceof Message)
			{
				if (beep)
					SendMsg((byte)10, ((Message)mActDev).mBeeps);
			}
			if (!(mActDev instanceof Message))
				return;
			SendMsg((byte)15,(byte)1);
			SendMsg((byte)15,(byte)2);
			if (mActDev == mMenuStruct && ((LCDMENU)mMenuStruct).mMenuState == 7)
				SendMsg((byte)15,(byte)15);
		}
	}

	public boolean FunctionSet(byte[] msgdata)
	{
		// Short messages use the old format and always count as handled; longer ones count as
		// handled only when byte 0 is 54.
		if (msgdata.length < 5)
		{
			OldFunctionSet(msgdata);
			return true;
		}
		
		mNewProtocol = true;
		
		if (msgdata[0] == 54)
		{
			// Byte 4 picks the action: 0x03 moves to the next active device and repaints, 0x0A
			// scrolls the active message.
			if (msgdata[4] == 0x03)
			{
				setActiveDevice(getNextActDev(mActDev));
				UpdateAll(false,false);
			}		
			else if (msgdata[4] == 0x0A)
			{
				ProcesMessageUpDown(mActDev,true);
			}		
			return true;
		}
		else
			return false;
	}

	public void ReportRequest(byte[] msgdata)
	{
		if (msgdata.length < 3)
		{
			OldReportRequest(msgdata);
			return;
		}
		
		mNewProtocol = true;
		
		if (msgdata[0] == 0)
			DevicesToUpdate.clear();		
		else
		{
			TTDevice dev;
			Interface intf;
			byte fnc;
			byte cen;
			short nr;
			int busnr;
			byte setting;
			
			// Entries are three bytes each: a function code, then the centrale in the high nibble
			// and a twelve-bit number across the low nibble and the third byte; bytes 0x23 0x45
			// give cen 2 and nr 0x345, which is 837.
			for(int i=0;i<msgdata.length;i+=3)
			{		
				fnc=msgdata[i];
				cen=(byte)((msgdata[i+1]&0xF0)>>4);
				nr=(short)((UByte.ByteToShort((byte)(msgdata[i+1] & 0xF))<<8)  | UByte.ByteToShort(msgdata[i+2]));
				dev = null;
				setting = fnc;
				// The clock entry reports its number as the setting, and function 64 is looked up
				// at function 20.
				if (fnc == 14)
				{
					dev = TDSMain.cu.mClock;
					setting = (byte)nr;
				}
				else if (fnc == 64)
					dev = TDSMain.cu.GetDevice(new TTAddress(cen,(byte)20,nr));
				else
					dev = TDSMain.cu.GetDevice(new TTAddress(cen,fnc,nr));
				if (dev!=null)
				{
					// A device already in the list is not added again; past eight entries the
					// oldest, at index 0, is dropped.
					if (!(DevicesToUpdate.contains(dev)))
						DevicesToUpdate.add(dev);
					if (DevicesToUpdate.size() > 8)
						DevicesToUpdate.remove(0);
					if (parents.size() > 0)
					{			
						intf = (Interface)parents.get(0);
						if (intf != null)
						{
							busnr=intf.GetAddress().bus;	
							TDSMain.cu.busses[busnr].send(new TDSOutputMessage(intf,(byte)-14,dev,setting));
						}
						else
							TDSMain.cu.log.Log(2,"No interface for update found: "+name);
					}
					else
						TDSMain.cu.log.Log(2,"No interface for update available: "+name);
				}	
				else
					TDSMain.cu.log.Log(1,"Servus Report, Unexpected device: cen = "+cen+", fnc = "+fnc+", ld = "+nr);					
			}
		}
	}		

	private void OldFunctionSet(byte[] msgdata)
	{
		mNewProtocol = false;
		byte cen=TDSMain.cu.cpu;
		// Byte 1 is read unsigned, so -56 becomes 200.
		short ld=(msgdata[1]);
		if (ld < 0)
			ld = (short)(ld+256);				

		TTDevice dev;
		// Maps the code to the address function: 2, 18 and 19 go to 2; 6 and 55 to 103; the 21 to
		// 93 group to 20; 32 to 49 and 71 to 87 to 31; 14 to the clock; other codes keep their
		// own.
		switch (msgdata[0])
		{
		case 1:
			dev=TDSMain.cu.GetDevice(new TTAddress(cen,msgdata[0],ld));
			break;
		case 2:
		case 18:
		case 19:
			dev=TDSMain.cu.GetDevice(new TTAddress(cen,(byte)2,ld));
			break;
		case 6:
		case 55:
			dev=TDSMain.cu.GetDevice(new TTAddress(cen,(byte)103,ld));
			break;
		case 14:
			dev=TDSMain.cu.mClock;
			break;
		case 21:
		case 22:
		case 24:
		case 25:
		case 26:
		case 27:
		case 29:
		case 88:
		case 93:
			dev=TDSMain.cu.GetDevice(new TTAddress(cen,(byte)20,ld));
			break;
		case 30:
		case 31:
			// Codes 30 and 31 take the device number from the fourth byte instead of the second;
			// a message without it names no device.
			if (msgdata.length < 4)
				return;
			dev=TDSMain.cu.GetDevice(new TTAddress(cen,(byte)20,(short)(msgdata[3] & 0xFF)));
			break;
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 71:
		case 72:
		case 73:
		case 74:
		case 75:
		case 76:
		case 77:
		case 78:
		case 79:
		case 80:
		case 81:
		case 82:
		case 83:
		case 84:
		case 85:
		case 86:
		case 87:
			dev=TDSMain.cu.GetDevice(new TTAddress(cen,(byte)31,ld));
			break;
		case 54:
			// request for the next message
			if (msgdata[1] == -1)
			{
				TTDevice NxtMsg = getNextActDev(mActDev);
				if (NxtMsg == null)
					return;
				if (NxtMsg.adr.fnc != 54)
					return;
				SendMsg((byte)0 ,(byte)1,NxtMsg.GetMsgData((byte)0, (byte)1));
				setActiveDevice(NxtMsg);
				UpdateAll(false,false);
				return;
			}
			dev=TDSMain.cu.GetDevice(new TTAddress((byte)0,(byte)54,ld));
			break;
		default:			
			dev=TDSMain.cu.GetDevice(new TTAddress(cen,msgdata[0],ld));
			break;
		}
		
		// Four-byte messages carry byte 2 and byte 3 into the call and three-byte ones only byte
		// 2; a two-byte message looks up the device but runs no action.
		if (dev==null)
			TDSMain.cu.log.Log(1,"Servus set: device does not exist: "+msgdata[0]+" - "+ld);
		else if (msgdata.length == 4)
		{
			switch (msgdata[0])
			{
			case 6:
				dev.Do(1,(byte)6,(byte)100);
				break;
			case 14:
				dev.Do(1,msgdata[1],(byte)0);
				break;	
			case 18:
			case 19:
				if (msgdata[2] == -1)
					dev.Do(2,msgdata[0],msgdata[2],msgdata[3]);
				else
					dev.Do(3,msgdata[0],msgdata[2],msgdata[3]);
				break;
			case 21:
			case 22:
			case 24:
			case 25:
			case 26:
			case 27:
			case 29:
			case 88:
			case 93:
				dev.Do(255,msgdata[0],msgdata[2],msgdata[3]);
				break;
			case 30:
				// Byte 1 picks the target: 5 gives 30, 6 gives 31 and 4 gives 104; any other value
				// does nothing.
				if (msgdata[1] == 5)
					dev.Do(1,(byte)30,msgdata[2]);
				else if (msgdata[1] == 6)
					dev.Do(1,(byte)31,msgdata[2]);
				else if (msgdata[1] == 4)
					dev.Do(1,(byte)104,msgdata[2]);
				break;
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
			case 86:
			case 87:
				dev.Do(255,msgdata[0],msgdata[2]);
				break;
			case 55:
				if (msgdata[2] == 0)
					dev.Do(255,(byte)8,(byte)100);
				else				
					dev.Do(255,(byte)7,(byte)100);				
				break;						
			default:				
				if (msgdata[3] == 3)
					dev.Do(1,(byte)3,msgdata[2]);
				else
					dev.Do(255,(byte)3,msgdata[2],msgdata[3]);
				break;
			}	
		}	
		else if (msgdata.length == 3)
		{
			switch (msgdata[0])
			{
			case 2:
				// Other dim values become a percentage, sent with FadeOut in the high nibble and
				// FadeIn in the low, so FadeOut 2 and FadeIn 5 give 0x25.
				if (msgdata[2] == 3)
					dev.Do(1,(byte)3,msgdata[2]);
				else
					dev.Do(255,(byte)-1,(byte)Dimmer.ConvertDimValToPerc(msgdata[2]),(byte)((Globals.FadeOut<<4)|Globals.FadeIn));
				break;
			case 6:
				dev.Do(1,(byte)6,(byte)100);
				break;
			case 14:
				dev.Do(1,msgdata[1],(byte)0);
				break;
			case 18:
			case 19:
				if (msgdata[2] == -1)
					dev.Do(2,msgdata[0],(byte)Dimmer.ConvertDimValToPerc(msgdata[2]),(byte)((Globals.FadeOut<<4)|Globals.FadeIn));
				else
					dev.Do(3,msgdata[0],(byte)Dimmer.ConvertDimValToPerc(msgdata[2]),(byte)((Globals.FadeOut<<4)|Globals.FadeIn));
				break;	
			case 21:
			case 22:
			case 24:
			case 25:
			case 26:
			case 27:
			case 29:
			case 88:
			case 93:
				dev.Do(255,msgdata[0],msgdata[2],(byte)0);
				break;
			case 30:
				if (msgdata[1] == 5)
					dev.Do(1,(byte)30,msgdata[2]);
				else if (msgdata[1] == 6)
					dev.Do(1,(byte)31,msgdata[2]);
				else if (msgdata[1] == 4)
					dev.Do(1,(byte)104,msgdata[2]);
				break;
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
			case 86:
			case 87:
				dev.Do(255,msgdata[0],msgdata[2]);
				break;
			case 54:
				dev.Off(255,(byte)0,(byte)0,(byte)0,null);
				break;
			case 55:
				if (msgdata[2] == 0)
					dev.Do(255,(byte)8,(byte)100);
				else				
					dev.Do(255,(byte)7,(byte)100);
				break;	
			default:				
				dev.Do(1,(byte)3,msgdata[2]);
				break;
			}
		}
	}	
	
	private void OldReportRequest(byte[] msgdata)
	{
		mNewProtocol = false;
		byte cen=TDSMain.cu.cpu;
		if (msgdata[0] == 0)
			DevicesToUpdate.clear();
		else
		{
			// Codes 55 and 6 are looked up at function 103, and codes 29, 88 and 27 at function
			// 20. For functions 20 and 31 the number is byte 1 plus one, so {29, 4} looks up
			// function 20, number 5.
			int toupdatefnc = msgdata[0];
			if (toupdatefnc == 55 || toupdatefnc == 6)
				toupdatefnc = 103;
			int toupdateld = msgdata[1];
			if (toupdatefnc == 29 || toupdatefnc == 88 || toupdatefnc == 27)
				toupdatefnc = 20;
			if (toupdatefnc == 20 || toupdatefnc == 31)
				toupdateld = msgdata[1]+1;
			if (toupdateld < 0)
				toupdateld = toupdateld+256;
			TTDevice dev = null;
			// The clock's number less one is the setting to request, so byte 1 equal to 3 requests
			// 2.
			if (toupdatefnc == 14)
			{
				dev = TDSMain.cu.mClock;
				toupdateld--;
			}
			else
				dev = TDSMain.cu.GetDevice(new TTAddress(cen,(byte)toupdatefnc,(short)toupdateld));
			if (dev!=null)
			{
				if (!(DevicesToUpdate.contains(dev)))
					DevicesToUpdate.add(dev);
				if (DevicesToUpdate.size() > 8)
					DevicesToUpdate.remove(0);					
				
				if (parents.size() > 0)
				{			
					Interface intf = (Interface)parents.get(0);
					if (intf != null)
					{
						int busnr=intf.GetAddress().bus;					
						// Function 103 requests codes 55 and 6. Function 20 requests only the
						// original code for 29, 88 and 27, otherwise 20, 21 and 64.
						if (dev.GetAddress().fnc==103)
						{
							TDSMain.cu.busses[busnr].send(new TDSOutputMessage((byte)0,dev,(byte)55));
							TDSMain.cu.busses[busnr].send(new TDSOutputMessage((byte)0,dev,(byte)6));
						}
						else if (dev.GetAddress().fnc==20)
						{
							if (msgdata[0] == 29 || msgdata[0] == 88 || msgdata[0] == 27)
								TDSMain.cu.busses[busnr].send(new TDSOutputMessage((byte)0,dev,msgdata[0]));
							else
							{
								TDSMain.cu.busses[busnr].send(new TDSOutputMessage((byte)0,dev,(byte)20));
								TDSMain.cu.busses[busnr].send(new TDSOutputMessage((byte)0,dev,(byte)21));
								TDSMain.cu.busses[busnr].send(new TDSOutputMessage((byte)0,dev,(byte)64));
							}								
						}
						else
							TDSMain.cu.busses[busnr].send(new TDSOutputMessage((byte)0,dev,(byte)(toupdatefnc == 14 ? toupdateld : toupdatefnc)));
					}
				}
			}		
			else
			{
				TDSMain.cu.log.Log(1,"Servus Report, Unexpected device: fnc = "+toupdatefnc+", ld = "+toupdateld);			
			}			
		}		
	}		
}
