package be.jalrovan.doip.file;

import be.jalrovan.TDSMain;
import be.jalrovan.TTBufferedWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Writes all clocks to clocks.ini, one line per clock prefixed with "K;" to match ClockReader.
 */
public class ClockWriter extends FileWriter
{

	public ClockWriter()
	{
		super(NbtMetaData.VERSION_CLOCKS);
	} // ClockWriter

	
	/**
	 * writeClocks
	 * 
	 * write clocks.ini file with all clocks in it
	 */
	public void writeClocks()
	{
		writeToFile(CLOCKS_INI, false);
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	protected void writeToFile(TTBufferedWriter writer) throws IOException
	{
		// write clocks
		try {
			// After "K;" each line is the clock's toString(), which must produce the fields
			// ClockReader expects.
			ArrayList list = TDSMain.cu.mClock.getClocks(null);
			String[] klokken = new String[list.size()];
			for(int i = 0; i < list.size();i++){
				klokken[i] = list.get(i).toString();
			}

			/* Schrijf de lijst in een bestand */
			for(int i=0; i < klokken.length; i++)
			{
				writer.writeLine("K;" + klokken[i]);				
			}

		} catch(Exception e) {
			// Any failure is logged and passed on, so the remaining clocks are not written.
			TDSMain.cu.log.error("Problem writing clocks.ini");		
			throw new IOException("Problem writing clocks.ini", e);
		}			
	}
	
	
	/**
	 * The clocks file
	 */
	static final String CLOCKS_INI = "clocks.ini";

}
