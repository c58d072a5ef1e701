package be.jalrovan.doip.json;

import be.jalrovan.TDSMain;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

/**
 * Base class for Json objects which cannot be read by this parser
 */
public abstract class JSonWritable  extends JSonReadWritable{

	/**
	 * Only logs a warning. The field's value is not consumed from the parser.
	 */
	@Override
    public void readFieldFromJsonParser(String fieldName, JsonParser jp) throws IOException {
        TDSMain.cu.log.warn("JSonWritable, unable to read field, for JSonWritable");
	}
}
