/*
 * Pairs an OPUS interface's bus address with its configuration name for the list sent to touch
 * panels. It only writes JSON: parsing ignores every field, and serialising emits an address
 * object, written by BusAddress, and a name string.
 */
package be.jalrovan.doip.ethernet;

import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.json.JSonReadWritable;
import be.jalrovan.doip.json.exceptions.UnexpectedTokenException;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

public class OpusMapping extends JSonReadWritable
{
	private BusAddress address;
	private String configurationName;

	public OpusMapping(BusAddress address, String configurationName)
	{
		this.address = address;
		this.configurationName = configurationName;
	}

	public String getConfigurationName()
	{
		return configurationName;
	}

	public BusAddress getAddress()
	{
		return address;
	}

	/**
	 * Fields read from JSON are ignored, so a parsed mapping keeps the values it was constructed
	 * with.
	 */
	@Override
	public void readFieldFromJsonParser(String fieldName, JsonParser jp) throws IOException, UnexpectedTokenException
	{
		// Only write supported
	}

	@Override
	protected void writeFieldsToJson(JsonGenerator jg) throws JsonGenerationException, IOException
	{
		jg.writeFieldName("address");
		address.writeToJsonGenerator(jg);
		jg.writeStringField("name", configurationName);
	}
}
