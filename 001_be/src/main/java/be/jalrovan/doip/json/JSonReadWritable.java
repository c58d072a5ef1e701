package be.jalrovan.doip.json;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.json.exceptions.UnexpectedTokenException;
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
import java.util.List;

/**
 * base class for Json read/writeable objects
 */
public abstract class JSonReadWritable{
	private int indent = 0;
	/**
	 * Fields this class does not handle are kept here, grouped by kind, so that
	 * writeToJsonGenerator can write them out again.
	 */
	private Hashtable mUnknownFields = new Hashtable();
	private Hashtable mUnknownObjects = new Hashtable();
	private Hashtable mUnknownArrays = new Hashtable();

	/**
	 * Read this object from json parser.
	 * @param jp Json parser.
	 * @throws IOException
	 * @throws UnexpectedTokenException
	 */
	public void readFromJsonParser(JsonParser jp) throws IOException, UnexpectedTokenException{
		// The next token must be START_OBJECT. Tokens are then read up to the matching END_OBJECT,
		// and readFieldFromJsonParser must advance past each field's value.
		try{
			checkStartObjectToken(jp);

			while(jp.nextToken() != JsonToken.END_OBJECT){
				String fieldName = jp.getCurrentName();
				if(fieldName == null){
					continue;
				}
				this.readFieldFromJsonParser(fieldName,jp);
			}
		}catch(JsonParseException e){
			TDSMain.cu.log.error("JSon parse exception while reading JsonReadWritable");
			throw e;
		} catch(UnexpectedTokenException e) {
			// A null where an object was expected ends reading through HandleReadNullValue. Any
			// other unexpected token is passed on to the caller.
			if(e.getToken() == JsonToken.VALUE_NULL)
				HandleReadNullValue();
			else
				throw e;
		}
	}

	/**
	 * Default handler for unexpected null values. The default action is to do nothing.
	 */
	protected void HandleReadNullValue() {
	}

	/**
	 * Read an array of objects, each created by the generator, until the end of the array.
	 * @param jp Json parser.
	 * @param generator Generator for the array elements.
	 * @return List of read elements.
	 */
	public static List readArrayFromParser(JsonParser jp, JSonReadableGenerator generator) throws IOException, UnexpectedTokenException
	{
		// The parser may already be on START_ARRAY or one token before it.
		if(jp.getCurrentToken() != JsonToken.START_ARRAY && jp.nextToken() != JsonToken.START_ARRAY) throw new UnexpectedTokenException(jp.getCurrentToken());

		List descriptions = new ArrayList();

		try
		{
			// This loop only ends through an exception. When an element read meets END_ARRAY
			// instead of START_OBJECT, the list is returned, so an empty array gives an empty
			// list. A null element is still added as a fresh instance.
			while(true)
			{
				JSonReadWritable instance = generator.generateInstance();
				instance.readFromJsonParser(jp);
				descriptions.add(instance);
			}
		}catch(UnexpectedTokenException e){
			if(e.getToken() != JsonToken.END_ARRAY) throw e;
			else return descriptions;
		}
	}

	protected void checkStartObjectToken(JsonParser jp) throws JsonParseException,
			IOException, UnexpectedTokenException {
		try {
			// Runtime exceptions are caught by the last handler and ignored, and reading then goes
			// on from wherever the parser stopped.
			if(jp.nextToken() != JsonToken.START_OBJECT) throw new UnexpectedTokenException(jp.getCurrentToken());
		} catch (UnexpectedTokenException e) {
			throw e;
		} catch(SocketTimeoutException ste){
			throw ste;
		}catch(JsonParseException jpe){
			throw jpe;
		}catch(IOException ioe){
			throw ioe;
		}catch(Exception exep) {
		}
	}

	private void printIndent(String str)
	{
		// Prints indent + 1 levels of three spaces, so the top level is already indented once.
		for(int i=0;i<=this.indent;i++)
			System.out.print("   ");
		System.out.print(str);
	}

	private void printIndentLn(String str)
	{
		for(int i=0;i<=this.indent;i++)
			System.out.print("   ");
		System.out.println(str);
	}

	protected void printObjectFromParser(JsonParser jp) throws JsonParseException, IOException
	{
		// isValue alternates between printing a field's name and printing its value. Nested
		// objects and arrays reset it.
		boolean isValue = false;
		System.out.println();
		printIndentLn("{");
		indent++;
		while(jp.nextToken() != JsonToken.END_OBJECT)
		{
			if(jp.getCurrentToken() == JsonToken.START_OBJECT){
				this.printObjectFromParser(jp);
				isValue = false;
			}else{

				if(jp.getCurrentToken() == JsonToken.START_ARRAY){
					this.printArrayFromParser(jp);
					isValue = false;
				}else{
					if(isValue == false)
					{
						this.printIndent(jp.getCurrentName() + ": ");
						isValue = true;
					}else
					{
						System.out.println(jp.getText() + ",");
						isValue = false;
					}
				}
			}
		}
		indent--;
		this.printIndentLn("},");
	}

	private void printArrayFromParser(JsonParser jp) throws JsonParseException, IOException {
		boolean isValue = false;
		System.out.println();
		printIndentLn("[");
		indent++;
		while(jp.nextToken() != JsonToken.END_ARRAY)
		{
			if(jp.getCurrentToken() == JsonToken.START_OBJECT){
				this.printObjectFromParser(jp);
				isValue = false;
			}else{

				if(jp.getCurrentToken() == JsonToken.START_ARRAY){
					this.printArrayFromParser(jp);
					isValue = false;
				}else{
					if(isValue == false)
					{
						this.printIndentLn(jp.getText() + ",");
					}else
					{
						System.out.println(jp.getText() + ",");
					}
				}
			}
		}
		indent--;
		this.printIndentLn("],");
	}

	/**
	 * Advances to the value of field and stores it by type. JSON null is dropped, so that field is
	 * not written back.
	 */
	protected void readUnknownField(String field, JsonParser jp) throws JsonParseException,
			IOException {
		try{
			if(jp.nextToken() == JsonToken.START_OBJECT){
				UnknownJSonReadWritable unKnown = readUnknownObjectFromJsonParser(jp);
				this.mUnknownObjects.put(field,unKnown);
			}else if(jp.getCurrentToken() == JsonToken.START_ARRAY){
				// START_ARRAY has already been consumed here, so the variant that starts after
				// that token is used.
				List l = this.readArrayFromJsonParserStartTokenRead(jp);
				this.mUnknownArrays.put(field,l);
			}else if(jp.getCurrentToken() == JsonToken.VALUE_STRING){
				String val = jp.getValueAsString();
				this.mUnknownFields.put(field, val);
			}else if(jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT){
				Number n = readUnknownNumberFromJsonParser(jp,false);
				this.mUnknownFields.put(field, n);
			}else if(jp.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT){
				Number n = readUnknownNumberFromJsonParser(jp,true);
				this.mUnknownFields.put(field, n);
			}else if(jp.getCurrentToken() == JsonToken.VALUE_FALSE){
				this.mUnknownFields.put(field, new Boolean(false));
			}else if(jp.getCurrentToken() == JsonToken.VALUE_TRUE){
				this.mUnknownFields.put(field, new Boolean(true));
			}else if(jp.getCurrentToken() == JsonToken.VALUE_NULL){
				// null values are not stored
			}else{
				TDSMain.cu.log.error("unknown jsonToken");
			}
		}catch(UnexpectedTokenException e){
			// An unexpected token is only logged. The field is lost and reading of the enclosing
			// object continues.
			TDSMain.cu.log.error("Unexpected token while reading unknown fields", e);
		}
	}

	private UnknownJSonReadWritable readUnknownObjectFromJsonParser(JsonParser jp) throws JsonParseException,
			IOException, UnexpectedTokenException {
		UnknownJSonReadWritable unKnown = new UnknownJSonReadWritable();
		unKnown.readFromJsonParser(jp);
		return unKnown;
	}

	/**
	 * The parser must be on START_ARRAY, and reading stops at the matching END_ARRAY. Null
	 * elements are logged as unknown and skipped.
	 */
	private List readArrayFromJsonParserStartTokenRead(JsonParser jp) throws JsonParseException, IOException, UnexpectedTokenException {
		List l = new ArrayList();
		while(jp.nextToken() != JsonToken.END_ARRAY){
			if(jp.getCurrentToken() == JsonToken.START_OBJECT){
				// UnknownJSonReadWritable skips the start-token check, so it can read an object
				// whose START_OBJECT is already current.
				UnknownJSonReadWritable uk = this.readUnknownObjectFromJsonParser(jp);
				l.add(uk);
			}else if(jp.getCurrentToken() == JsonToken.START_ARRAY){
				l.add(this.readArrayFromJsonParserStartTokenRead(jp));
			}else if(jp.getCurrentToken() == JsonToken.VALUE_STRING){
				l.add(jp.getValueAsString());
			}else if(jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT){
				Number n = readUnknownNumberFromJsonParser(jp,false);
				l.add(n);
			}else if(jp.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT){
				Number n = readUnknownNumberFromJsonParser(jp,true);
				l.add(n);
			}else if(jp.getCurrentToken() == JsonToken.VALUE_FALSE){
				l.add(new Boolean(false));
			}else if(jp.getCurrentToken() == JsonToken.VALUE_TRUE){
				l.add(new Boolean(true));
			}else{
				TDSMain.cu.log.warn("unknown jsonToken in array");
			}
		}
		return l;
	}


	public List readArrayFromJsonParser(JsonParser jp) throws JsonParseException,IOException, UnexpectedTokenException {
		List l = new ArrayList();
		// If the next token is not START_ARRAY, that token is consumed anyway and an empty list is
		// returned without error.
		if(jp.nextToken() != JsonToken.START_ARRAY){
			return l;
		}
		return this.readArrayFromJsonParserStartTokenRead(jp);
	}

	/**
	 * Integers are read as Integer first, and a value that getValueAsInt rejects is read again as
	 * a Long. A failed double read returns null.
	 */
	private Number readUnknownNumberFromJsonParser(JsonParser jp, boolean isFloat) throws JsonParseException,
			IOException {
		Number n = null;
		if(isFloat){
			try{
				double d = jp.getValueAsDouble();
				n = new Double(d);
			}catch(Exception e){

			}
		}else{
			try{
				int i = jp.getValueAsInt();
				n = new Integer(i);
			}catch(Exception e){
				long l = jp.getValueAsLong();
				n = new Long(l);
			}
		}
		return n;
	}

	/**
	 * Read field from Json.
	 * @param fieldName Field name.
	 * @param jp Json parser.
	 * @throws java.io.IOException
	 * @throws UnexpectedTokenException
	 */
	public abstract void readFieldFromJsonParser(String fieldName, JsonParser jp) throws IOException, UnexpectedTokenException;

	/**
	 * Write this object to jsonGenerator.
	 * @param jg jsonGenerator.
	 */
	public final void writeToJsonGenerator(JsonGenerator jg){
		// A null generator writes nothing.
		if(jg == null){
			return;
		}



		// Known fields are written first, then unknown ones. Generation errors are logged here and
		// not rethrown.
		try
		{
			jg.writeStartObject();
			writeFieldsToJson(jg);
			writeUnknownFieldsToJson(jg);
			jg.writeEndObject();
		}
		catch(JsonGenerationException e)
		{
			TDSMain.cu.log.warn("JsonGenerationException in WriteToJson");
		}
		catch(IOException e)
		{
			TDSMain.cu.log.warn("IOException in WriteToJson");
		}
	}

	/**
	 * Unknown objects are written first, then arrays, then scalars. Within each group the order
	 * follows Hashtable enumeration, not input order.
	 */
	private void writeUnknownFieldsToJson(JsonGenerator jg)throws JsonGenerationException, IOException {
		String field = null;
		UnknownJSonReadWritable uk = null;
		List l = null;
		Object o = null;

		Enumeration keysObjects = this.mUnknownObjects.keys();
		while(keysObjects.hasMoreElements()){
			field = keysObjects.nextElement().toString();
			uk = (UnknownJSonReadWritable)this.mUnknownObjects.get(field);
			this.writeJSonWritable(jg, field, uk);
		}

		Enumeration keysArrays = this.mUnknownArrays.keys();
		while(keysArrays.hasMoreElements()){
			field = keysArrays.nextElement().toString();
			l = (List)this.mUnknownArrays.get(field);
			this.writeJSonArray(jg, field, l);
		}

		Enumeration keysField = this.mUnknownFields.keys();
		while(keysField.hasMoreElements()){
			field = keysField.nextElement().toString();
			o = this.mUnknownFields.get(field);
			if(o instanceof Integer){
				jg.writeNumberField(field, ((Integer)o).intValue());
			}else if(o instanceof Long){
				jg.writeNumberField(field, ((Long)o).longValue());
			}else if(o instanceof Double){
				jg.writeNumberField(field, ((Double)o).doubleValue());
			}else if(o instanceof Boolean){
				jg.writeBooleanField(field, ((Boolean)o).booleanValue());
			}else if(o instanceof String){
				jg.writeStringField(field, o.toString());
			}
		}


	}

	/**
	 * A null list writes nothing. A null field name writes a bare array, as nested arrays need.
	 * Null elements are skipped, and other unmatched elements are written as their toString text.
	 */
	public void writeJSonArray(JsonGenerator jg, String field, List listItem) throws JsonGenerationException, IOException {
		if(listItem != null){
			if(field != null){
				jg.writeFieldName(field);
			}
			jg.writeStartArray();
			Iterator i = listItem.iterator();
			Object o;
			while(i.hasNext()){
				o = i.next();
				if(o instanceof Integer){
					jg.writeNumber(((Integer)o).intValue());
				}else if(o instanceof Long){
					jg.writeNumber(((Long)o).longValue());
				}else if(o instanceof Double){
					jg.writeNumber(((Double)o).doubleValue());
				}else if(o instanceof Boolean){
					jg.writeBoolean(((Boolean)o).booleanValue());
				}else if(o instanceof List){
					this.writeJSonArray(jg, null,(List)o);
				}else {
					if(o instanceof JSonReadWritable){
						((JSonReadWritable)o).writeToJsonGenerator(jg);
					}else{
						if(o != null){
							jg.writeString(o.toString());	
						}
						
					}
				}


			}
			jg.writeEndArray();
		}


	}


	/**
	 * Write string jJson if fieldValue is not null.
	 * @param jg Json generator.
	 * @param field Field name.
	 * @param fieldValue Field value.
	 * @throws JsonGenerationException
	 * @throws java.io.IOException
	 */
	protected void writeJsonStringField(JsonGenerator jg, String field, String fieldValue) throws JsonGenerationException, IOException {
		if(fieldValue != null){
			writeJsonNullableStringField(jg, field, fieldValue);
		}
	}


	/**
	 * Nothing is written when field is null. A null fieldValue is still passed on to
	 * writeStringField.
	 */
	protected void writeJsonNullableStringField(JsonGenerator jg, String field, String fieldValue) throws JsonGenerationException, IOException {
		if(field != null){
			jg.writeStringField(field, fieldValue);	
		}
		
	}

	/**
	 * Write field name and field values in json. Nothing is written if the field value is null.
	 * @param jg Json generator.
	 * @param field Field name.
	 * @param fieldValue Field value.
	 * @throws JsonGenerationException
	 * @throws java.io.IOException
	 */
	protected void writeJSonWritable(JsonGenerator jg, String field, JSonReadWritable fieldValue) throws JsonGenerationException, IOException {
		if(fieldValue != null){
			jg.writeFieldName(field);
			fieldValue.writeToJsonGenerator(jg);
		}
	}


	/**
	 * Write an int value to a Json field. A value cannot be null, so this function is not nullable.
	 * @param jg Json generator.
	 * @param fieldName Field name.
	 * @param val Value.
	 * @throws JsonGenerationException
	 * @throws java.io.IOException
	 */
	protected void writeJSonIntField(JsonGenerator jg, String fieldName, int val) throws JsonGenerationException, IOException {
		jg.writeNumberField(fieldName, val);
	}

	protected void writeJSonLongField(JsonGenerator jg, String fieldName, long val) throws JsonGenerationException, IOException {
		jg.writeNumberField(fieldName, val);
	}
	/**
	 * The field is left out entirely when val equals notval.
	 */
	protected void writeJSonLongField(JsonGenerator jg, String fieldName, long val, long notval) throws JsonGenerationException, IOException {
		if(val != notval)
			this.writeJSonLongField(jg, fieldName, val);
	}

	/**
	 * Write an int value to a Json field. Do not write field when value is the default value.
	 * @param jg Json generator.
	 * @param fieldName Field name.
	 * @param val Value.
	 * @param defaultVal Value which won't be written.
	 * @throws JsonGenerationException
	 * @throws java.io.IOException
	 */
	protected void writeJSonIntField(JsonGenerator jg, String fieldName, int val, int defaultVal) throws JsonGenerationException, IOException {
		if(val != defaultVal){
			writeJSonIntField(jg, fieldName, val);
		}
	}

	/**
	 * Write an int value to a Json field.
	 * Write null value if the value is the default value.
	 * @param jg Json generator.
	 * @param fieldName Field name.
	 * @param val Value.
	 * @param defaultVal Value which is written as null.
	 * @throws JsonGenerationException
	 * @throws java.io.IOException
	 */
	protected void writeJSonNullableIntField(JsonGenerator jg, String fieldName, int val, int defaultVal) throws JsonGenerationException, IOException {
		if(val != defaultVal){
			writeJSonIntField(jg, fieldName, val);
		}else{
			writeJSonNullFied(jg, fieldName);
		}
	}

	/**
	 * Write a null value.
	 * @param jg Json generator.
	 * @param fieldName Field name.
	 * @throws JsonGenerationException
	 * @throws java.io.IOException
	 */
	public void writeJSonNullFied(JsonGenerator jg, String fieldName) throws JsonGenerationException, IOException {
		jg.writeNullField(fieldName);
	}

	/**
	 * Write a boolean to Json. Don't write boolean when value is the default value.
	 * @param jg Json generator.
	 * @param field Field name.
	 * @param fieldValue Field value.
	 * @param defaultValue Don't write when value is this value.
	 * @throws JsonGenerationException
	 * @throws java.io.IOException
	 */
	protected void writeJSonBooleanField(JsonGenerator jg, String field, boolean fieldValue, boolean defaultValue) throws JsonGenerationException, IOException {
		if(fieldValue != defaultValue){
			writeJSonBooleanField(jg, field, fieldValue);
		}
	}

	/**
	 * Write a boolean to Json.
	 * @param jg Json generator.
	 * @param field Field name.
	 * @param fieldValue Field value.
	 * @throws JsonGenerationException
	 * @throws java.io.IOException
	 */
	protected void writeJSonBooleanField(JsonGenerator jg, String field, boolean fieldValue) throws JsonGenerationException, IOException {
		jg.writeBooleanField(field, fieldValue);
	}

	protected abstract void writeFieldsToJson(JsonGenerator jg) throws JsonGenerationException, IOException;
}
