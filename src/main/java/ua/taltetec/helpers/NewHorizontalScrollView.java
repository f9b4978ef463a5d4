package ua.taltetec.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * Scroll view that can stop drawing its own content and its children while the paint lock is set
 * or it is not VISIBLE.
 */
public class NewHorizontalScrollView extends HorizontalScrollView {
	private boolean	mPaintLockedFlag = false;		//true - блокировка отрисовки

	public NewHorizontalScrollView(Context iContext) {
		super(iContext);
	}
	
	public NewHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public NewHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	//Вызывается для нарисовано View
	@Override
	protected void onDraw(Canvas canvas) {
		// In the layout editor it always draws, ignoring the lock and visibility, so the preview
		// is never blank.
		if ((isInEditMode()) || ((!isPaintLocked()) && (this.isVisible()) && (canvas != null))) {
			super.onDraw(canvas);
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if ((isInEditMode()) || ((!isPaintLocked()) && (this.isVisible()) && (canvas != null))) {
			super.dispatchDraw(canvas);
		}
	}

	/**
	 * Определяет видимый элемент из View или нет
	 * @return true в случае если элемент видим
	 */
	public boolean isVisible() {
		return (this.getVisibility() == View.VISIBLE);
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
	
}
