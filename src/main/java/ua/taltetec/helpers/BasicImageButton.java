/*
 * Image button that draws its face either from cached tinted bitmaps or by blending the face
 * drawable with a face color, over an optional gradient background and border. Changing the face
 * drawable, pattern or color rebuilds an enabled and a disabled bitmap in updateBitmaps; drawing
 * then picks one by isEnabled, falling back to live blending when none was built. A paint-lock
 * flag suppresses onDraw and dispatchDraw, and is raised while the base class swaps the image,
 * before the bitmaps are rebuilt. Subclasses can reshape the face through modifyFaceBitmap.
 */
package ua.taltetec.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageButton;

import ua.taltetec.common.ExHelper;

public class BasicImageButton extends ImageButton {
	/**
	 * Disabled colors are the face color passed through Helpers.scaleColor with 0.5 and then given
	 * alpha 160 by Helpers.alphaColor.
	 */
	protected static final int mDisableColorAlpha = 160;
	protected static final float mDisableColorFactor = 0.5f;
	protected final Handler mHandler = new Handler();
	protected int mFaceColor = 0;
	protected Paint mFaceColorPaint = null;
	protected Paint mSimplyfiedFaceColorPaint = null;
	/**
	 * Computed at field initialization from the default face color 0; setFaceColor keeps it in
	 * step afterwards.
	 */
	protected int mFaceDisabledColor = getDisableColor(mFaceColor);
	protected Paint mFaceDisabledColorPaint = null;
	protected Paint mSimplyfiedFaceDisabledColorPaint = null;

	protected Drawable mBorderDrawable = null;

	protected Bitmap mEnabledBitmap = null;
	protected Bitmap mDisabledBitmap = null;
	protected boolean mPaintLockedFlag = false;
	protected Bitmap.Config mBitmapConfig = Bitmap.Config.ARGB_4444;

	protected int mGradientColor = 0;

	protected Drawable mPatternDrawable = null;
	protected int mPatternDrawableResId = 0;
	protected int mFaceDrawableResId = 0;

	protected boolean mSimplyfiedDrawFlag = false;
	/**
	 * When set, the blend path draws a contoured bitmap made from the face drawable; when clear,
	 * it draws the drawable with a filter paint.
	 */
	protected boolean mContourFlag = true;

	public BasicImageButton(Context iContext) {
		super(iContext);
		setGradientColor(0);
	}

	public BasicImageButton(Context context, AttributeSet attrs, int defStyle) {
		// Bitmaps are built here for inflated buttons; the context-only constructor leaves them to
		// the first onLayout.
		super(context, attrs, defStyle);
		updateBitmaps();
		setGradientColor(0);
	}

	public BasicImageButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public int getGradientColor() {
		return mGradientColor;
	}

	public void setGradientColor(int iValue) {
		mGradientColor = iValue;
		invalidate();
	}

	/**
	 * Background and border are skipped in the layout editor; the gradient is drawn only for a
	 * non-zero color and the border only outside simplified mode.
	 */
	protected void drawControlBackground(Canvas iCanvas) {
		if (iCanvas != null) {
			// Background
			if (!isInEditMode() && getGradientColor() != 0) {
				Helpers.drawButtonBackround(iCanvas, this, getFaceDrawable(), getGradientColor());
			}
			// Border
			if (!isInEditMode() && getBorderDrawable() != null && !isSimplyfiedDraw()) {
				getBorderDrawable().draw(iCanvas);
			}
		}
	}

	protected void drawControlImage(Canvas iCanvas) {
		if (iCanvas != null) {
			// Image (Face)
			if (!isInEditMode() && getBitmap() != null) {
				Helpers.drawBitmap(iCanvas, getBitmap(),
						getCX(), getCY(),
						null,
						Paint.Align.CENTER,
						Helpers.VertAlign.CENTER);
			} else {
				drawImage(iCanvas, isEnabled() ? getFaceColor() : mFaceDisabledColor);
			}
		}
	}

	protected void drawControl(Canvas iCanvas) {
		if (iCanvas != null) {
			drawControlBackground(iCanvas);
			// Image (Face)
			drawControlImage(iCanvas);
		}
	}

	private void drawStandardImage(Canvas iCanvas) {
		Helpers.drawDrawable(iCanvas, getFaceDrawable(),
				getCX(), getCY(),
				null,
				Paint.Align.CENTER,
				Helpers.VertAlign.CENTER);
	}

	private void drawBlendImage(Canvas iCanvas, int iBlendColor) {
		if (getFaceDrawable() != null) {
			if (mContourFlag) {
				Helpers.drawBlendBitmap(iCanvas, Helpers.getDrawableBitmap(getFaceDrawable()), iBlendColor,
						getCX(), getCY(),
						Paint.Align.CENTER,
						Helpers.VertAlign.CENTER,
						false);
			} else {
				Helpers.drawBlendDrawable(iCanvas, getFaceDrawable(),
						getCX(), getCY(),
						Paint.Align.CENTER,
						Helpers.VertAlign.CENTER,
						isSimplyfiedDraw() ?
								getSimplyfiedFacePaint() :
								getFacePaint());
			}
		}
	}

	private void drawImage(Canvas iCanvas, int iBlendColor) {
		if (isInEditMode()) {
			drawStandardImage(iCanvas);
		} else {
			drawBlendImage(iCanvas, iBlendColor);
		}
	}

	@Override
	protected void onDraw(Canvas iCanvas) {
		if (!isPaintLocked()) {
			drawControl(iCanvas);
		}
	}

	@Override
	protected void dispatchDraw(Canvas iCanvas) {
		if (!isPaintLocked()) {
			super.dispatchDraw(iCanvas);
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Helpers.updateDrawableBounds(this, getDrawable());
		updateBorderDrawableBounds();

		// Bitmaps are built lazily here when none exist yet, for example after the context-only
		// constructor or a failed build.
		if (getBitmap() == null) {
			updateBitmaps();
		}
	}

	private void updateBorderDrawableBounds() {
		if (mBorderDrawable != null) {
			Rect bounds = mBorderDrawable.getBounds();
			int w = this.getMeasuredWidth();
			int h = this.getMeasuredHeight();
			// The border is stretched to the full measured size, ignoring padding, and its bounds
			// are only reset when that size differs.
			if ((bounds.width() != w) || (bounds.height() != h)) {
				mBorderDrawable.setBounds(0, 0, w, h);
			}
		}
	}

	@Override
	public void setImageResource(int iValue) {
		// Setting the same resource id again does nothing. The lock is saved and restored rather
		// than cleared, so a lock the caller already holds survives.
		if (mFaceDrawableResId != iValue) {
			boolean OldPaintLockedFlag = mPaintLockedFlag;
			mPaintLockedFlag = true;
			super.setImageResource(iValue);
			mPaintLockedFlag = OldPaintLockedFlag;
			mFaceDrawableResId = iValue;
			updateBitmaps();
			invalidate();
		}
	}

	@Override
	public void setImageDrawable(Drawable iValue) {
		if (getDrawable() != iValue) {
			boolean OldPaintLockedFlag = mPaintLockedFlag;
			mPaintLockedFlag = true;
			super.setImageDrawable(iValue);
			mPaintLockedFlag = OldPaintLockedFlag;
			// The resource id is reset so a later setImageResource with the previous id is not
			// skipped as a duplicate.
			mFaceDrawableResId = 0;
			updateBitmaps();
			invalidate();
		}
	}

	public Drawable getFaceDrawable() {
		return getDrawable();
	}

	public void setFaceDrawable(Drawable iValue) {
		setImageDrawable(iValue);
	}

	public void setFaceDrawable(int iValue) {
		setImageResource(iValue);
	}

	public Drawable getPatternDrawable() {
		return mPatternDrawable;
	}

	public void setPatternDrawable(Drawable iValue) {
		if (mPatternDrawable != iValue) {
			mPatternDrawableResId = 0;
			mPatternDrawable = iValue;
			updateBitmaps();
			invalidate();
		}
	}

	public void setPatternDrawable(int resId) {
		if (mPatternDrawableResId != resId) {
			mPatternDrawableResId = resId;
			// Loads the drawable only for a new id; repeating the same id is a no-op.
			mPatternDrawable = getResources().getDrawable(resId);
			updateBitmaps();
			invalidate();
		}
	}

	/**
	 * Horizontal center of the padded content area: width 100, left padding 10 and right padding
	 * 20 give 10 + 70 / 2 = 45.
	 */
	public int getCX() {
		return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
	}

	public int getCY() {
		return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
	}

	public int getFaceColor() {
		return mFaceColor;
	}

	public void setFaceColor(int iValue) {
		if (mFaceColor != iValue) {
			mFaceColor = iValue;
			mFaceColorPaint = getFilterPaint(mFaceColor);

			// The simplified paints use three quarters of the color's alpha, so alpha 255 becomes
			// 191.
			int faceColorAlpha = Color.alpha(mFaceColor);
			mSimplyfiedFaceColorPaint = getFilterPaint(Helpers.alphaColor((int) ((float) faceColorAlpha * 0.75f), mFaceColor));

			mFaceDisabledColor = getDisableColor(mFaceColor);
			mFaceDisabledColorPaint = getFilterPaint(mFaceDisabledColor);

			int faceDisabledColorAlpha = Color.alpha(mFaceDisabledColor);
			mSimplyfiedFaceDisabledColorPaint = getFilterPaint(Helpers.alphaColor((int) ((float) faceDisabledColorAlpha * 0.75f), mFaceDisabledColor));

			updateBitmaps();
			invalidate();
		}
	}

	protected Bitmap modifyFaceBitmap(Bitmap faceBitmap) {
		return faceBitmap;
	}

	/**
	 * The face bitmap is fetched first, then the old bitmaps are released, so a failure after the
	 * release leaves both null and drawing falls back to live blending. A pattern replaces the
	 * face color with white for tinting. Any throwable is passed to ExHelper instead of reaching
	 * the caller.
	 */
	public void updateBitmaps() {
		try {
			if (!isInEditMode()) {
				Bitmap faceBitmap = Helpers.getDrawableBitmap(getFaceDrawable());

				releaseBitmaps();
				if (faceBitmap != null) {
					faceBitmap = modifyFaceBitmap(faceBitmap);
					if (faceBitmap != null) {
						int faceColor = getFaceColor();
						if (mPatternDrawable != null) {
							faceBitmap = Helpers.applyPatternToBitmap(faceBitmap, mPatternDrawable, faceBitmap.getWidth(), faceBitmap.getHeight());
							faceColor = Color.WHITE;
						}
						if (faceBitmap != null) {
							int disableFaceColor = getDisableColor(faceColor);
							mEnabledBitmap = Helpers.getContouredBitmap(faceBitmap, 0, faceColor);
							mDisabledBitmap = Helpers.getContouredBitmap(faceBitmap, 0, disableFaceColor);
						}
					}
				}
			}
		} catch (Throwable e) {
			ExHelper.processException(e);
		}
	}

	protected void releaseBitmaps() {
		Helpers.recycleBitmap(mEnabledBitmap);
		mEnabledBitmap = null;
		Helpers.recycleBitmap(mDisabledBitmap);
		mDisabledBitmap = null;
	}

	public Bitmap getBitmap() {
		return isEnabled() ? mEnabledBitmap : mDisabledBitmap;
	}

	public boolean isPaintLocked() {
		return mPaintLockedFlag;
	}

	public void setPaintLocked(boolean iValue) {
		mPaintLockedFlag = iValue;
	}

	protected Paint getFilterPaint(int iBlendColor) {
		return isInEditMode() ? null : Helpers.getFilterPaint(iBlendColor);
	}

	protected Paint getFacePaint() {
		return isEnabled() ? mFaceColorPaint : mFaceDisabledColorPaint;
	}

	protected Paint getSimplyfiedFacePaint() {
		return isEnabled() ? mSimplyfiedFaceColorPaint : mSimplyfiedFaceDisabledColorPaint;
	}

	public Drawable getBorderDrawable() {
		return mBorderDrawable;
	}

	public void setBorderDrawable(Drawable iValue) {
		if (mBorderDrawable != iValue) {
			// Stores a new instance from the drawable's constant state, so setting bounds here
			// does not move the caller's drawable.
			mBorderDrawable = (iValue != null) ? iValue.getConstantState().newDrawable() : null;
			updateBorderDrawableBounds();
			invalidate();
		}
	}

	public void setLeftPos(int left) {
		// Moves the view horizontally via setFrame while keeping its width, top and bottom.
		setFrame(left, getTop(), left + getWidth(), getBottom());
	}

	public void setRightPos(int right) {
		setFrame(right - getWidth(), getTop(), right, getBottom());
	}

	public boolean isSimplyfiedDraw() {
		return mSimplyfiedDrawFlag;
	}

	public void setSimplyfiedDraw(boolean iValue) {
		mSimplyfiedDrawFlag = iValue;
		// postInvalidate lets this be called off the UI thread.
		this.postInvalidate();
	}

	public void dummy() {}

	/**
	 * Tests a screen coordinate against the view's on-screen box grown by offset on every side,
	 * edges included; the two-argument form uses 7 dp.
	 */
	public boolean hitTest(final int x, final int y, final int offset) {
		final int[] loc = new int[2];
		this.getLocationOnScreen(loc);

		final int l = loc[0] - offset;
		final int t = loc[1] - offset;
		final int r = loc[0] + this.getMeasuredWidth() + offset;
		final int b = loc[1] + this.getMeasuredHeight() + offset;
		return !(x < l || x > r || y < t || y > b);
	}

	public boolean hitTest(final int x, final int y) {
		return hitTest(x, y, Helpers.convertDpToPixels(7, getContext()));
	}

	public int getDisableColor(int color) {
		return Helpers.alphaColor(mDisableColorAlpha, Helpers.scaleColor(mDisableColorFactor, color));
	}
}
