/*
 * Holds one card's id, reader, centrale, bus, input and name, all set by the constructor.
 */
package be.jalrovan.doip.devices;

public class Card {

	public int mID;
	public byte mReader;
	public byte mInput;
	public byte mCentrale;
	public byte mBus;
	public String mName;
	
	public Card (int id, byte reader, byte cen, byte bus, byte input, String name) 
	{
		mID = id;
		mReader = reader;
		mCentrale = cen;
		mBus = bus;
		mInput = input;
		mName = name;
	}
}
