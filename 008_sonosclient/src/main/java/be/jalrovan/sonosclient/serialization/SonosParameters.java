/*
 * Holds a message's parameters keyed by SonosParameter, for SonosSerializer to write as XML
 * elements. Being a HashMap, it yields entries in no fixed order, and setting a key again replaces
 * its value.
 */
package be.jalrovan.sonosclient.serialization;

import be.jalrovan.sonosclient.protocol.SonosParameter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SonosParameters
{
    private Map propertiesMap = new HashMap();

    public boolean isEmpty()
    {
        return propertiesMap.isEmpty();
    }

    public Object set(SonosParameter key, Object value)
    {
        return propertiesMap.put(key, value);
    }

    public Iterator entryIterator()
    {
        return propertiesMap.entrySet().iterator();
    }
}
