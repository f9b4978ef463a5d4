/*
 * Adapts a Bundle to ReaderInterface, returning the caller's default whenever the bundle is null
 * or holds no value for the name.
 */
package ua.taltetec.helpers;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BundleReader implements ReaderInterface {
	private Bundle mReader = null;

	// ****************************************************************** BundleReader
	public BundleReader(Bundle iReader) {
		mReader = iReader;
	}

	// ****************************************************************** ReaderInterface
	@Override
	public int getInteger(String iName, int iDefaultValue) {
		return (mReader != null) ? mReader.getInt(iName, iDefaultValue) : iDefaultValue;
	}

	@Override
	public boolean getBoolean(String iName, boolean iDefaultValue) {
		return (mReader != null) ? mReader.getBoolean(iName, iDefaultValue) : iDefaultValue;
	}

	@Override
	public String getString(String iName, String iDefaultValue) {
		String Result = iDefaultValue;
		if (mReader != null) {
			Result = mReader.getString(iName);
			if (Result == null) {
				Result = iDefaultValue;
			}
		}

		return Result;
	}

	@Override
	public List<String> getList(String iName, List<String> iDefaultValue, String iDivider) {
		List<String> Result = iDefaultValue;
		try {
			String DataString = mReader.getString(iName);
			if (DataString != null) {
				Result = new ArrayList<String>();
				if (!Helpers.stringToStrings(DataString, Helpers.isEmpty(iDivider) ? ";" : iDivider, Result)) {
					Result = iDefaultValue;
				}
			}
		} catch (Exception e) {
			Result = iDefaultValue;
		}

		return Result;
	}
}
