package be.jalrovan.doip.json;

import be.jalrovan.doip.json.exceptions.UnexpectedTokenException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for Json readable lists of objects.
 */
public abstract class JSonReadableList extends JSonReadable{
	private List mDescriptions;
	private boolean mUniqueElements = false;
	
	public JSonReadableList() {
		mDescriptions = new ArrayList();
	}
	
	public JSonReadableList(boolean uniqueElements) {
		this();
		mUniqueElements = uniqueElements;
	}

	@Override
    public void readFromJsonParser(JsonParser jp) throws IOException, UnexpectedTokenException {
        // Replaces the whole list with what was read. The parser may be on START_ARRAY or one
        // token before it.
        mDescriptions = readArrayFromParser(jp, getJSonReadableGenerator());
	}

    protected abstract JSonReadableGenerator getJSonReadableGenerator();

	/**
	 * Convert list to hashtable, keyed by the hash code of each element.
	 * @return Hashtable with the list elements.
	 */
	public Hashtable getHashtable() {
        Hashtable ht = new Hashtable();
		Iterator i = mDescriptions.iterator();
		Object description;
		
		while(i.hasNext()) {
			description = i.next();
			
			// With unique elements, an element whose hash code is already a key is stored under
			// the first free key from the current table size up. For example, two elements with equal hash h in an
			// empty table give keys h and 1. Without unique elements, the later one replaces the
			// earlier.
			if (mUniqueElements) {				
				if (ht.containsKey(new Integer(description.hashCode()))) {
					int key = ht.size();
					while (ht.containsKey(new Integer(key))) {
						key++;
					}
					ht.put(new Integer(key), description);
				} else {
					ht.put(new Integer(description.hashCode()), description);
				}
			} else {
				ht.put(new Integer(description.hashCode()), description);
			}
		}
		
		return ht;
	}

	/**
	 * Read field from Json.
	 * @param fieldName Field name.
	 * @param jp Json parser.
	 */
	@Override
    public void readFieldFromJsonParser(String fieldName, JsonParser jp){}
	
	public abstract URL getUrl() throws MalformedURLException;
}
