/*
 * Draws one line of text on a custom View, centred horizontally with its baseline resting just
 * above the bottom padding. onMeasure asks for the text width and font height plus padding, at
 * least the stored minimum (one space by default), and stores the x and baseline that drawControl
 * then uses from onDraw. Setters change the shared TextPaint and call refresh. Like both draw
 * callbacks, refresh does nothing while painting is locked or the view is not VISIBLE.
 */
package ua.taltetec.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import ua.taltetec.common.CommonHelper;

public class DynamicTextView extends View {
	private boolean		 		mPaintLockedFlag = false;						//lock/unlock painting flag
	private String 				mText = " ";									//текст элемента
	private TextPaint			mTextPaint = new TextPaint();					//текстовый стиль элемента
	private Paint				mBkgPaint = new Paint();						//стиль бкг элемента
	private int					mMinWidth = 1;									//минимальная ширина элемента (для wrap_content)
	private int					mMinHeight = 1;									//минимальная высота элемента (для wrap_content)
	private float				mShadowRadius = 0.0f;							//радиус тени текста
	private float				mShadowDx = 0.0f, mShadowDy = 0.0f;				//смещение тени текста
	private int					mTextShadowColor = 0;							//цвет тени текста
	private int					mTextX = 0, mTextY = 0;							//координаты отрисовки текста
	private int					mTextWidth = 0, mTextHeight = 0;				//ширина/высота отрисованного текста
	private Rect				mBoundsRect = new Rect();						//размеры холста
	
	public DynamicTextView(Context iContext) {
		super(iContext);
		init();
	}

	public DynamicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DynamicTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	protected void init() {
		CommonHelper.setLayerTypeToSoftware(this);
		
		mTextX = 0;
		mTextY = 0;
		mTextWidth = 0;
		mTextHeight = 0;
		
		setTextColor(Color.WHITE);
		setTextSize(18.0f);
		// Color 0 equals Color.TRANSPARENT, so the paint gets no shadow here and only the stored
		// shadow fields are zeroed.
		setShadowLayer(0.0f, 0.0f, 0.0f, 0);
		Typeface tf = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
		if (tf != null) {
			mTextPaint.setTypeface(tf);
		}
		mTextPaint.setAntiAlias(true);
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setTextAlign(Align.CENTER);
		mTextPaint.setUnderlineText(false);
		mTextPaint.setShader(null);
		// This overrides the 18 set through setTextSize above, without a refresh, so a new view
		// starts at size 16.
		mTextPaint.setTextSize(16);
		
		mBkgPaint.setColor(Color.TRANSPARENT);
		mBkgPaint.setStyle(Paint.Style.FILL);
		
		// The minimum is one space in the final paint, so empty text still measures to a nonzero
		// box under wrap_content.
		mMinWidth = (int)mTextPaint.measureText(" ");
		mMinHeight = Helpers.getTextHeight(" ", mTextPaint);
	}
	
	//Вызывается для нарисовано View
	@Override
	protected void onDraw(Canvas canvas) {
		// Skipped while locked, hidden or given no canvas; changes made meanwhile appear only at a
		// later invalidate.
		if ((!isPaintLocked()) && (this.isVisible()) && (canvas != null)) {
			drawControl(canvas);
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if ((!isPaintLocked()) && (this.isVisible()) && (canvas != null)) {
			super.dispatchDraw(canvas);
		}
	}

	/**
	 * mTextX and mTextY are set only in onMeasure. Before the first measure, text is drawn at the
	 * view's own top-left corner plus scroll.
	 */
	public void drawControl(Canvas canvas) {
		//отрисовка текста
		canvas.drawText(getText(), this.getScrollX() + getTextX(), this.getScrollY() + getTextY(), mTextPaint);
	}
	
	/**
	 * postInvalidate queues the redraw on the UI thread, so setters may run on other threads.
	 * While locked or not VISIBLE the request is dropped, not deferred.
	 */
	public void refresh() {
		if ((!isPaintLocked()) && (this.isVisible())) {
			postInvalidate();
		}
	}
	
	/**
	 * Определяет видимый элемент из View или нет
	 * @return true в случае если элемент видим
	 */
	public boolean isVisible() {
		return (this.getVisibility() == View.VISIBLE);
	}
	
	public boolean isPaintLocked() { return(mPaintLockedFlag); }
	public void setPaintLocked(boolean iValue) {
		mPaintLockedFlag = iValue;
	}
	
	public String getText() {
		return(mText);
	}
	
	public void setText(String text) {
		setText(text, true);
	}

	/**
	 * Returns true only for non-null text that differs from the current text; null is ignored.
	 * Only a redraw is asked for, not a relayout, so size and text position stay those of the last
	 * onMeasure.
	 */
	public boolean setText(String text, boolean isRefresh) {
		boolean result = false;
		
		if (text != null) {
			if (!mText.equals(text)) {
				mText = text;
				if (isRefresh) {
					refresh();
				}
				result = true;
			}
		}
		
		return(result);
	}

	public int getTextColor() {
		return(mTextPaint.getColor());
	}

	public void setTextColor(int color) {
		if (getTextColor() != color) {
			mTextPaint.setColor(color);
			refresh();
		}
	}

	public int getTextShadowColor() {
		return mTextShadowColor;
	}

	/**
	 * Stores the color only; the paint's shadow changes only through setShadowLayer.
	 */
	public void setTextShadowColor(int color) {
		if (getTextShadowColor() != color) {
			mTextShadowColor = color;
			refresh();
		}
	}

	public float getTextSize() {
		return(mTextPaint.getTextSize());
	}

	public void setTextSize(float textSize) {
		if (getTextSize() != textSize) {
			mTextPaint.setTextSize(textSize);
			refresh();
		}
	}

	public void setShadowLayer(float radius, float dx, float dy, int color) {
		mShadowRadius = radius;
		mShadowDx = dx;
		mShadowDy = dy;
		mTextShadowColor = color;
		// A transparent color skips the paint, which keeps any shadow set earlier.
		if (mTextShadowColor != Color.TRANSPARENT) {
			mTextPaint.setShadowLayer(mShadowRadius, mShadowDx, mShadowDy, mTextShadowColor);
		}
	}
	
	
	//Устанавливает размеры вида
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		//FontMetrics используется для позиционирования текста
		FontMetrics fm = mTextPaint.getFontMetrics();
		
		//получаем ширину с учетом минимальной ширины и отступов
		mTextWidth = (int)mTextPaint.measureText(getText());
		// For example, text 100 px wide with minimum 10 and padding 4 and 4 gives dw = 108.
		int dw = Math.max(this.getMinimumWidth(), mTextWidth);
		dw += this.getPaddingLeft() + this.getPaddingRight();

		//получаем высоту с учетом минимальной высоты и отступов
		mTextHeight = (int)(Math.abs(fm.ascent) + Math.abs(fm.descent) + Math.abs(fm.leading));
		// Ascent -15, descent 4 and leading 0 give a text height of 19; abs() turns the negative
		// ascent into a distance.
		int dh = Math.max(this.getMinimumHeight(), mTextHeight);
		dh += this.getPaddingTop() + this.getPaddingBottom();

		//рассчитываем размеры с учетом ограничений родителя
		int desiredWSpec = this.resolveSize(dw, widthMeasureSpec);
		// resolveSize takes the parent's size for EXACTLY, caps the desired size for AT_MOST, and
		// uses it as is for UNSPECIFIED.
		int desiredHSpec = this.resolveSize(dh, heightMeasureSpec);
		
		//сохраняем размеры View
		this.setMeasuredDimension(desiredWSpec, desiredHSpec);

		//позиционируем текст
		mTextX = this.getMeasuredWidth() / 2;
		// With Align.CENTER the x is the middle of the measured width, whatever the side paddings.
		// The y is a baseline: height 27, bottom padding 4 and descent 4 give 19, so descenders
		// end where the bottom padding begins.
		mTextY = (int)(this.getMeasuredHeight() - this.getPaddingBottom() - Math.abs(fm.descent) - Math.abs(fm.leading));
		mBoundsRect.set(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
	}

	/**
	 * Returns this class's own field, which onMeasure uses as the floor.
	 */
	@Override
	public int getMinimumWidth() {
		return(mMinWidth);
	}

	@Override
	public void setMinimumWidth(int minWidth) {
		mMinWidth = minWidth;
		
		super.setMinimumWidth(mMinWidth);
	}

	@Override
	public int getMinimumHeight() {
		return(mMinHeight);
	}

	@Override
	public void setMinimumHeight(int minHeight) {
		mMinHeight = minHeight;
		
		super.setMinimumHeight(mMinHeight);
	}

	public int getTextX() {
		return mTextX;
	}

	public int getTextY() {
		return mTextY;
	}
	
	public int getTextWidth() {
		return mTextWidth;
	}
	
	public int getTextHeight() {
		return mTextHeight;
	}
	
}
