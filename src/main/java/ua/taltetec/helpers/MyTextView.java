/*
 * A TextView whose drawing can be switched off by a paint-lock flag, checked in onDraw and
 * dispatchDraw. setTextColor and refresh skip calls that would change nothing or draw while
 * locked.
 */
package ua.taltetec.helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import ua.taltetec.common.CommonHelper;

public class MyTextView extends TextView {
	private boolean mPaintLockedFlag = false;		//true - блокировка отрисовки

	public MyTextView(Context iContext) {
		super(iContext);
		init();
	}
	
	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		
		init();
	}
	
	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}
	
	protected void init() {
		CommonHelper.setLayerTypeToSoftware(this);
	}
	
	@Override
	protected void onDraw(Canvas iCanvas) {
		// Only the text drawing is skipped; the background that View.draw paints before onDraw is
		// not affected.
		if (!isPaintLocked()) {
			super.onDraw(iCanvas);
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas iCanvas) {
		if (!this.isPaintLocked()) {
			super.dispatchDraw(iCanvas);
		}
	}
	
	/**
	 * Определяет нужно ли нарисовать элемент или нет
	 * @return true в случае если не нужно рисовать
	 */
	public boolean isPaintLocked() {
		return(mPaintLockedFlag);
	}
	
	public void setPaintLocked(boolean iValue) {
		mPaintLockedFlag = iValue;
	}
	
	/**
	 * Получение текущего цвета текста
	 * @return цвет текста
	 */
	public int getTextColor() {
		ColorStateList textColor = this.getTextColors();
		// Resolves the color for the current drawable state, with 0 if no state matches, and white
		// only when there is no color list.
		return textColor != null ? textColor.getColorForState(getDrawableState(), 0) : Color.WHITE;
	}
	
	@Override
	public void setTextColor(int color) {
		// Compares against the state-resolved color, so a ColorStateList whose current color
		// already matches is left in place.
		if (getTextColor() != color) {
			super.setTextColor(color);
		}
	}
	
	public void refresh() {
		if (!isPaintLocked()) {
			postInvalidate();
		}
	}
	
	
}
