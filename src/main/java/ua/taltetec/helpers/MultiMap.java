package ua.taltetec.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Map from a key to the list of values put under it, in the order they were put.
 */
public class MultiMap<K, V> {
	private HashMap<K, List<V>> mMap = new HashMap<K, List<V>>();

	public void put(K key, V value) {
		List<V> values = mMap.get(key);
		if (values == null) {
			values = new ArrayList<V>();
			mMap.put(key, values);
		}
		values.add(value);
	}

	/**
	 * Returns the stored list itself, so changes to it (sorting, for example) are kept, or null
	 * for a key that was never put.
	 */
	public List<V> get(K key) { return mMap.get(key); }
	public Set<K> keySet() { return mMap.keySet(); }
	public void clear() { mMap.clear(); }
}
