/*
 * Write-only variant: any field name passed to the reader is only logged at level 1, and nothing
 * is stored.
 */
package be.jalrovan.doip.audioip.nuvo;

import Main.TDSMain;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

public abstract class JSonWritable extends JSonReadWritable
{

	@Override
	public void ReadFieldFromJsonParser(String fieldName,JsonParser jp)throws IOException
	{
		TDSMain.cu.log.Log(1, "JSonWritable, unable to read field, for JSonWritable");
	}
	
}
