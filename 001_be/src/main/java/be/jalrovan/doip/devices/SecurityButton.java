/*
 * A Button created with fixed values for three of its constructor flags that also carries a
 * security zone number and name.
 */
package be.jalrovan.doip.devices;

public class SecurityButton extends Button
{
	public short	mZoneNr;
	String mZoneName;
	
	public SecurityButton(byte cen, String dname, short dnbr, boolean bis,
			boolean inv, short zonenr, String zonenaam)
	{
		super (cen, dname, dnbr, true, false, bis, inv, true);

		mZoneNr = zonenr;
		mZoneName = zonenaam;
	}
    
}
