// Stands in for kankan.wheel.widget.adapters.NumericWheelAdapter (android-wheel library), not served by any registry.
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * The numbers min..max, formatted with an optional String.format pattern such as "%02d".
 */
public class NumericWheelAdapter {
	private final int mMinValue;
	private final int mMaxValue;
	private final String mFormat;

	public NumericWheelAdapter(Context iContext, int iMinValue, int iMaxValue) {
		this(iContext, iMinValue, iMaxValue, null);
	}

	public NumericWheelAdapter(Context iContext, int iMinValue, int iMaxValue, String iFormat) {
		mMinValue = iMinValue;
		mMaxValue = iMaxValue;
		mFormat = iFormat;
	}

	public int getItemsCount() {
		return mMaxValue - mMinValue + 1;
	}

	public String getItemText(int iIndex) {
		int value = mMinValue + iIndex;
		return mFormat != null ? String.format(mFormat, value) : Integer.toString(value);
	}
}
