/*
 * Interactive crop-frame overlay. It draws a crop rectangle with optional captions and two icon
 * buttons, and lets the user move the rectangle, resize it from eight handles and hold it to an
 * aspect ratio. On touch-down, hitTest stores the touched handle or button in mHitResult. Each
 * drag step then reaches doChange, which moves the matching edges of mCropRect, mirrors the handle
 * when an edge crosses its opposite, clamps the rectangle to the view, reapplies the ratio and
 * reports the change. setBounds lays the view out before resetting the crop rect, because the
 * reset reads the new width and height.
 */
package ua.taltetec.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ua.taltetec.common.CommonHelper;
import ua.taltetec.helpers.DragProcessor.TouchMode;
import ua.taltetec.helpers.Helpers.ERatioMode;
import ua.taltetec.helpers.Helpers.VertAlign;

public class CropRectView extends DragProcessorView {
	/**
	 * Only ChangeListener is stored, so size changes reach a caller only through a ChangeListener.
	 */
	public interface SizeChangedListener {
		void onSizeChanged(CropRectView sender, int w, int h, int oldw, int oldh);
	}

	/**
	 * A single listener gets both the view's size changes and every change to the crop rectangle,
	 * whether it comes from a drag, setCropRect or a flagged reset.
	 */
	public interface ChangeListener extends SizeChangedListener {
		void onCropRectResize(CropRectView sender, Rect crop_rc);
	}

	/**
	 * Fired from onDown as soon as a finger lands on the size or mode button, before any drag
	 * happens.
	 */
	public interface HitTestListener {
		void onHitResize(CropRectView sender, Rect crop_rc);
		void onHitMode(CropRectView sender, Rect crop_rc);
	}

	// hit test results
	private static final int LEFT_TOP = 0;
	/**
	 * Handle codes run clockwise from the top-left corner, and values 0 to 8 are compared with
	 * what Helpers.hitTestCropRect returns. SIZE_AREA and MODE_AREA are only assigned here, when
	 * the frame itself was missed.
	 */
	private static final int MIDDLE_TOP = 1;
	private static final int RIGHT_TOP = 2;
	private static final int RIGHT_MIDDLE = 3;
	private static final int RIGHT_BOTTOM = 4;
	private static final int MIDDLE_BOTTOM = 5;
	private static final int LEFT_BOTTOM = 6;
	private static final int LEFT_MIDDLE = 7;
	private static final int CENTER_AREA = 8;
	private static final int SIZE_AREA = 9;
	private static final int MODE_AREA = 10;

	public CropRectView(Context iContext) {
		super(iContext);

		init();
	}

	public CropRectView(Context iContext, AttributeSet iAttrs) {
		super(iContext, iAttrs);
		
		init();
	}

	public CropRectView(Context iContext, AttributeSet iAttrs, int iDefStyle) {
		super(iContext, iAttrs, iDefStyle);
		
		init();
	}

	/**
	 * Shared by all constructors. The view takes no clicks or focus and leaves all touch handling
	 * to the drag processor.
	 */
	protected void init() {
		CommonHelper.setLayerTypeToSoftware(this);
		setClickable(false);
		setFocusable(false);	
		setImmediatelyDrag(true);
	}	

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// A ChangeListener is also a SizeChangedListener, so this one field serves both kinds of
		// notification.
		if (getChangeListener()!=null)
			getChangeListener().onSizeChanged(this, w, h, oldw, oldh);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are overridden by the current laid-out size, so the view keeps
		// whatever size layout (for example from setBounds) last gave it. Before the first layout,
		// this is 0x0.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int measuredWidth = getWidth();
		final int measuredHeight = getHeight();
		
		setMeasuredDimension(measuredWidth, measuredHeight);
	}	

	@Override
	protected void drawControl(Canvas iCanvas) {
		if (iCanvas!=null) {
			iCanvas.drawColor(0);
			
			Rect viewRt = new Rect(0, 0, getWidth(), getHeight());
			// The frame is drawn in the drag color while a drag is in progress and in the normal
			// color otherwise.
			Helpers.drawCropRect(getContext(), iCanvas, viewRt, mCropRect, isDragging() ? getDragColor() : getColor(), mRadius, true);
			
			// The inset of captions and buttons from the frame edges is twice the handle radius
			// passed through the dp converter, plus 3. getModeArea and getSizeArea use the same
			// formula, so drawing and hit areas line up with the frame.
			int offset = Helpers.convertDpToPixels(2 * mRadius, getContext())+3;
			int TextSize = Helpers.convertDpToPixels(14, getContext());

			if (getTopModeText().length()>0) {
				Helpers.drawText(
						iCanvas,
						mCropRect.left + offset, mCropRect.top + offset,
						Align.LEFT,
						VertAlign.TOP,
						new int[] { isDragging() ? getDragColor() : getColor() },
						0,
						TextSize,
						true,
						getTopModeText()
						);
			}

			if (getBottomModeText().length()>0) {
				// The y value subtracts the text size and the text is top-aligned, so the bottom
				// caption ends one inset above the frame's bottom edge.
				Helpers.drawText(
						iCanvas,
						mCropRect.left + offset, mCropRect.bottom - offset - TextSize,
						Align.LEFT,
						VertAlign.TOP,
						new int[] { isDragging() ? getDragColor() : getColor() },
						0,
						TextSize,
						true,
						getBottomModeText()
						);
			}

			if (checkModeDrawable()) {
				Helpers.drawBlendDrawable(
						iCanvas,
						getModeDrawable(),
						isDragging() ? getDragColor() : getColor(),
						mCropRect.right - offset,
						mCropRect.bottom - offset,
						Align.LEFT,
						VertAlign.TOP,
						!isInEditMode()
						);
			}

			if (checkSizeDrawable()) {
				Helpers.drawBlendDrawable(
						iCanvas,
						getSizeDrawable(),
						isEnabled() ? getButtonsFaceColor() : Helpers.scaleColor(0.7f, getButtonsFaceColor()),
						mCropRect.right - offset,
						mCropRect.top + offset,
						Align.LEFT,
						VertAlign.BOTTOM,
						!isInEditMode()
						);
			}
		}
		
	}

	/**
	 * The size button is drawn and hit-tested only while its smaller intrinsic side fits in a
	 * third of both crop sides. For example, a 48x48 icon on a 150x140 crop fails because 140/3 is
	 * 46, so the button hides as the frame shrinks.
	 */
	protected boolean checkSizeDrawable() {
		boolean result = false;
		
		if (getSizeDrawable()!=null) {
			int w = mCropRect.width();
			int h = mCropRect.height();
			int sz = Math.min(getSizeDrawable().getIntrinsicWidth(), getSizeDrawable().getIntrinsicHeight());
			if (sz <= w/3 && sz <= h/3)
				result = true;
			else
				result = false;
		}
		return result;
	}	
	protected boolean checkModeDrawable() {
		return getModeDrawable()!=null;
	}	
	/**
	 * Returns null in the layout editor preview and otherwise a color-filter paint for the given
	 * blend color.
	 */
	protected Paint getFilterPaint(int iBlendColor) {
		return 
				isInEditMode() 
				? 
					null 
				: 
					Helpers.getFilterPaint(iBlendColor);
	}
	
// properties
	protected int mColor = Color.WHITE;
	public int getColor() { return mColor; }
	public void setColor(int iValue) {
		mColor = iValue;
		
		invalidate();
	}		
		
	protected int mButtonsFaceColor = Color.WHITE;
	public int getButtonsFaceColor() { return mButtonsFaceColor; }
	public void setButtonsFaceColor(int iValue) {
		mButtonsFaceColor = iValue;
		
		invalidate();
	}		
		
	protected int mDragColor = Color.YELLOW;
	public int getDragColor() { return mDragColor; }
	public void setDragColor(int iValue) {
		mDragColor = iValue;
		
		invalidate();
	}		

	protected ChangeListener mChangeListener = null;
	public ChangeListener getChangeListener() { return mChangeListener; }
	public void setChangeListener(ChangeListener iListener) {
		mChangeListener = iListener;
	}
	
	protected HitTestListener mHitTestListener = null;
	public HitTestListener getHitTestListener() { return mHitTestListener; }
	public void setHitTestListener(HitTestListener iListener) {
		mHitTestListener = iListener;
	}
	
	protected void doCropRectResize() {
		if (getChangeListener()!=null)
			getChangeListener().onCropRectResize(this, mCropRect);
	}	
	
	/**
	 * This field must stay declared above mCropRect, whose initializer copies it, so the crop rect
	 * starts as 0,0,100,100.
	 */
	protected Rect mBoundsRect = new Rect(0, 0, 100, 100);
	
	/**
	 * The view is laid out again only when forced or when the edges differ from its current
	 * position. The crop rect is always reset afterwards, and the flag also controls whether that
	 * reset notifies and redraws.
	 */
	public void setBounds(int iL, int iT, int iR, int iB, boolean iForceUpdateFlag) {
		boolean needLayout = iForceUpdateFlag 
				|| iL!=getLeft() 
				|| iT!=getTop() 
				|| iR!=getRight() 
				|| iB!=getBottom();

		mBoundsRect.set(iL, iT, iR, iB);
		if (needLayout)
			layout(iL, iT, iR, iB);
		resetCropRect(iForceUpdateFlag);
	}
	
	public void setBounds(Rect iBounds, boolean iForceUpdateFlag) {
		setBounds(iBounds.left, iBounds.top, iBounds.right, iBounds.bottom, iForceUpdateFlag);
	}

	protected Rect mCropRect = new Rect(mBoundsRect);
	protected float mRadius = 6.0f;
	
	/**
	 * Holds the handle or button grabbed on touch-down, or -1 for none. The edge-correction
	 * methods can swap it mid-drag.
	 */
	protected int mHitResult = -1;
	/**
	 * These hold the touch point relative to the crop rect's top-left at touch-down. CENTER_AREA
	 * snapping reads them, and they are -1 when nothing was hit.
	 */
	protected int mStartOffsetX = -1;
	protected int mStartOffsetY = -1;
	protected Rect mLayoutBounds = new Rect(0, 0, 0, 0);
	
	protected int hitTest(MotionEvent event) {
		int w = getWidth();
		int h = getHeight();
		// Raw screen coordinates become view-local ones by subtracting the view's left and top.
		// The crop rect is kept in these view-local coordinates.
		int tx = (int) (event.getRawX() - getLeft());
		int ty = (int) (event.getRawY() - getTop());
		int result = Helpers.hitTestCropRect(tx, ty, getContext(), new Rect(0, 0, w, h), mCropRect, mRadius, true);
		// Buttons are tested only after the frame and its handles miss, so a handle wins where it
		// overlaps a button. A button hidden by its check cannot be hit.
		if (result < 0 && checkSizeDrawable()) {
			Rect sizeRt = getSizeArea();
			if (Helpers.hitTestRect(tx, ty, sizeRt)) {
				result = SIZE_AREA;
			}
		}
		if (result < 0 && checkModeDrawable()) {
			Rect modeRt = getModeArea();
			if (Helpers.hitTestRect(tx, ty, modeRt)) {
				result = MODE_AREA;
			}
		}
		return result;
	}

	@Override
	public boolean onDown(DragProcessor iInstance, MotionEvent iEvent) {
		super.onDown(iInstance, iEvent);
		boolean handled = false;
		mHitResult = hitTest(iEvent);
		// The offsets are cleared on every touch-down so that a stale grab point never outlives a
		// missed touch.
		mStartOffsetX = -1;
		mStartOffsetY = -1;
		if (mHitResult >= 0) {
			handled = true;
			mStartOffsetX = (int) (iEvent.getRawX()-getLeft()-mCropRect.left);
			mStartOffsetY = (int) (iEvent.getRawY()-getTop()-mCropRect.top);
			invalidate();
			if (getHitTestListener()!=null) {
				if (mHitResult == SIZE_AREA) {
					getHitTestListener().onHitResize(this, mCropRect);
				} else if (mHitResult == MODE_AREA) {
					getHitTestListener().onHitMode(this, mCropRect);
				}
			}
		}
		// True only when the frame, a handle or a button was hit.
		return handled;
	}
	@Override
	public void onUp(DragProcessor iInstance, MotionEvent iEvent) {
		super.onUp(iInstance, iEvent);
	}
	@Override
	public void onStartDrag(DragProcessor iInstance, MotionEvent iEvent) {
		super.onStartDrag(iInstance, iEvent);
	}
	@Override
	public void onEndDrag(DragProcessor iInstance, MotionEvent iEvent) {
		super.onEndDrag(iInstance, iEvent);
	}
	@Override
	public void onCancel(DragProcessor iInstance, MotionEvent iEvent) {
		super.onCancel(iInstance, iEvent);
	}
	@Override
	public void onReset(DragProcessor iInstance) {
		super.onReset(iInstance);
	}
	@Override
	protected void resetDrag() {
		super.resetDrag();
		// Clearing the hit code makes any later doChange fall into its default branch and do
		// nothing until the next touch-down.
		mHitResult = -1;
	}

	/**
	 * Sets the width to iHeight*iRatio, centred on the current horizontal centre. If one side then
	 * overflows, both sides pull in by the overflow. For example, left -10 and right 90 become 0
	 * and 80, and in a 100-wide view, right 110 and left 10 become 100 and 20.
	 */
	protected void correctLeftRightByRatio(int iHeight, float iRatio) {
		int w = (int) (iHeight*iRatio);

		mCropRect.left = (mCropRect.left+mCropRect.right)/2 - w/2;
		mCropRect.right = mCropRect.left + w;
		
		// an overflow on one side shrinks the rect from both sides
		if (mCropRect.left<0) {
			int dx = mCropRect.left;
			
			mCropRect.left-=dx;
			mCropRect.right+=dx;
		}
		if (mCropRect.right>getWidth()) {
			int dx = getWidth() - mCropRect.right;

			mCropRect.left-=dx;
			mCropRect.right+=dx;
		}
	}
	/**
	 * Works like correctLeftRightByRatio on the vertical axis. The height becomes iWidth/iRatio
	 * around the current vertical centre, and an overflow at either end shrinks both ends by that
	 * amount.
	 */
	protected void correctTopBottomByRatio(int iWidth, float iRatio) {
		int h = (int) (iWidth/iRatio);

		mCropRect.top = (mCropRect.top+mCropRect.bottom)/2 - h/2;
		mCropRect.bottom = mCropRect.top + h;
		
		// an overflow on one side shrinks the rect from both sides
		if (mCropRect.top<0) {
			int dy = mCropRect.top;
			
			mCropRect.top-=dy;
			mCropRect.bottom+=dy;
		}
		if (mCropRect.bottom>getHeight()) {
			int dy = getHeight() - mCropRect.bottom;

			mCropRect.top-=dy;
			mCropRect.bottom+=dy;
		}
	}
	/**
	 * Keeps the right edge fixed and rebuilds the left edge from the current height times the
	 * ratio. The iWidth argument is not read.
	 */
	protected void correctLeftByRatio(int iWidth, float iRatio) {
		int h = mCropRect.bottom-mCropRect.top;
		int nw = (int) (h*iRatio);
		
		mCropRect.left = mCropRect.right-nw;
	}
	
	/**
	 * Keeps the bottom edge fixed and rebuilds the top edge from the current width divided by the
	 * ratio, so it follows any width clipping made just before.
	 */
	protected void correctTopByRatio(int iHeight, float iRatio) {
		int w = mCropRect.right-mCropRect.left;
		int nh = (int) (w/iRatio);
		
		mCropRect.top = mCropRect.bottom-nh;
	}

	protected void correctRightByRatio(int iWidth, float iRatio) {
		int h = mCropRect.bottom-mCropRect.top;
		int nw = (int) (h*iRatio);
		
		mCropRect.right = mCropRect.left+nw;
	}

	protected void correctBottomByRatio(int iHeight, float iRatio) {
		int w = mCropRect.right-mCropRect.left;
		int nh = (int) (w/iRatio);
		
		mCropRect.bottom = mCropRect.top+nh;
	}

	/**
	 * Restores the ratio after a top-left drag. If the rect is too wide and did not get narrower
	 * than before, the height follows the width by moving the bottom; otherwise the width follows
	 * the height by moving the right. For example, at ratio 1.0 with an old 100x100 and a new
	 * 120x110, bottom becomes top+120. Crossing the right or bottom view edge then clamps that
	 * edge and recomputes the other side from the opposite edge.
	 */
	protected void applyLeftTopByRatio(Rect iOldRect, float iRatio) {
		int w = mCropRect.width();
		int h = mCropRect.height();

		if (w>0 && h>0) {
			float nratio = (float) w/h;
			
			// The 1.0e-5 tolerance stops float rounding from reshaping a rect that already matches
			// the ratio.
			if (nratio > iRatio + 1.0e-5) {
				if (w>=iOldRect.width()) {
					h = (int) (w/iRatio);
					mCropRect.bottom = mCropRect.top + h;
				} else {
					w = (int) (h*iRatio);
					mCropRect.right = mCropRect.left + w;
				}
			} else if (nratio < iRatio - 1.0e-5) {
				if (w<iOldRect.width()) {
					h = (int) (w/iRatio);
					mCropRect.bottom = mCropRect.top + h;
				} else {
					w = (int) (h*iRatio);
					mCropRect.right = mCropRect.left + w;
				}
			}
			
			if (mCropRect.right>getWidth()) {
				mCropRect.right = getWidth();
				h = (int) (mCropRect.width()/iRatio);
				mCropRect.top = mCropRect.bottom-h;
			}
			if (mCropRect.bottom>getHeight()) {
				mCropRect.bottom = getHeight();
				w = (int) (mCropRect.height()*iRatio);
				mCropRect.left = mCropRect.right-w;
			}
		}
	}

	/**
	 * Mirrors applyLeftTopByRatio for a top-right drag. The width is fixed by moving the left edge
	 * and the height by moving the bottom, then overflow past the left or bottom view edge clamps
	 * that edge and rebuilds the dependent side.
	 */
	protected void applyRightTopByRatio(Rect iOldRect, float iRatio) {
		int w = mCropRect.width();
		int h = mCropRect.height();

		if (w>0 && h>0) {
			float nratio = (float) w/h;
			
			if (nratio > iRatio + 1.0e-5) {
				if (w>=iOldRect.width()) {
					h = (int) (w/iRatio);
					mCropRect.bottom = mCropRect.top + h;
				} else {
					w = (int) (h*iRatio);
					mCropRect.left = mCropRect.right - w;
				}
			} else if (nratio < iRatio - 1.0e-5) {
				if (w<iOldRect.width()) {
					h = (int) (w/iRatio);
					mCropRect.bottom = mCropRect.top + h;
				} else {
					w = (int) (h*iRatio);
					mCropRect.left = mCropRect.right - w;
				}
			}
			
			if (mCropRect.left<0) {
				mCropRect.left = 0;
				h = (int) (mCropRect.width()/iRatio);
				mCropRect.top = mCropRect.bottom-h;
			}
			if (mCropRect.bottom>getHeight()) {
				mCropRect.bottom = getHeight();
				w = (int) (mCropRect.height()*iRatio);
				mCropRect.right = mCropRect.left+w;
			}
		}
	}

	/**
	 * Restores the ratio after a bottom-right drag by moving the top or the left edge. An overflow
	 * at the left or top view edge clamps that edge and rebuilds the bottom or right from it.
	 */
	protected void applyRightBottomByRatio(Rect iOldRect, float iRatio) {
		int w = mCropRect.width();
		int h = mCropRect.height();

		if (w>0 && h>0) {
			float nratio = (float) w/h;
			
			if (nratio > iRatio + 1.0e-5) {
				if (w>=iOldRect.width()) {
					h = (int) (w/iRatio);
					mCropRect.top = mCropRect.bottom - h;
				} else {
					w = (int) (h*iRatio);
					mCropRect.left = mCropRect.right - w;
				}
			} else if (nratio < iRatio - 1.0e-5) {
				if (w<iOldRect.width()) {
					h = (int) (w/iRatio);
					mCropRect.top = mCropRect.bottom - h;
				} else {
					w = (int) (h*iRatio);
					mCropRect.left = mCropRect.right - w;
				}
			}
			
			if (mCropRect.left<0) {
				mCropRect.left = 0;
				h = (int) (mCropRect.width()/iRatio);
				mCropRect.bottom = mCropRect.top+h;
			}
			if (mCropRect.top<0) {
				mCropRect.top = 0;
				w = (int) (mCropRect.height()*iRatio);
				mCropRect.right = mCropRect.left+w;
			}
		}
	}

	/**
	 * Restores the ratio after a bottom-left drag by moving the top or the right edge. An overflow
	 * at the right or top view edge clamps that edge and rebuilds the bottom or left from it.
	 */
	protected void applyLeftBottomByRatio(Rect iOldRect, float iRatio) {
		int w = mCropRect.width();
		int h = mCropRect.height();

		if (w>0 && h>0) {
			float nratio = (float) w/h;
			
			if (nratio > iRatio + 1.0e-5) {
				if (w>=iOldRect.width()) {
					h = (int) (w/iRatio);
					mCropRect.top = mCropRect.bottom - h;
				} else {
					w = (int) (h*iRatio);
					mCropRect.right = mCropRect.left + w;
				}
			} else if (nratio < iRatio - 1.0e-5) {
				if (w<iOldRect.width()) {
					h = (int) (w/iRatio);
					mCropRect.top = mCropRect.bottom - h;
				} else {
					w = (int) (h*iRatio);
					mCropRect.right = mCropRect.left + w;
				}
			}
			
			if (mCropRect.right>getWidth()) {
				mCropRect.right = getWidth();
				h = (int) (mCropRect.width()/iRatio);
				mCropRect.bottom = mCropRect.top+h;
			}
			if (mCropRect.top<0) {
				mCropRect.top = 0;
				w = (int) (mCropRect.height()*iRatio);
				mCropRect.left = mCropRect.right-w;
			}
		}
	}

	@Override
	protected void doDown() {
		// Touch-down runs the same step as a drag move, so any movement already recorded at that
		// moment is applied at once.
		doChange();
	}

	@Override
	protected void doUp() {
	}

	@Override
	protected void doStart() {
	}

	@Override
	protected void doChange() {
		// The delta since the previous drag position is added to the grabbed edges, so each call
		// moves the rect incrementally and never recomputes it from the start point.
		int dX = (int) (mDragPositionX - mLastDragPositionX);
		int dY = (int) (mDragPositionY - mLastDragPositionY);
		
		if (isDragging() && (dX!=0 || dY!=0)) {
			// This snapshot has two uses: the corner ratio methods compare widths against it, and
			// it decides at the end whether anything changed.
			Rect old_rc = new Rect(mCropRect);
			switch (mHitResult) {
			case LEFT_TOP:
				// Each corner moves its horizontal edge first and its vertical edge second. Either
				// correction may swap mHitResult, and the ratio step below then uses the swapped
				// handle.
				correctCropRectLeft(dX);
				correctCropRectTop(dY);
				break;
			case MIDDLE_TOP:
				correctCropRectTop(dY);
				break;
			case RIGHT_TOP:
				correctCropRectRight(dX);
				correctCropRectTop(dY);
				break;
			case RIGHT_MIDDLE:
				correctCropRectRight(dX);
				break;
			case RIGHT_BOTTOM:
				correctCropRectRight(dX);
				correctCropRectBottom(dY);
				break;
			case MIDDLE_BOTTOM:
				correctCropRectBottom(dY);
				break;
			case LEFT_BOTTOM:
				correctCropRectLeft(dX);
				correctCropRectBottom(dY);
				break;
			case LEFT_MIDDLE:
				correctCropRectLeft(dX);
				break;
			case CENTER_AREA:
				// move the whole rect, snapping it to a view edge once the finger passes beyond it
				int X = (int) mDragPositionX;
				int Y = (int) mDragPositionY;
				int W = getWidth();
				int H = getHeight();
				int threshold = Helpers.convertDpToPixels(20, getContext());
				int cW, cH;
				mCropRect.offset(dX, dY);
				if (X < mStartOffsetX - threshold) {
					cW = mCropRect.width();
					mCropRect.left = 0;
					mCropRect.right = mCropRect.left + cW;
				}
				// With W 1000, a threshold of 40 and a grab offset of 50, the rect snaps flush to
				// the right once X exceeds 990.
				if (X > W + threshold - mStartOffsetX) {
					cW = mCropRect.width();
					mCropRect.right = W;
					mCropRect.left = mCropRect.right - cW;
				}
				if (Y < mStartOffsetY - threshold) {
					cH = mCropRect.height();
					mCropRect.top = 0;
					mCropRect.bottom = mCropRect.top + cH;
				}
				if (Y > H + threshold - mStartOffsetY) {
					cH = mCropRect.height();
					mCropRect.bottom = H;
					mCropRect.top = mCropRect.bottom - cH;
				}
				Helpers.adjustRect(new Rect(0, 0, getWidth(), getHeight()), mCropRect);
				
				break;
			// With no valid grab (-1, or a button code), the step returns without reshaping or
			// notifying.
			default:
				return;
			}
			if (mRatioMode!=ERatioMode.RM_Free) {
				float ratio = getRatio();
				
				switch(mHitResult) {
				case LEFT_TOP:
					applyLeftTopByRatio(old_rc, ratio);
					break;
				case MIDDLE_TOP:
				{
					// The width is rebuilt around the centre from the new height, and the top is
					// then recomputed from that width, which may have shrunk at a view edge. The
					// bottom stays put.
					int rh = Math.abs(mCropRect.bottom-mCropRect.top);
					correctLeftRightByRatio(rh, ratio);
					correctTopByRatio(rh, ratio);
				}
					break;
				case RIGHT_TOP:
					applyRightTopByRatio(old_rc, ratio);
					break;
				case RIGHT_MIDDLE:
				{
					// The height is rebuilt around the centre from the new width, and the right
					// edge is then recomputed from that height.
					int rw = Math.abs(mCropRect.right-mCropRect.left);
					correctTopBottomByRatio(rw, ratio);
					correctRightByRatio(rw, ratio);
				}
					break;
				case RIGHT_BOTTOM:
					applyRightBottomByRatio(old_rc, ratio);
					break;
				case MIDDLE_BOTTOM:
				{
					int h = Math.abs(mCropRect.bottom-mCropRect.top);
					correctLeftRightByRatio(h, ratio);
					correctBottomByRatio(h, ratio);
				}
					break;
				case LEFT_BOTTOM:
					applyLeftBottomByRatio(old_rc, ratio);
					break;
				case LEFT_MIDDLE:
				{
					int w = Math.abs(mCropRect.right-mCropRect.left);
					correctTopBottomByRatio(w, ratio);
					correctLeftByRatio(w, ratio);
				}
					break;
				default: break;
				}
			}
			// The listener and redraw fire only on a real change, so dragging against a clamped
			// view edge produces no events.
			if (!old_rc.equals(mCropRect)) {
				doCropRectResize();
				invalidate();
			}
		}
	}

	@Override
	protected void doEnd() {
	}

	@Override
	protected void doCancel() {
	}

	@Override
	protected void doReset() {
	}

	@Override
	protected void doTouchModeChange(TouchMode oldTouchMode, TouchMode newTouchMode) {
	}
	
	/**
	 * When the helper reports a correction, the handle is mirrored left-to-right so the finger
	 * keeps driving the edge it now holds. Afterwards, both edges are clamped to the view width.
	 */
	protected boolean correctCropRectLeftRight() {
		boolean status = false;
		if (Helpers.correctRectLeftRight(mCropRect)) {
			if (mHitResult == LEFT_TOP) {
				mHitResult = RIGHT_TOP;
			} else if (mHitResult == LEFT_MIDDLE) {
				mHitResult = RIGHT_MIDDLE;
			} else if (mHitResult == LEFT_BOTTOM) {
				mHitResult = RIGHT_BOTTOM;
			} else if (mHitResult == RIGHT_TOP) {
				mHitResult = LEFT_TOP;
			} else if (mHitResult == RIGHT_MIDDLE) {
				mHitResult = LEFT_MIDDLE;
			} else if (mHitResult == RIGHT_BOTTOM) {
				mHitResult = LEFT_BOTTOM;
			}

			status = true;
		}
		if (mCropRect.left<0) {
			mCropRect.left = 0;
			status = true;
		}
		if (mCropRect.right>getWidth()) {
			mCropRect.right = getWidth();
			status = true;
		}
		
		return status;
	}

	/**
	 * Works like correctCropRectLeftRight vertically. A reported correction mirrors the handle
	 * top-to-bottom, then the top and bottom edges are clamped to the view height.
	 */
	protected boolean correctCropRectTopBottom() {
		boolean status = false;
		if (Helpers.correctRectTopBottom(mCropRect)) {
			if (mHitResult == LEFT_TOP) {
				mHitResult = LEFT_BOTTOM;
			} else if (mHitResult == MIDDLE_TOP) {
				mHitResult = MIDDLE_BOTTOM;
			} else if (mHitResult == RIGHT_TOP) {
				mHitResult = RIGHT_BOTTOM;
			} else if (mHitResult == LEFT_BOTTOM) {
				mHitResult = LEFT_TOP;
			} else if (mHitResult == MIDDLE_BOTTOM) {
				mHitResult = MIDDLE_TOP;
			} else if (mHitResult == RIGHT_BOTTOM) {
				mHitResult = RIGHT_TOP;
			}
			
			status = true;
		}
		
		if (mCropRect.top<0) {
			mCropRect.top = 0;
			status = true;
		}
		if (mCropRect.bottom>getHeight()) {
			mCropRect.bottom = getHeight();
			status = true;
		}

		return status;
	}

	
	protected void correctCropRectLeft(int iDX) {
		mCropRect.left+=iDX;
		correctCropRectLeftRight();
	}
	
	protected void correctCropRectTop(int iDY) {
		mCropRect.top+=iDY;
		correctCropRectTopBottom();
	}

	protected void correctCropRectRight(int iDX) {
		mCropRect.right+=iDX;
		correctCropRectLeftRight();
	}

	protected void correctCropRectBottom(int iDY) {
		mCropRect.bottom+=iDY;
		correctCropRectTopBottom();
	}

	/**
	 * Callers get a copy, so changing it does not alter the frame.
	 */
	public Rect getCropRect() { return new Rect(mCropRect); }
	/**
	 * The given rect is stored and then refitted to the current ratio mode within its own area,
	 * and the listener is told. A free ratio keeps it exactly as given.
	 */
	public void setCropRect(Rect iRect) {
		mCropRect.set(iRect);
		applyRatioMode(iRect);
		doCropRectResize();
	}
	
	public void setCropRect(RectF iRect) {
		setCropRect(new Rect((int)iRect.left, (int)iRect.top, (int)iRect.right, (int)iRect.bottom));
	}

	/**
	 * The crop rect offset by the view's left and top, which are its position inside its parent.
	 */
	public RectF getCropRectScreen() {
		return new RectF(
				mCropRect.left+getLeft(), 
				mCropRect.top+getTop(),
				mCropRect.right+getLeft(), 
				mCropRect.bottom+getTop()
				);
	}
	
	/**
	 * Starts from the full view area and fits the ratio inside it. Listener and redraw are skipped
	 * unless the flag is set.
	 */
	public void resetCropRect(boolean iUpdateFlag) {
		mCropRect.set(0, 0, getWidth(), getHeight());
		applyRatioMode(mCropRect);
		if (iUpdateFlag) {
			doCropRectResize();
			invalidate();
		}
	}
	
	protected String mTopModeText = "";

	public String getTopModeText() { return mTopModeText; }
	public void setTopModeText(String iValue) {
		mTopModeText = iValue;
		
		invalidate();
	}
	
	protected String mBottomModeText = "";

	public String getBottomModeText() { return mBottomModeText; }
	public void setBottomModeText(String iValue) {
		mBottomModeText = iValue;
		
		invalidate();
	}
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// The drawables are sized to their intrinsic size at the origin after each layout, and the
		// drawing helpers place them at the computed points.
		if (mModeDrawable!=null)
			mModeDrawable.setBounds(0, 0, mModeDrawable.getIntrinsicWidth(), mModeDrawable.getIntrinsicHeight());
		if (mSizeDrawable!=null)
			mSizeDrawable.setBounds(0, 0, mSizeDrawable.getIntrinsicWidth(), mSizeDrawable.getIntrinsicHeight());
	}

	protected Drawable mModeDrawable = null;
	
	public Drawable getModeDrawable() {
		return mModeDrawable;
	}
	public void setModeDrawable(Drawable iDrawable) {
		mModeDrawable = iDrawable;
		
		invalidate();
	}
	
	/**
	 * Places the button's bottom-right corner one inset in from the crop rect's bottom-right
	 * corner. The mode drawable must be set before this is called.
	 */
	public Rect getModeArea() {
		int dw = getModeDrawable().getIntrinsicWidth();
		int dh = getModeDrawable().getIntrinsicHeight();
		int offset = Helpers.convertDpToPixels(2 * mRadius, getContext())+3;
		int x = mCropRect.right - offset - dw;
		int y = mCropRect.bottom - offset - dh;
		
		return new Rect(x, y, x + dw, y + dh);
	}
	
	protected Drawable mSizeDrawable = null;
	
	public Drawable getSizeDrawable() {
		return mSizeDrawable;
	}
	public void setSizeDrawable(Drawable iDrawable) {
		mSizeDrawable = iDrawable;
		
		invalidate();
	}
	
	/**
	 * Places the button's top-right corner one inset in from the crop rect's top-right corner. The
	 * size drawable must be set before this is called.
	 */
	public Rect getSizeArea() {
		int dw = getSizeDrawable().getIntrinsicWidth();
		int dh = getSizeDrawable().getIntrinsicHeight();
		int offset = Helpers.convertDpToPixels(2 * mRadius, getContext())+3;
		int x = mCropRect.right - offset - dw;
		int y = mCropRect.top + offset;
		
		return new Rect(x, y, x + dw, y + dh);
	}
	
	protected int mTextBkgColor = 0x00000000;
	public int getTextBkgColor() { return mTextBkgColor; }
	public void setTextBkgColor(int iValue) {
		mTextBkgColor = iValue;
		
		invalidate();
	}		
	
	protected ERatioMode mRatioMode = ERatioMode.RM_Free;

	public ERatioMode getRatioMode() {
		return mRatioMode;
	}
	
	/**
	 * A non-free mode refits the crop rect to the largest matching area in the whole view.
	 * Switching to free keeps the current rect and does not redraw.
	 */
	public void setRatioMode(ERatioMode iValue) {
		mRatioMode = iValue;

		if (iValue!=ERatioMode.RM_Free) {
			applyRatioMode(new Rect(0, 0, getWidth(), getHeight()));
			invalidate();
		}
	}
	
	public String getRatioText(boolean is_rotated) {
		int w = mCropRect.right-mCropRect.left;
		int h = mCropRect.bottom-mCropRect.top;
		
		// Rotation swaps the quotient to h/w before conversion. The text is padded with a space on
		// each side and is empty when either side is zero.
		return w > 0 && h > 0 ? " " + ERatioMode.convert(is_rotated ? (float) h/w : (float) w/h) + " " : "";
	}

	/**
	 * Current crop width and height are passed along with the mode, so the result can depend on
	 * the rect's present shape.
	 */
	public float getRatio() {
		return ERatioMode.getRatio(mRatioMode, Math.abs(mCropRect.right-mCropRect.left), Math.abs(mCropRect.bottom-mCropRect.top));
	}
	
	static protected final double diff_delta = 1.0e-5;
	
	/**
	 * Clips the rect to the view and takes its full width, then sets height to width/ratio. If
	 * that is too tall, both sides scale down to fit. For example, in a 1000x600 view, ratio 1
	 * gives 1000x1000, scaled by 0.6 to 600x600 at left 200. A 16/9 ratio gives 1000x562 with top
	 * 19. The result is centred, then shifted back inside the view.
	 */
	protected void applyRatioMode(Rect iRt) {
		if (mRatioMode!=ERatioMode.RM_Free) {
			float ratio = getRatio();
			
			// A ratio of zero or near zero is skipped, since dividing by it would make the height
			// unbounded.
			if (Math.abs(ratio)>diff_delta) {
				Rect rt = new Rect(iRt);
				if (rt.left<0) rt.left = 0;
				if (rt.top<0) rt.top = 0;
				if (rt.right>getWidth()) rt.right = getWidth();
				if (rt.bottom>getHeight()) rt.bottom = getHeight();
				
				int w = Math.abs(rt.right-rt.left);
				int h = Math.abs(rt.bottom-rt.top);
				int cX = (rt.left+rt.right)/2;
				int cY = (rt.top+rt.bottom)/2;
				int rw = w;
				int rh = (int) ((float)rw/ratio);
				if (rh>h) {
					float scale = (float)h/rh;
					rw = (int) (rw*scale);
					rh = (int) (rh*scale);
				}
				mCropRect.left = cX - rw/2;
				mCropRect.top = cY - rh/2;
				mCropRect.right = mCropRect.left + rw;
				mCropRect.bottom = mCropRect.top + rh;
				
				// These are shifts, not clips, so the fitted size and ratio survive. Only the
				// position changes.
				if (mCropRect.left<0) {
					mCropRect.offset(-mCropRect.left, 0);
				}
				if (mCropRect.top<0) {
					mCropRect.offset(0, -mCropRect.top);
				}
				if (mCropRect.right>getWidth()) {
					mCropRect.offset(getWidth()-mCropRect.right, 0);
				}
				if (mCropRect.bottom>getHeight()) {
					mCropRect.offset(0, getHeight()-mCropRect.bottom);
				}
				
			}
		}
	}
	
}
