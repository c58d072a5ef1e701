package be.jalrovan.doip.ethernet;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 
 * Holds an overview of the CentraleConnection objects in this central unit.
 * A CentraleConnection represents a link of this central unit to another central unit.
 *
 */
class CentraleConnectionMap implements Map<Integer, CentraleConnection> {
	
    // a Map containing a mapping of central unit numbers to the CentraleConnection objects
	private Map<Integer, CentraleConnection> centraleConnections;

	/**
	 * Constructor of the CentraleConnectionMap class
	 */
	public CentraleConnectionMap() {
		this.centraleConnections = new TreeMap<Integer, CentraleConnection>();
	}

	public int size() {
		return this.centraleConnections.size();
	}

	public boolean isEmpty() {
		return this.centraleConnections.isEmpty();
	}

	public boolean containsKey(Object key) {
		if (key instanceof Number) {
			return this.centraleConnections.containsKey(((Number) key).intValue());
		} else {
			return false;
		}
	}

	public boolean containsValue(Object value) {
		return this.centraleConnections.containsValue(value);
	}

	public CentraleConnection get(Object key) {
		if (key instanceof Number) {
			return this.centraleConnections.get(((Number) key).intValue());
		} else {
			return null;
		}
	}

	public CentraleConnection put(Integer key, CentraleConnection value) {
		return this.centraleConnections.put(key, value);
	}

	public CentraleConnection remove(Object key) {
		if (key instanceof Number) {
			return this.centraleConnections.remove(((Number) key).intValue());
		} else {
			return null;
		}
	}

	public void putAll(Map<? extends Integer, ? extends CentraleConnection> m) {
		this.centraleConnections.putAll(m);
	}

	public void clear() {
		this.centraleConnections.clear();
	}

	public Set<Integer> keySet() {
		return this.centraleConnections.keySet();
	}

	public Collection<CentraleConnection> values() {
		return this.centraleConnections.values();
	}

	public Set<Map.Entry<Integer, CentraleConnection>> entrySet() {
		return this.centraleConnections.entrySet();
	}

}
