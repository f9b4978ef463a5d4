/*
 * Contract for writing list, string, boolean and integer values under keys, then committing them.
 */
package ua.taltetec.helpers;

import java.util.List;

public interface WriterInterface {
	void putList(String key, List<String> list, String separator);

	void putString(String key, String value);

	void putBoolean(String key, boolean value);

	void putInteger(String key, int value);

	void commit();
}
