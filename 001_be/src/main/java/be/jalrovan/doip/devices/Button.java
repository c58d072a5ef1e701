/*
 * Models a push button whose function sets sit in two lists: short-press sets and long-press sets.
 * An input message enters through procesKey. It checks the enable flags against the message group
 * and then picks a handler by command. Each handler updates mPressed, reports to the central units
 * and activates the sets with command 1, 2 or 3. deviceDo replays the same mapping from an action
 * code. The ethernet and CCT reports carry the error and pressed state, and procesEthernetMessage
 * reads them back in.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.Globals;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.queue.TDSInputMessage;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.doip.queue.TDSUpdateQueue;

import java.util.ArrayList;

public class Button extends TTDevice
{
	public byte FeedBackError = 0;

	public boolean  mKeyEnable;

	public boolean  mRemoteEnable;

	public boolean  mBistable;

	public boolean  mInverted;

	private boolean mIsInUse;

	public boolean  mPressed;

	/**
	 * Sets added with type letter k, e or s; they run on pulses, on bistable presses and releases,
	 * and from action 1.
	 */
	protected TTFncSetList mKort = new TTFncSetList();

	/**
	 * Sets added with type letter l or f; they run on long presses and on releases.
	 */
	protected TTFncSetList mLang = new TTFncSetList();

	public Button(byte cen, String dname, short dnbr, boolean key, boolean rem, boolean bis, boolean inv, boolean isInUse)
	{
		super(dname, new TTAddress(cen, TTDevs.TPKEY, dnbr));
		mIsInUse = isInUse;
		mKeyEnable = key;
		mRemoteEnable = rem;
		mBistable = bis;
		mInverted = inv;
		setError((byte) 0);
	}

	@Override
	public boolean addFncSet(TTFncSet fs, char type)
	{
		// Any other type letter only sets error -3; the method returns true in every case.
		if (type == 'k' || type == 'e' || type == 's')
		{
			// Kort
			mKort.addFncSet(fs);
		}
		else if (type == 'l' || type == 'f')
		{
			// lang
			mLang.addFncSet(fs);
		}
		else
			setError((byte) -3);
		return true;
	}

	@Override
	public void childChanged()
	{
	}

	public void procesKey(TDSInputMessage m)
	{
		TDSMain.cu.log.tds("D;" + adr.getLogString() + ";" + m.command + ";" + m.group);

		// verifieer of de code mag uitgevoerd worden (afhankelijk van remote of niet
		// remote gevolgd door één van de trap. )
		if ((mRemoteEnable == true || m.group != 8) && (mKeyEnable == true || m.group == 8))
		{
			// Reached only when the gate above passes: a group 8 message needs mRemoteEnable and
			// any other group needs mKeyEnable. So group 3 with mKeyEnable false only logs
			// "disabled". The lock holds this object's monitor while a handler runs.
			synchronized (this)
			{
				switch (m.command)
				{
					case 1: // pulse
						procesPulse(m);
						break;
					case 2: // press
						// A bistable button treats press as a short press (mKort, command 2).
						// Other buttons act only when Globals.IsLongPress(true) says so.
						if (mBistable)
							procesPress(m);
						else
						{
							if (Globals.IsLongPress(true))
							{
								procesLongPress(m);
							}
						}
						break;
					case 9: // long press
						// Bistable buttons ignore long-press messages.
						if (!mBistable)
						{
							if (Globals.IsLongPress(false))
							{
								procesLongPress(m);
							}
						}
						break;
					case 3: // released
						procesReleased(m);
						break;
					default:
						TDSMain.cu.log.warn("Input " + getName() + ": wrong message=" + m.command);
						// Returning here skips updateGUI, so unknown commands never reach the GUI.
						return;
				}
			}
		}
		else
		{
			TDSMain.cu.log.info("Input " + getName() + ": disabled");
		}
		// Runs after a handled command and also after a disabled message.
		updateGUI(m.command);
	}

	/* executes a preset value (from Led ) */
	@Override
	public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data)
	{
		// Actions mirror the key handlers: 1 like pulse, 2 like press, 3 like release. Any other
		// action returns false.
		switch (action)
		{
			case 0x01:
				activateFncSet(mKort, 1);
				break;
			case 0x02:
				if (mBistable)
					activateFncSet(mKort, 2);
				else
					activateFncSet(mLang, 2);
				break;
			case 0x03:
				if (mBistable == true)
				{
					activateFncSet(mKort, 3);
					activateFncSet(mLang, 1);
				}
				else
					activateFncSet(mLang, 3);
				break;
			default:
				return false;
		}
		return true;
	}

	private void activateFncSet(TTFncSetList fncSets, int setCommand)
	{
		// Activates every set in list order; an empty list does nothing.
		for (int i = 0; i < fncSets.size(); i++)
			activateFncSet(fncSets.getFncSet(i), setCommand);
	}

	protected void activateFncSet(TTFncSet fncSet, int setCommand)
	{
		// getFncSet returns null past the end, so null entries are skipped before logging.
		if (fncSet != null)
		{
			TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" + fncSet.mOutp.adr.getLogString() + ";" + setCommand + ";" + fncSet.getFunctionSetActionLogString());
			fncSet.Activate(setCommand);
		}
	}

	public boolean isInUse()
	{
		return mIsInUse;
	}

	protected void procesPulse(TDSInputMessage m)
	{
		// fncSet da doen (kort)
		activateFncSet(mKort, 1);
	}

	protected void procesPress(TDSInputMessage m)
	{
		// mPressed is set before updateCentralUnits so that the report carries the new state.
		mPressed = true;
		updateCentralUnits();
		activateFncSet(mKort, 2);
	}

	protected void procesLongPress(TDSInputMessage m)
	{
		mPressed = true;
		updateCentralUnits();
		activateFncSet(mLang, 2);
	}

	protected void procesReleased(TDSInputMessage m)
	{
		mPressed = false;
		updateCentralUnits();
		// Bistable release closes the short sets (command 3) and then runs the long sets with
		// command 1. Otherwise only the long sets get command 3.
		if (mBistable == true)
		{
			activateFncSet(mKort, 3);

			activateFncSet(mLang, 1);
		}
		else
			activateFncSet(mLang, 3);
	}

	protected void updateGUI(byte pulse)
	{
		// Pushed only when a server manager exists; the last argument is the command byte, or 2/3
		// when called from setError.
		if (TDSMain.cu.mServerMan != null)
			TDSMain.cu.mServerMan.push(new TDSOutputMessage((byte) -15, this, pulse));
	}

	@Override
	public byte[] getCCTOutputReport(byte info)
	{
		// 7 bytes: header, centrale, device type, number big-endian, error, state. Number 0x0102
		// gives mess[3]=1 and mess[4]=2. With info -1 the state is 2 when pressed and 3 when
		// released.
		byte[] mess = new byte[7];

		mess[0] = 16;
		mess[1] = adr.centrale;
		mess[2] = TTDevs.TPKEY;
		mess[3] = (byte) ((adr.number & 0xFF00) >> 8); // High byte
		mess[4] = (byte) (adr.number & 0x00FF); // Low byte

		mess[5] = getError();
		if (info == -1)
		{
			// Input
			if (mPressed)
			{
				mess[6] = 2;
			}
			else
			{
				mess[6] = 3;
			}
		}
		else
		{
			mess[6] = info;
		}

		return mess;
	}

	@Override
	public void updateParents(short Set)
	{
		// Only the unit whose cpu owns this centrale acts. The log line is skipped when bit 0x100
		// is set, but the queue push happens either way.
		if (adr.centrale != TDSMain.cu.getCpu())
			return; // Andere kant : ga dra doe

		// wijziging tgv commando van laatse relais: not doen
		if ((Set & 0x100) != 256)
		{
			TDSMain.cu.log.tds("L;" + adr.getLogString() + ";" + getState());

		}
		TDSUpdateQueue.pushToFront(this);
	}

	@Override
	protected void updateCentralUnits()
	{
		// Only bistable buttons owned by this cpu report to every central unit.
		if (!mBistable || adr.centrale != TDSMain.cu.getCpu())
			return;

		for (Centrale centralUnit : TDSMain.cu.getCentralUnits())
			centralUnit.report(this.adr);
	}

	@Override
	public byte[] getEthernetReport()
	{
		byte press = 0;
		if (mPressed)
			press = 1;
		// Two bytes: error, then pressed as 1 or 0; procesEthernetMessage reads this same pair.
		return new byte[] { getError(), press };
	}

	@Override
	public int procesEthernetMessage(byte buff[], int start, byte report)
	{
		if (buff[start + 1] == 0)
			mPressed = false;
		else
			mPressed = true;
		if (getError() != buff[start])
		{
			setError(buff[start]);
		}
		// Returns the index just past the two consumed bytes.
		return start + 2;
	}

	@Override
	public void setError(byte i)
	{
		// Acts only on a real change, so setting the same error again neither reports nor
		// refreshes the GUI.
		if (getError() != i)
		{
			super.setError(i);
			updateCentralUnits();
			if (mPressed == true)
			{
				updateGUI((byte) 2);
			}
			else
				updateGUI((byte) 3);
		}
	}

	public TTFncSet getLong()
	{
		// First long set, or null when the list is empty.
		return mLang.getFncSet(0);
	}

	public TTFncSet getShort()
	{
		return mKort.getFncSet(0);
	}

	/** Subklas om lange/korte pushes te scheiden **/
	protected class TTFncSetList
	{
		/**
		 * Untyped list; entries are cast to TTFncSet when read.
		 */
		private ArrayList mFncSets = new ArrayList();

		protected void addFncSet(TTFncSet fs)
		{
			mFncSets.add(fs);
		}

		public int size()
		{
			return mFncSets.size();
		}

		protected TTFncSet getFncSet(int index)
		{
			if (mFncSets.size() > index)
				return (TTFncSet) mFncSets.get(index);
			else
				return null;
		}
	}
}
