/*
 * Answers a clock request on its own thread. Byte 0 picks thermostat or regime clocks, which are
 * fetched from TDSMain.cu.mClock, filtered by IsThermostatClock and sent to the parent device as
 * CLKReport messages. Thermostat replies carry fixed 18-byte records after a 3-byte header. Regime
 * replies pack variable-length records after a 4-byte header, at most 500 bytes per message. Each
 * sender returns the index of the next unsent clock, and sendClockPackets loops on that index.
 */
package be.jalrovan.doip.clocks;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.ClockLine;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.queue.BusCommands;
import be.jalrovan.javahelperclasses.UByte;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClockRequestHandler extends Thread
{
	public static final byte TYPE_THERMOSTAAT = 1;
	public static final byte TYPE_REGIME = 2;
	/**
	 * Caps how many thermostat clocks go out before they are split into messages of 20.
	 * Integer.MAX_VALUE also turns off the 5-clock paging of regime replies.
	 */
	private int clockMaxSize = 20;
	TTDevice mParent;
	byte[] mData;

	public ClockRequestHandler(TTDevice parent, byte[] data,int clockMaxSize)
	{
		mParent = parent;
		mData = data;
		this.clockMaxSize = clockMaxSize;
		setName("Clock request");
	}

	public ClockRequestHandler(TTDevice parent, byte[] data)
	{
		mParent = parent;
		mData = data;
		setName("Clock request");
	}
	
	public void run()
	{
		try
		{
			// An unknown type sends nothing. A known type with fewer than 4 bytes, or an empty
			// array, throws and is handled in the catch below.
			switch (mData[0])
			{
			case TYPE_THERMOSTAAT:
				{
					sendThermostatClocks(new TTAddress(mData[1], UByte.BytesToShort(mData[2], mData[3])));
				}
				break;
            case TYPE_REGIME:
                {
					sendRegimeClocks(mData[1], UByte.BytesToShort(mData[2], mData[3]));
                }
                break;
			}
		}
		catch (Exception e)
		{
			if(mParent == null)
				TDSMain.cu.log.error("Failed to handle Clock Request: No device");
			else
			{
				// A known type gets an empty reply, so the requester still receives an answer.
				if(mData.length > 0)
				{
					TDSMain.cu.log.error("Failed to handle Clock Request: Sending empty list", e);
					switch (mData[0])
					{
					case TYPE_THERMOSTAAT:
						{
							sendClockPackets(new ArrayList(), TYPE_THERMOSTAAT, 0);
						}
						break;
					case TYPE_REGIME:
						{
							sendClockPackets(new ArrayList(), TYPE_REGIME, 0);
						}
						break;
					default:
						TDSMain.cu.log.error("Received invalid type for Clock Request: no response send");
						break;
					}
				}
				else
					TDSMain.cu.log.error("Received invalid Clock Request: no response send");
			}
		}
	}

    private void sendRegimeClocks(byte regime, short index)
    {
        ArrayList klokken = TDSMain.cu.mClock.getClocks(regime);
		klokken = checkForThermostatClocks(klokken, false);

        int lengte = klokken.size();
        List lijst;
		// Pages regime clocks 5 at a time from index, while total stays the full count: with 12
		// clocks and index 10, end is 15, clamped to 12, so 2 clocks are sent. An index past the
		// end makes subList throw, which run turns into an empty reply.
		if (clockMaxSize != Integer.MAX_VALUE)
		{
	        int end = (index + 5);
	        if (end > lengte) end = lengte;

	        lijst = klokken.subList(index, end);
		}
		else
			lijst = klokken;
        sendClockPackets(lijst, TYPE_REGIME, lengte);
    }
	
	private int SendRegimeClockPacket(List clocks, int startIndex, short total)
	{
		int toSend = clocks.size() - startIndex;
		byte[] buffer = new byte[600];
		buffer[0] = TYPE_REGIME;
		buffer[1] = (byte) ((total & 0xff00) >> 8);
		buffer[2] = (byte) (total & 0xff);
		// Bytes 1-2 hold the total, high byte first; byte 3 holds the count, set when sending;
		// records start at offset 4.
		int index = 4, i = 0;
		boolean sendNeeded = true;
		for (; i < toSend; i++)
		{
			sendNeeded = true;
			byte[] klokBytes = ((ClockLine) clocks.get(i + startIndex)).getMessageData((byte) 32, ClockRequestHandler.TYPE_REGIME);
			// Stops before passing 500 bytes. With 100-byte records, four give 404 and a fifth
			// would give 504, so four are sent and the returned index points at the fifth.
			if (index + klokBytes.length > 500)
			{
				sendNeeded = false;
				SendRegimeClockPacket(buffer, i, index);
				break;
			}
			System.arraycopy(klokBytes, 0, buffer, index, klokBytes.length);
			index += klokBytes.length;
		}
		if (sendNeeded)
			SendRegimeClockPacket(buffer, i, index);
		return i + startIndex;
	}

	private void SendRegimeClockPacket(byte[] buffer, int count, int length)
	{
		buffer[3] = (byte) count;
		byte[] data = new byte[length];
		System.arraycopy(buffer, 0, data, 0, data.length);
		mParent.sendMessage(BusCommands.CLKReport, data);
	}

	private void sendThermostatClocks(TTAddress address)
	{
		ArrayList klokken = TDSMain.cu.mClock.getClocks(address);
		klokken = checkForThermostatClocks(klokken, true);
		// All thermostat clocks are handed over at once; sendClockPacket splits them according to
		// clockMaxSize.
		Collections.sort(klokken, new ClockThermostatSorter());
		sendClockPackets(klokken, TYPE_THERMOSTAAT, klokken.size());
	}

	private void sendClockPackets(List klokken, byte type, int total)
	{
		// An empty list still sends one header-only packet with a count of 0.
		if(klokken.size() == 0)
		{
            if (type == TYPE_THERMOSTAAT)
                sendClockPacket(klokken, 0, type);
            else
            {
                SendRegimeClockPacket(klokken, 0, (short) 0);
            }
		}
		else
		{
            for (int teller = 0; teller < klokken.size(); )
            {
                if (type == TYPE_THERMOSTAAT)
                    teller = sendClockPacket(klokken, teller, type);
                else
                {
                    teller = SendRegimeClockPacket(klokken, teller, (short) total);
                }
            }
		}
	}

	private int sendClockPacket(List klokken, int teller, byte type)
	{
		byte mHeaderSize = 3;
		int toSend = klokken.size();
		// Within the cap, one packet holds every clock. Above it, packets hold 20 each: 45 clocks
		// give 20, 20 and 5.
		if (toSend > clockMaxSize)
		{
			toSend = Math.min(20, toSend - teller);
		}

		byte[] data = new byte[mHeaderSize + toSend * 18];
		data[0] = type;
		data[1] = (byte)klokken.size();
		data[2] = (byte)toSend;
		for(int i = 0; i< toSend; i++)
		{
			System.arraycopy(((ClockLine)klokken.get(i+teller)).getMessageData((byte) 32, type), 0, data, mHeaderSize + i*18, 18);
		}
		teller +=toSend ;
		mParent.sendMessage(BusCommands.CLKReport, data);
		return teller;
	}
	
	private ArrayList checkForThermostatClocks(ArrayList klokken, boolean thermostat)
	{
		// Removes in place from the list returned by getClocks. The i-- keeps the element shifted
		// into slot i from being skipped.
		for (int i = 0; i < klokken.size(); i++)
		{
			if(((ClockLine)klokken.get(i)).IsThermostatClock() != thermostat)
			{
				klokken.remove(i);
                i--;
            }
		}
		return klokken;
	}
}
