/*
 * Arbitrates across central units which LMD address holds the shared motor, and in which
 * direction. The local side claims and releases it with SetActiveLMD and ClearActiveLMD, and
 * remote orders arrive through Update. GetDirection settles a direction on first use and
 * broadcasts it to every central unit.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.interfaces.Centrale;

public class MotorController {
	private final byte Unknown = 3;
	private final byte SET = 0x01;

	TTAddress mActiveAdr = null;
	private byte mDirection = Unknown;

public void SetActiveLMD(TTAddress adr)
{
synchronized (this)
{
	if (mActiveAdr == null) {
		mActiveAdr = adr;
		for (Centrale centralUnit : TDSMain.cu.getCentralUnits())
				centralUnit.motorControl(adr, SET);
	}
}
}

public void ClearActiveLMD(TTAddress adr)
{
synchronized(this)
{
	if (mActiveAdr != null) {
		if (mActiveAdr.equals(adr)) {
			mActiveAdr = null;
			mDirection = Unknown;
		}
		for (Centrale centralUnit : TDSMain.cu.getCentralUnits())
				centralUnit.motorControl(adr, Unknown);
	}
}
}

public synchronized void Update(TTAddress adr, byte order, byte mSender)
{
	switch (order)
	{
	case -1:
	case 0:
		if (adr.equals(mActiveAdr))
			mDirection = order;
		break;

	default:
		mActiveAdr = null;
		mDirection = Unknown;
		break;

	case SET:
		// Between competing claims, a sender whose CPU number is lower than this unit's takes
		// over.
		if ((mActiveAdr == null) || (mSender < TDSMain.cu.getCpu()))
		{
			mActiveAdr = adr;
			mDirection = Unknown;
		}
		break;
	}
}
public synchronized boolean GetDirection(boolean startDownwards)
{
	boolean result;
	// With no active motor the result is just !startDownwards; a stored direction of 0 gives false
	// and -1 gives true.
	if (mActiveAdr == null)
		return !startDownwards;

	if (mDirection == Unknown) /* unknown, the direction is decided now and reported */
	{
		if (startDownwards)
			mDirection = 0;
		else
			mDirection = -1;

		for (Centrale centralUnit : TDSMain.cu.getCentralUnits())
		{
			centralUnit.motorControl(mActiveAdr, mDirection);
		}
		result = !startDownwards;
	}
	else if (mDirection == 0)
		result = false;
	else
		result = true;
	return result;
}

}
