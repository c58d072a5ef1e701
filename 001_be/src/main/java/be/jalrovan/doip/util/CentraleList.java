package be.jalrovan.doip.util;

import be.jalrovan.doip.interfaces.Centrale;

import java.util.TreeMap;

/**
 * The peer central units of config.ini ('M' lines), by number. This unit's own number is never
 * returned, whatever order the 'C' and 'M' lines come in.
 */
public class CentraleList
{
	private final TreeMap<Byte, Centrale> centrales = new TreeMap<Byte, Centrale>();
	private byte thisCentralUnitNumber;

	public synchronized void setThisCentralUnitNumber(byte number) { thisCentralUnitNumber = number; }

	/** a later unit with the same number replaces the earlier one */
	public synchronized void addCentralUnit(Centrale centrale) { centrales.put(centrale.centralUnitNumber, centrale); }

	public synchronized boolean centralUnitExists(byte number) { return getCentralUnit(number) != null; }

	/** @return null when unknown or this unit */
	public synchronized Centrale getCentralUnit(byte number)
	{
		return number == thisCentralUnitNumber ? null : centrales.get(number);
	}

	/** the peers, ascending number */
	public synchronized Centrale[] getCentralUnits()
	{
		TreeMap<Byte, Centrale> peers = new TreeMap<Byte, Centrale>(centrales);
		peers.remove(thisCentralUnitNumber);
		return peers.values().toArray(new Centrale[0]);
	}

	public synchronized byte getCentralUnitCount() { return (byte) getCentralUnits().length; }

	public synchronized byte[] getCentralUnitNumbers()
	{
		Centrale[] peers = getCentralUnits();
		byte[] numbers = new byte[peers.length];
		for (int i = 0; i < peers.length; i++)
			numbers[i] = peers[i].centralUnitNumber;
		return numbers;
	}

	public synchronized void clearCentralUnits() { centrales.clear(); }
}
