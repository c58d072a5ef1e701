/*
 * Base class for objects that read themselves from a Jackson streaming parser and write themselves
 * to a Jackson generator. Reading walks one JSON object token by token and hands each field name
 * to the subclass's ReadFieldFromJsonParser. Fields the subclass does not handle can be passed to
 * ReadUnknownField, which keeps them in three per-instance tables, one for each kind of value.
 * Writing emits the subclass's own fields first and then replays the stored unknown fields, so
 * data the subclass does not model comes back out after a read followed by a write. A debug flag
 * switches reading to a pretty-printer that echoes the object to standard output instead.
 */
package be.jalrovan.doip.audioip.nuvo;

import Main.TDSMain;

import be.jalrovan.doip.audioip.nuvo.exceptions.UnexpectedTokenException;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public abstract class JSonReadWritable
{
	/**
	 * When true, ReadFromJsonParser only prints the object, and no field reaches
	 * ReadFieldFromJsonParser.
	 */
	public boolean debug=false;
	/**
	 * Nesting depth for the debug printer; it rises on each opening brace or bracket and falls on
	 * the matching close.
	 */
	private int indent=0;
	/**
	 * Scalar unknown fields, keyed by field name, holding String, Boolean, Integer, Long or Double
	 * values; a repeated name keeps only the last value.
	 */
	private Hashtable<String,Object> mUnknownFields = new Hashtable<String, Object>();
	@SuppressWarnings("rawtypes")
	private Hashtable<String,ArrayList> mUnknownArrays = new Hashtable<String, ArrayList>();
	private Hashtable<String,UnknownJSonReadWritable> mUnknownObjects = new Hashtable<String, UnknownJSonReadWritable>();
	
	
	
	
	/**
	 * Expects the parser to sit just before the object's opening brace, and consumes tokens
	 * through the matching END_OBJECT. Parse errors are logged at level 2 and then rethrown.
	 */
	public void ReadFromJsonParser(JsonParser jp) throws JsonParseException,IOException,UnexpectedTokenException
	{
		
		try
		{
			CheckStartObjectToken(jp);

			if (debug) {ReadObjectFromParser(jp);return;}
			
			// Each pass lands on a field name. The subclass must consume the whole value, as
			// ReadUnknownField does, so the next nextToken reaches the following name or the
			// closing brace.
			while (jp.nextToken() != JsonToken.END_OBJECT)
			{
				String fieldName = jp.getCurrentName();
				// Tokens that carry no name are skipped, so the subclass is only called with a
				// real field name.
				if (fieldName==null) continue;
				ReadFieldFromJsonParser(fieldName,jp);
			}
		}
		catch (JsonParseException e)
		{
			TDSMain.cu.log.Log(2, "JSon parse exception while reading JsonReadWritable");
			throw e;
		}
	}
	
	/**
	 * Advances one token and requires it to be START_OBJECT; any other token raises
	 * UnexpectedTokenException carrying that token. The listed exception types are rethrown, and
	 * any other exception is absorbed.
	 */
	protected void CheckStartObjectToken(JsonParser jp) throws JsonParseException,IOException, UnexpectedTokenException
	{
		try
		{
			if (jp.nextToken() != JsonToken.START_OBJECT) throw new UnexpectedTokenException(jp.getCurrentToken());
		}
		catch (UnexpectedTokenException e) {throw e;}
		catch (SocketTimeoutException ste){throw ste;}
		catch (JsonParseException jpe){throw jpe;}
		catch (IOException ioe){throw ioe;}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Indents three spaces per level plus one level, so depth 0 gives 3 spaces and depth 2 gives
	 * 9.
	 */
	private void printIndent(String s)
	{
		for (int i=0;i<=indent;i++) System.out.print("   ");
		System.out.print(s);
	}
	
	private void printIndentLn(String s)
	{
		for (int i=0;i<=indent;i++) System.out.print("   ");
		System.out.println(s);
	}
	
	/**
	 * Debug printer for an object whose START_OBJECT is already the current token. It prints each
	 * name and value pair, recursing into nested containers, until the matching END_OBJECT.
	 */
	protected void ReadObjectFromParser(JsonParser jp) throws JsonParseException,IOException
	{
		boolean val = false;
		System.out.println();
		printIndentLn("{");
		indent++;
		while (jp.nextToken() != JsonToken.END_OBJECT)
		{
			if (jp.getCurrentToken()==JsonToken.START_OBJECT)
			{
				ReadObjectFromParser(jp);
				// A nested container ends the pending name line, so the name/value toggle starts
				// over.
				val=false;
			}	
			else if (jp.getCurrentToken()==JsonToken.START_ARRAY)
			{
				ReadArrayFromParser(jp);
				val=false;
			}	
			else
			{
				// val alternates on scalar tokens: the FIELD_NAME token prints "name: " and the
				// value token after it prints its text, so {"a":1} prints a: followed by 1,.
				if (!val)
				{
					printIndent(jp.getCurrentName()+": ");
					val=true;
				}
				else 
				{
					System.out.println(jp.getText()+",");
					val=false;
				}
			}
		}
		indent--;
		printIndentLn("},");
	}
	
	/**
	 * Prints array elements one per line. Elements have no names, so scalars print their text
	 * directly and containers recurse.
	 */
	private void ReadArrayFromParser(JsonParser jp) throws JsonParseException,IOException
	{
		boolean val = false;
		System.out.println();
		printIndentLn("[");
		indent++;
		while (jp.nextToken() != JsonToken.END_ARRAY)
		{
			if (jp.getCurrentToken()==JsonToken.START_OBJECT)
			{
				ReadObjectFromParser(jp);
				val=false;
			}	
			else if (jp.getCurrentToken()==JsonToken.START_ARRAY)
			{
				ReadArrayFromParser(jp);
				val=false;
			}	
			else
			{
				if (!val)
				{
					printIndentLn(jp.getText()+",");
				}
				else System.out.println(jp.getText()+",");
			}
		}
		indent--;
		printIndentLn("],");
	}
	
	
	/**
	 * Call this with the parser on the field's name. It advances to the value and stores it in the
	 * table for its kind, consuming nested objects and arrays in full. A JSON null or any other
	 * token is logged and not stored. An UnexpectedTokenException from a nested object is logged
	 * rather than rethrown.
	 */
	protected void ReadUnknownField(String fieldName,JsonParser jp) throws JsonParseException,IOException
	{
		try
		{
		jp.nextToken();
		if (jp.getCurrentToken() == JsonToken.START_OBJECT)
		{
			mUnknownObjects.put(fieldName,ReadUnknownObjectFromJsonParser(jp));

		}
		else if (jp.getCurrentToken() == JsonToken.START_ARRAY)
		{
			mUnknownArrays.put(fieldName, ReadUnkonwArrayFromJsonParser(jp));
		}
		else if (jp.getCurrentToken() == JsonToken.VALUE_STRING)
		{
			mUnknownFields.put(fieldName,jp.getValueAsString());
		}
		else if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT)
		{
			// Integers become Integer, or Long when the Integer read throws.
			mUnknownFields.put(fieldName,ReadUnknownNumberFromJsonParser(jp,false));
		}
		else if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT)
		{
			mUnknownFields.put(fieldName,ReadUnknownNumberFromJsonParser(jp,true));
		}	
		else if (jp.getCurrentToken() == JsonToken.VALUE_FALSE)
		{
			mUnknownFields.put(fieldName,new Boolean(false));
		}
		else if (jp.getCurrentToken() == JsonToken.VALUE_TRUE)
		{
			mUnknownFields.put(fieldName,new Boolean(true));
		}
		else
		{
			TDSMain.cu.log.Log(2, "unknown jsonToken");
		}
		}
		catch (UnexpectedTokenException e) {TDSMain.cu.log.Log(2, "Unexpected token while reading unknown fields");e.printStackTrace();}
		
	}
	
	/**
	 * Hands the nested object to a fresh UnknownJSonReadWritable, which has its own unknown-field
	 * tables.
	 */
	private UnknownJSonReadWritable ReadUnknownObjectFromJsonParser(JsonParser jp) throws JsonParseException,IOException, UnexpectedTokenException
	{
		UnknownJSonReadWritable unKnown = new UnknownJSonReadWritable();
		unKnown.ReadFromJsonParser(jp);
		return unKnown;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private ArrayList ReadUnkonwArrayFromJsonParser(JsonParser jp) throws JsonParseException,IOException, UnexpectedTokenException
	{
		ArrayList elements = new ArrayList();
		while(jp.nextToken() != JsonToken.END_ARRAY)
		{
			if (jp.getCurrentToken() == JsonToken.START_OBJECT)
			{
				elements.add(ReadUnknownObjectFromJsonParser(jp));
			}
			else if (jp.getCurrentToken() == JsonToken.START_ARRAY)
			{
				elements.add(ReadUnkonwArrayFromJsonParser(jp));
			}
			else if (jp.getCurrentToken() == JsonToken.VALUE_STRING)
			{
				elements.add(jp.getValueAsString());
			}
			else if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT)
			{
				elements.add(ReadUnknownNumberFromJsonParser(jp,false));
			}
			else if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT)
			{
				elements.add(ReadUnknownNumberFromJsonParser(jp,true));
			}	
			else if (jp.getCurrentToken() == JsonToken.VALUE_FALSE)
			{
				elements.add(new Boolean(false));
			}
			else if (jp.getCurrentToken() == JsonToken.VALUE_TRUE)
			{
				elements.add(new Boolean(true));
			}
			else
			{
				TDSMain.cu.log.Log(1, "unknown jsonToken in array");
			}
		}
		return elements;
	}
	
	
	
	/**
	 * Returns a Double for floats and an Integer for integers, falling back to Long when the
	 * Integer read throws. A failed float read leaves the result null.
	 */
	private Number ReadUnknownNumberFromJsonParser(JsonParser jp,boolean isFloat) throws JsonParseException,IOException
	{
		Number n=null;
		if (isFloat) 
		{
			try
			{
				n=new Double(jp.getValueAsDouble());
			}catch (Exception e) {}
		}	
		else
		{
			try
			{
				n=new Integer(jp.getValueAsInt());
			}catch (Exception e)
			{
				n=new Long(jp.getValueAsLong());
			}
		}
		return n;
	}
	
	
	

	/**
	 * Called once per field name, with the parser on that name; implementations read the value
	 * themselves or pass it to ReadUnknownField.
	 */
	public abstract void ReadFieldFromJsonParser(String fieldName,JsonParser jp) throws IOException,UnexpectedTokenException;
	
	/**
	 * Writes one complete object: opening brace, subclass fields, stored unknown fields, closing
	 * brace. A null generator writes nothing. Generation and I/O errors are logged at level 1
	 * rather than thrown, so a caller cannot detect a partial write.
	 */
	public final void WriteToJsonGenerator(JsonGenerator jg)
	{
		if (jg == null) return;
		try
		{
			jg.writeStartObject();
			WriteFieldsToJson(jg);
			WriteUnknownFieldsToJson(jg);
			jg.writeEndObject();
		}
		catch (JsonGenerationException e) {TDSMain.cu.log.Log(1, "JsonGenerationException in NuvoRequest.WriteToJson");}
		catch (IOException e){TDSMain.cu.log.Log(1, "IOException  in NuvoRequest.WriteToJson");}
	}
	
	protected abstract void WriteFieldsToJson(JsonGenerator jg)throws JsonGenerationException, IOException;
	
	@SuppressWarnings("unchecked")
	private void WriteUnknownFieldsToJson(JsonGenerator jg)throws JsonGenerationException, IOException
	{
		String fieldName=null;
		UnknownJSonReadWritable unknownObject = null;
		@SuppressWarnings("rawtypes")
		ArrayList unknownArray=null;
		Object o=null;
		
		Enumeration<String> e = mUnknownObjects.keys();
		while (e.hasMoreElements())
		{
			fieldName=e.nextElement().toString();
			unknownObject = mUnknownObjects.get(fieldName);
			WriteJSonWritable(jg,fieldName, unknownObject);
		}
		
		Enumeration<String> e1 = mUnknownArrays.keys();
		while (e1.hasMoreElements())
		{
			fieldName=e1.nextElement().toString();
			unknownArray = mUnknownArrays.get(fieldName);
			WriteJSonArray(jg,fieldName, unknownArray);
		}
		
		Enumeration<String> e2 = mUnknownFields.keys();
		while (e2.hasMoreElements())
		{
			fieldName=e2.nextElement().toString();
			o = mUnknownFields.get(fieldName);
			if (o instanceof Integer) jg.writeNumberField(fieldName, (Integer)o);
			else if (o instanceof Long) jg.writeNumberField(fieldName, (Long) o);
			else if (o instanceof Double) jg.writeNumberField(fieldName, (Double)o);
			else if (o instanceof Boolean) jg.writeBooleanField(fieldName, (Boolean)o);
			else if (o instanceof String) jg.writeStringField(fieldName, o.toString());
		}
	}

	@SuppressWarnings("rawtypes")
	private void WriteJSonArray(JsonGenerator jg,String fieldName,ArrayList array) throws JsonGenerationException, IOException
	{
		if (array !=null)
		{
			if (fieldName!=null)jg.writeFieldName(fieldName);
			jg.writeStartArray();
			Object o = null;
			Iterator i = array.iterator();
			while (i.hasNext())
			{
				o=i.next();
				if (o instanceof Integer) jg.writeNumber((Integer) o);
				else if (o instanceof Long) jg.writeNumber((Long) o);
				else if (o instanceof Double) jg.writeNumber((Double) o);
				else if (o instanceof Boolean) jg.writeBoolean((Boolean) o);
				else if (o instanceof String) jg.writeString(o.toString());
				else if (o instanceof ArrayList) WriteJSonArray(jg,null,(ArrayList) o);
				else if (o instanceof JSonReadWritable)	((JSonReadWritable)o).WriteToJsonGenerator(jg); 
			}
			jg.writeEndArray();
		}

	}
	
	/**
	 * A null value leaves the field out entirely rather than writing a JSON null.
	 */
	protected void WriteStringField(JsonGenerator jg,String fieldName,String fieldValue) throws JsonGenerationException,IOException
	{
		if (fieldValue!=null)
		{
			jg.writeStringField(fieldName, fieldValue);
		}
	}

	/**
	 * Writes the name and then the nested object. A null writable leaves the name out too, so no
	 * field name is left without a value.
	 */
	protected void WriteJSonWritable(JsonGenerator jg,String fieldName,JSonReadWritable writable) throws JsonGenerationException,IOException
	{
		if (writable != null)
		{
			jg.writeFieldName(fieldName);
			writable.WriteToJsonGenerator(jg);
		}
		
	}
	
	protected void WriteJSonIntField(JsonGenerator jg,String fieldName,int value)throws JsonGenerationException,IOException
	{
		jg.writeNumberField(fieldName, value);
	}
	
	/**
	 * Leaves the field out when it equals the default: value 0 with default 0 writes nothing,
	 * while value 5 writes "name":5.
	 */
	protected void WriteJSonIntField(JsonGenerator jg,String fieldName,int value,int defaultValue) throws JsonGenerationException,IOException
	{
		if (value!=defaultValue)
		{
			WriteJSonIntField(jg, fieldName, value);
		}
	}
	
	/**
	 * Same omission rule as the int version: true with default false writes the field, and false
	 * with default false does not.
	 */
	protected void WriteJSonBooleanField(JsonGenerator jg,String fieldName,boolean value,boolean defaultValue)  throws JsonGenerationException,IOException
	{
		if (value!=defaultValue)
		{
			WriteJSonBooleanField(jg,fieldName,value);
		}
		
	}
	protected void WriteJSonBooleanField(JsonGenerator jg,String fieldName,boolean value) throws JsonGenerationException,IOException
	{
		jg.writeBooleanField(fieldName, value);
	}
	
	
}
