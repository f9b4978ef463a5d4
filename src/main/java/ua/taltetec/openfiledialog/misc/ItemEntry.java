package ua.taltetec.openfiledialog.misc;

import java.util.AbstractMap;

/**
 * A key and value pair used as a list item, for example a row image with its text or an index
 * with its payload. Equality, hash code and "key=value" text follow Map.Entry.
 */
public class ItemEntry<K, V> extends AbstractMap.SimpleEntry<K, V> {
	public ItemEntry(K key, V value) {
		super(key, value);
	}
}
