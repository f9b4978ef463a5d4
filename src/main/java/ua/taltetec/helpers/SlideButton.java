package ua.taltetec.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.ImageButton;

import java.util.Timer;
import java.util.TimerTask;

import ua.taltetec.common.ExHelper;

/**
 * The Class SlideButton.
 */
public class SlideButton extends ImageButton
{
	/** The Constant VERTICAL. */
	protected final static int VERTICAL = 0;
	
	/** The Constant HORIZONTAL. */
	protected final static int HORIZONTAL = 1;

	/** The Constant TOUCH_MODE_IDLE. */
	protected static final int TOUCH_MODE_IDLE = 0;
	
	/** The Constant TOUCH_MODE_DOWN. */
	protected static final int TOUCH_MODE_DOWN = 1;
	
	/** The Constant TOUCH_MODE_DRAGGING. */
	protected static final int TOUCH_MODE_DRAGGING = 2;

	/** The Constant mDisableColorFactor. */
	protected final static float mDisableColorFactor = 0.5F;
	
	/** The Constant mDisableColorAlpha. */
	protected final static int mDisableColorAlpha = 0xA0;
	
	/** The m handler. */
	final protected Handler mHandler = new Handler();

	/**
	 * The Enum DragMode.
	 */
	public enum DragMode
	{
		
		/** The dm disabled. */
		DM_DISABLED, 
 /** The dm min. */
 DM_MIN, 
 /** The dm max. */
 DM_MAX, 
 /** The dm both. */
 DM_BOTH
	};

	/**
	 * The Interface ChangeEventListener.
	 */
	public interface ChangeEventListener
	{
		
		/**
		 * On slide start.
		 *
		 * @param sender the sender
		 */
		public void onSlideStart(SlideButton sender);

		/**
		 * On slide change.
		 *
		 * @param sender the sender
		 * @param percents the percents
		 */
		public void onSlideChange(SlideButton sender, float percents);

		/**
		 * On slide reset.
		 *
		 * @param sender the sender
		 */
		public void onSlideReset(SlideButton sender);

		/**
		 * On slide stop.
		 *
		 * @param sender the sender
		 * @param percents the percents
		 */
		public void onSlideStop(SlideButton sender, float percents);

		/**
		 * On drag mode change.
		 *
		 * @param sender the sender
		 * @param oldMode the old mode
		 * @param newMode the new mode
		 */
		void onDragModeChange(SlideButton sender, DragMode oldMode,
				DragMode newMode);
	};

	/** The m change event listener. */
	private ChangeEventListener mChangeEventListener = null;

	/** The m drag mode. */
	private DragMode mDragMode = DragMode.DM_BOTH;

	/** The m orientation. */
	private int mOrientation = HORIZONTAL;

	/** The m thumb position. */
	private float mThumbPosition = 0.0f;

	/** The m touch mode. */
	private int mTouchMode = TOUCH_MODE_IDLE;

	/** The m touch slop. */
	private int mTouchSlop = 4;

	/** The m touch x. */
	private float mTouchX = 0;

	/** The m touch y. */
	private float mTouchY = 0;

	/** The m velocity tracker. */
	private VelocityTracker mVelocityTracker = VelocityTracker.obtain();

	/** The m start delay. */
	private long mStartDelay = 0;
	
	/** The m interval. */
	private long mInterval = 100;

	/** The m drag timer. */
	private Timer mDragTimer = null;

	/** The m camera. */
	protected Camera mCamera = new Camera();
	
	/** The m matrix. */
	protected Matrix mMatrix = new Matrix();

	/** The m bounds rect. */
	private Rect mBoundsRect = new Rect();

	/** The m left image. */
	private Bitmap mLeftImage = null;
	
	/** The m right image. */
	private Bitmap mRightImage = null;

	/** The m thumb width. */
	private int mThumbWidth = 0;
	
	/** The m thumb height. */
	private int mThumbHeight = 0;

	/** The m drawable res id. */
	private int mDrawableResId = 0;
	
	/** The m face color. */
	private int mFaceColor = 0x00000000;

	/** The m paint locked flag. */
	private boolean mPaintLockedFlag = false;
	
	/** The m simplyfied draw flag. */
	private boolean mSimplyfiedDrawFlag = false;
	
	/** The m enabled bitmap. */
	private Bitmap mEnabledBitmap = null;
	
	/** The m disabled bitmap. */
	private Bitmap mDisabledBitmap = null;
	
	/** The m pattern drawable. */
	private Drawable mPatternDrawable = null;
	
	/** The m pattern drawable res id. */
	private int mPatternDrawableResId = 0;

	/** The m face color paint. */
	private Paint mFaceColorPaint = null;

	/** The m simplyfied face color paint. */
	private Paint mSimplyfiedFaceColorPaint = null;
	
	/** The m face disabled color paint. */
	private Paint mFaceDisabledColorPaint = null;
	
	/** The m simplyfied face disabled color paint. */
	private Paint mSimplyfiedFaceDisabledColorPaint = null;
	
	/** The m face disabled color. */
	private int mFaceDisabledColor = getDisableColor(mFaceColor);

	/**
	 * @param context
	 */
	public SlideButton(Context context)
	{
		super(context);
		init();
	}

	/**
	 * @param context
	 * @param attrs
	 */
	public SlideButton(Context context, AttributeSet attrs)
	{
		super(context, attrs, 0);
		init();
	}

	/**
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public SlideButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Initializes the touch slop and the side images.
	 */
	protected void init()
	{
		try
		{
			mTouchSlop = ViewConfiguration.get(
					getContext()).getScaledTouchSlop();

			// Side images are decoded only once; errors go to ExHelper so construction does not
			// fail.
			if (mLeftImage == null)
				mLeftImage = BitmapFactory
				.decodeResource(getResources(), R.drawable.btn_shift_right);

			if (mRightImage == null)
				mRightImage = BitmapFactory.decodeResource(getResources(),
						R.drawable.btn_shift_left);
		}

		catch (Throwable e)
		{
			ExHelper.processException(e);
		}

	}

	/* (non-Javadoc)
	 * @see android.widget.ImageView#drawableStateChanged()
	 */
	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();

		// The face bitmap depends on isEnabled(), so any state change must redraw.
		invalidate();
	}

	/* (non-Javadoc)
	 * @see android.view.View#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);

		Helpers.updateDrawableBounds(this, getDrawable());

		// Bitmaps are built here only if none exist yet, since the drawable's bounds are known
		// only after layout.
		if (getBitmap() == null)
			updateBitmaps();
	}

	/**
	 * Hit test.
	 *
	 * @param x the x
	 * @param y the y
	 * @return true, if successful
	 */
	private boolean hitTest(float x, float y)
	{
		// Thumb size is refreshed from the current drawable on every touch down.
		Drawable drawable = getDrawable();
		if (drawable instanceof BitmapDrawable)
			calculateSize(((BitmapDrawable) drawable).getBitmap());
		else
			calculateSize(drawable);

		if (mOrientation == HORIZONTAL)
		{
			float left = (float) getWidth() / 2;

			// Integer division. Example: width 300, height 60 gives 30, so x from 120 to 180
			// counts as a hit.
			float trackTouchSlop = Math.min(getWidth(), getHeight()) / 2;

			if ((x >= left - trackTouchSlop) && (x <= left + trackTouchSlop))
				return true;
		}

		else if (mOrientation == VERTICAL)
		{
			float top = (float) getHeight() / 2;

			float trackTouchSlop = Math.min(getWidth(), getHeight()) / 2;

			if ((y >= top - trackTouchSlop) && (y <= top + trackTouchSlop))
				return true;
		}

		return false;
	}

	/**
	 * Cancel super touch.
	 *
	 * @param ev the ev
	 */
	private void cancelSuperTouch(MotionEvent ev)
	{
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}

	/**
	 * Stop drag.
	 *
	 * @param event the event
	 */
	private void stopDrag(MotionEvent event)
	{
		// Percents must be read before reset() zeroes mThumbPosition; the captured value is what
		// onSlideStop receives.
		float percents = getDragPercents();

		reset();
		// Sends ACTION_CANCEL to the ImageButton so it drops its pressed state and fires no click
		// for a gesture that became a drag.
		cancelSuperTouch(event);

		invalidate();

		// Both callbacks are queued after reset(), so listeners see the idle state, with
		// onSlideStop before onSlideReset.
		doStop(percents);
		doReset();
	}

	/**
	 * Calculate size.
	 *
	 * @param resId the res id
	 */
	protected void calculateSize(int resId)
	{
		if (resId != 0)
		{
			// A temporary bitmap is decoded just to read its size and is recycled right away.
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), resId);
			calculateSize(bmp);
			if (bmp != null)
				bmp.recycle();
		}
	}

	/**
	 * Calculate size.
	 *
	 * @param bmp the bmp
	 */
	protected void calculateSize(Bitmap bmp)
	{
		if (bmp != null)
		{
			mThumbWidth = bmp.getWidth();
			mThumbHeight = bmp.getHeight();
		}
	}

	/**
	 * Calculate size.
	 *
	 * @param drawable the drawable
	 */
	protected void calculateSize(Drawable drawable)
	{
		if (drawable != null)
		{
			mThumbWidth = drawable.getIntrinsicWidth();
			mThumbHeight = drawable.getIntrinsicHeight();
		}
	}

	/**
	 * Gets the thumb scroll range.
	 *
	 * @return the thumb scroll range
	 */
	private int getThumbScrollRange()
	{
		int range = 0;

		// Half the free track on each side of centre. Example: width 200, thumb 40 gives 100 - 20
		// = 80; negative when the thumb is wider than the view.
		if (mOrientation == HORIZONTAL)
			range = getWidth() / 2 - mThumbWidth / 2;
		else if (mOrientation == VERTICAL)
			range = getHeight() / 2 - mThumbHeight / 2;
		return range;
	}

	/* (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean handled = false;

		mVelocityTracker.addMovement(event);

		if (event != null)
		{
			switch (event.getActionMasked())
			{
			case MotionEvent.ACTION_DOWN:
				if (isEnabled() && isDragable())
				{
					releaseTimer();

					float x = event.getX();
					float y = event.getY();

					if (hitTest(x, y))
					{
						mTouchMode = TOUCH_MODE_DOWN;

						mTouchX = x;
						mTouchY = y;
					} else
					{
						// Declining ACTION_DOWN means no later events of this gesture reach this
						// view.
						return false;
					}
				}
				break;

			case MotionEvent.ACTION_MOVE:
				switch (mTouchMode)
				{
				case TOUCH_MODE_DOWN:
				{
					float x = event.getX();
					float y = event.getY();

					if (((mOrientation == HORIZONTAL) && (Math.abs(x - mTouchX) > mTouchSlop))
							|| ((mOrientation == VERTICAL) && (Math.abs(y
									- mTouchY) > mTouchSlop)))
					{
						mTouchMode = TOUCH_MODE_DRAGGING;
						doStart();

						// Keeps a scrolling parent from taking over the gesture once dragging has
						// started.
						if (getParent() != null)
							getParent().requestDisallowInterceptTouchEvent(true);

						// Re-anchors at the point where the slop was crossed, so the slop distance
						// is not added to the thumb.
						mTouchX = x;
						mTouchY = y;

						invalidate();

						return true;
					}

					break;
				}

				case TOUCH_MODE_DRAGGING:
				{
					float x = event.getX();
					float y = event.getY();

					getLocalVisibleRect(mBoundsRect);

					// Moves outside the visible area are consumed but leave the thumb and anchor
					// unchanged.
					if (!mBoundsRect.contains((int) x, (int) y))
						return true;

					float dx = x - mTouchX;
					float dy = y - mTouchY;

					float newPos;

					boolean invalidate = false;

					if (mOrientation == HORIZONTAL)
					{
						newPos = mThumbPosition + dx;

						newPos = Math.max(-getThumbScrollRange(),
								Math.min(newPos, getThumbScrollRange()));

						if (newPos != mThumbPosition)
						{
							switch (mDragMode)
							{
							// DM_MIN keeps the thumb on the negative side only; DM_MAX below keeps
							// it on the positive side only.
							case DM_MIN:
								if (newPos >= 0)
									newPos = 0;
								break;

							case DM_MAX:
								if (newPos <= 0)
									newPos = 0;
								break;
							}

							mThumbPosition = newPos;

							// mTouchX moves only when the thumb moves, so once the thumb is pinned
							// at an end the finger must come back past the point where it stopped
							// before the thumb follows again.
							mTouchX = x;

							invalidate = true;
						}
					} else if (mOrientation == VERTICAL)
					{
						newPos = mThumbPosition + dy;

						newPos = Math.max(-getThumbScrollRange(),
								Math.min(newPos, getThumbScrollRange()));

						if (newPos != mThumbPosition)
						{
							switch (mDragMode)
							{
							case DM_MIN:
								if (newPos >= 0)
									newPos = 0;
								break;

							case DM_MAX:
								if (newPos <= 0)
									newPos = 0;
								break;
							}

							mThumbPosition = newPos;

							mTouchY = y;

							invalidate = true;
						}
					}

					if (invalidate)
					{
						invalidate();
						return true;
					}

					return true;
				}
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mTouchMode == TOUCH_MODE_DRAGGING)
				{
					stopDrag(event);
					return true;
				} else
				{
					reset();
					doReset();
				}

				break;
			}
		}

		if (!handled)
			return super.onTouchEvent(event);

		return true;
	}

	/**
	 * Sets the left pos.
	 *
	 * @param newLeft the new left pos
	 */
	public void setLeftPos(int newLeft)
	{
		// Keeps the current width and vertical bounds while moving the left edge.
		setFrame(newLeft, getTop(), getWidth() + newLeft, getBottom());
	}

	/**
	 * Sets the right pos.
	 *
	 * @param newRight the new right pos
	 */
	public void setRightPos(int newRight)
	{
		// Keeps the current width while moving the right edge.
		setFrame(newRight - getWidth(), getTop(), newRight, getBottom());
	}

	/**
	 * Gets the change event listener.
	 *
	 * @return the change event listener
	 */
	public ChangeEventListener getChangeEventListener()
	{
		return mChangeEventListener;
	}

	/**
	 * Sets the change event listener.
	 *
	 * @param value the new change event listener
	 */
	public void setChangeEventListener(ChangeEventListener value)
	{
		mChangeEventListener = value;
	}

	/**
	 * Do start.
	 */
	private void doStart()
	{
		releaseTimer();

		// Callbacks are posted, so onSlideStart runs after the current touch event returns;
		// onDragModeChange, by contrast, is called directly.
		if (mChangeEventListener != null)
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					mChangeEventListener.onSlideStart(SlideButton.this);
				}
			});

		initTimer();
	}

	/**
	 * Do change.
	 */
	private void doChange()
	{
		if ((mTouchMode == TOUCH_MODE_DRAGGING)
				&& (mChangeEventListener != null)
				&& (getThumbScrollRange() > 0))
		{
			mChangeEventListener
			.onSlideChange(this, getDragPercents());
		}
	}

	/**
	 * Do stop.
	 *
	 * @param percents the percents
	 */
	private void doStop(final float percents)
	{
		if (mChangeEventListener != null)
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					mChangeEventListener.onSlideStop(SlideButton.this,
							percents);
				}
			});
	}

	/**
	 * Do reset.
	 */
	private void doReset()
	{
		if (mChangeEventListener != null)
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					mChangeEventListener.onSlideReset(SlideButton.this);
				}
			});
	}

	/**
	 * Apply translation matrix.
	 *
	 * @param canvas the canvas
	 */
	protected void applyTranslationMatrix(Canvas canvas)
	{
		if (canvas != null)
		{
			final int FOV = getWidth() / 2;

			mCamera.save();
			mCamera.translate(0, 0, 0);
			mCamera.getMatrix(mMatrix);
			// With no camera rotation, the -FOV and +FOV offsets cancel, leaving a horizontal
			// shift of mThumbPosition.
			mMatrix.preTranslate(mThumbPosition - FOV, 0);
			mMatrix.postTranslate(FOV, 0);
			canvas.concat(mMatrix);
			mCamera.restore();
		}
	}

	/**
	 * Gets the gradient center x.
	 *
	 * @return the gradient center x
	 */
	protected float getGradientCenterX()
	{
		float percent = getDragPercents();
		float deviation = Math.abs(getGradientRadius() * percent);

		if (mOrientation == HORIZONTAL)
			return mThumbPosition > 0 ? (0 - getGradientRadius()) + deviation
					: (getWidth() + getGradientRadius()) - deviation;
		else
			return mThumbPosition > 0 ? (0 - getGradientRadius()) + deviation
					: (getHeight() + getGradientRadius()) - deviation;
	}

	/**
	 * Gets the gradient center y.
	 *
	 * @return the gradient center y
	 */
	protected float getGradientCenterY()
	{
		return getHeight() / 2f;
	}

	/**
	 * Gets the gradient radius.
	 *
	 * @return the gradient radius
	 */
	protected float getGradientRadius()
	{
		return mOrientation == HORIZONTAL ? getWidth() / 5f : getHeight() / 5f;
	}

	/**
	 * Draw control.
	 *
	 * @param canvas the canvas
	 */
	protected void drawControl(Canvas canvas)
	{
		if (canvas != null)
		{
			canvas.drawColor(Color.TRANSPARENT);

			if (isInEditMode())
			{
				Helpers.drawDrawable(canvas, getDrawable(), getWidth() / 2,
						getHeight() / 2, null, Paint.Align.CENTER,
						Helpers.VertAlign.CENTER);

			} else
			{
				if (isDragging())
				{
					int[] colorsBase =
					{ Color.argb(64, 0, 0, 0), Color.argb(64, 32, 32, 32),
							Color.argb(64, 96, 96, 96) };

					// Drawn before the translation matrix, so the track stays fixed while the
					// plumes and face drawn after it move with the thumb.
					Helpers.drawGradientRect(canvas, getPaddingLeft(),
							(getHeight() - mThumbHeight) / 2, getWidth()
							- (getPaddingLeft() + getPaddingRight()),
							mThumbHeight, (mThumbHeight / 2) - 1,
							colorsBase);

					applyTranslationMatrix(canvas);

					// The left plume is hidden in DM_MIN and the right one in DM_MAX.
					if (mDragMode != DragMode.DM_MIN)
						Helpers
						.drawPlume(canvas, mLeftImage, 5,
								getFaceColor(), -2, getHeight() / 2,
								Paint.Align.LEFT, Helpers.VertAlign.CENTER, !isInEditMode());

					if (mDragMode != DragMode.DM_MAX)
						Helpers.drawPlume(canvas, mRightImage, 5,
								getFaceColor(), getWidth() + 2,
								getHeight() / 2, Paint.Align.RIGHT,
								Helpers.VertAlign.CENTER, !isInEditMode());
				}
			}

			// Falls back to the raw drawable when no blended bitmap exists, e.g. in edit mode or
			// before the first layout.
			if (getBitmap() != null)
				Helpers.drawBitmap(canvas, getBitmap(), getWidth() / 2,
						getHeight() / 2, null, Paint.Align.CENTER,
						Helpers.VertAlign.CENTER);
			else
			{
				if (isEnabled())
					Helpers.drawDrawable(canvas, getDrawable(),
							getWidth() / 2, getHeight() / 2, null,
							Paint.Align.CENTER, Helpers.VertAlign.CENTER);
				else
					Helpers.drawBlendDrawable(canvas, getDrawable(),
							Color.argb(mDisableColorAlpha, 160, 160, 160),
							getWidth() / 2, getHeight() / 2,
							Paint.Align.CENTER, Helpers.VertAlign.CENTER, !isInEditMode());
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.ImageView#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		// While paint is locked nothing is drawn, by this view or by dispatchDraw.
		if (!isPaintLocked())
			drawControl(canvas);
	}

	/* (non-Javadoc)
	 * @see android.view.View#dispatchDraw(android.graphics.Canvas)
	 */
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		if (!isPaintLocked())
			super.dispatchDraw(canvas);
	}

	/* (non-Javadoc)
	 * @see android.view.View#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow()
	{

		super.onDetachedFromWindow();
	}

	/**
	 * Reset.
	 */
	private void reset()
	{
		// Stops change callbacks before the position is zeroed.
		releaseTimer();

		mTouchMode = TOUCH_MODE_IDLE;
		mTouchX = 0;
		mTouchY = 0;
		mThumbPosition = 0;

		mVelocityTracker.clear();
	}

	/**
	 * Release timer.
	 */
	private void releaseTimer()
	{
		if (mDragTimer != null)
		{
			mDragTimer.cancel();
			mDragTimer = null;
		}
	}

	/**
	 * Inits the timer.
	 */
	private void initTimer()
	{
		if (mChangeEventListener != null)
		{
			// mDragTimer belongs to this instance; releaseTimer() cancels only this button's
			// timer.
			mDragTimer = new Timer();

			mDragTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					// TimerTask runs on the Timer's own thread; doChange is posted to mHandler so
					// the listener and the view state are touched on the thread that created this
					// view.
					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							doChange();
						}
					});
				}

			}, mStartDelay, mInterval);
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow()
	{

		super.onAttachedToWindow();
	}

	/**
	 * Gets the drag percents.
	 *
	 * @return the drag percents
	 */
	public float getDragPercents()
	{
		// Ranges from -1 to 1 once the thumb is clamped. Example: width 200, thumb 40 gives range
		// 80; mThumbPosition -40 gives -0.5.
		return mThumbPosition
				/ (float) (getThumbScrollRange());
	}

	/* (non-Javadoc)
	 * @see android.view.View#performClick()
	 */
	@Override
	public boolean performClick()
	{
		// A click or long click is refused while dragging.
		return isDragging() ? false : super.performClick();
	}

	/* (non-Javadoc)
	 * @see android.view.View#performLongClick()
	 */
	@Override
	public boolean performLongClick()
	{
		return isDragging() ? false : super.performLongClick();
	}

	/**
	 * Gets the start delay.
	 *
	 * @return the start delay
	 */
	public long getStartDelay()
	{
		return mStartDelay;
	}

	/**
	 * Sets the start delay.
	 *
	 * @param value the new start delay
	 */
	public void setStartDelay(int value)
	{
		mStartDelay = value;
	}

	/**
	 * Gets the interval.
	 *
	 * @return the interval
	 */
	public long getInterval()
	{
		return mInterval;
	}

	/**
	 * Sets the interval.
	 *
	 * @param value the new interval
	 */
	public void setInterval(int value)
	{
		mInterval = value;
	}

	/**
	 * Checks if is dragging.
	 *
	 * @return true, if is dragging
	 */
	public boolean isDragging()
	{
		return mTouchMode == TOUCH_MODE_DRAGGING;
	}

	/**
	 * Checks if is dragable.
	 *
	 * @return true, if is dragable
	 */
	public boolean isDragable()
	{
		return mDragMode != DragMode.DM_DISABLED;
	}

	/**
	 * Gets the drag mode.
	 *
	 * @return the drag mode
	 */
	public DragMode getDragMode()
	{
		return mDragMode;
	}

	/**
	 * Sets the drag mode.
	 *
	 * @param value the new drag mode
	 */
	public void setDragMode(DragMode value)
	{
		if (mDragMode != value)
		{
			DragMode oldMode = mDragMode;
			mDragMode = value;

			if (mChangeEventListener != null)
				mChangeEventListener.onDragModeChange(this, oldMode, mDragMode);
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.ImageView#setImageResource(int)
	 */
	@Override
	public void setImageResource(int resId)
	{
		// Same resource id is ignored, which avoids decoding and rebuilding bitmaps again.
		if (mDrawableResId != resId)
		{
			super.setImageResource(resId);

			calculateSize(resId);

			mDrawableResId = resId;

			updateBitmaps();
		}
	}	
	
	/* (non-Javadoc)
	 * @see android.widget.ImageView#setImageBitmap(android.graphics.Bitmap)
	 */
	@Override
	public void setImageBitmap(Bitmap bmp)
	{
		super.setImageBitmap(bmp);

		calculateSize(bmp);

		// A direct bitmap means no resource id, so a later setImageResource with the old id is not
		// skipped.
		mDrawableResId = 0;

		updateBitmaps();
	}	

	/* (non-Javadoc)
	 * @see android.widget.ImageView#setImageDrawable(android.graphics.drawable.Drawable)
	 */
	@Override
	public void setImageDrawable(Drawable drawable)
	{
		// Compared by reference; setting the same drawable instance does nothing.
		if (getDrawable() != drawable)
		{
			mDrawableResId = 0;
			super.setImageDrawable(drawable);

			calculateSize(drawable);

			updateBitmaps();

		}
	}

	/**
	 * Update bitmaps.
	 */
	protected void updateBitmaps()
	{
		try
		{
			if (!isInEditMode())
			{
				// faceBmp is taken before the old bitmaps are released; if it is null both bitmaps
				// stay null and drawing uses the drawable.
				Bitmap faceBmp = Helpers.getDrawableBitmap(getDrawable());
				
				releaseBitmaps();
			
				if (faceBmp != null)
				{
					int faceColor = getFaceColor();
					
					if (mPatternDrawable != null)
					{
						faceBmp = Helpers.applyPatternToBitmap(faceBmp, mPatternDrawable,
								faceBmp.getWidth(), faceBmp
										.getHeight());
						// With a pattern applied, the blend colour is white rather than the face
						// colour.
						faceColor = Color.WHITE;
					}
									
					if (faceBmp != null)
					{												
						// The disabled colour has alpha 0xA0 and the face colour scaled by 0.5.
						int faceDisabledColor = getDisableColor(faceColor); 
																												
						mEnabledBitmap = Helpers.getBlendBitmap(faceBmp, faceColor);										
						mDisabledBitmap = Helpers.getBlendBitmap(faceBmp, faceDisabledColor);					
					}
				}				
			}
		}

		catch (Throwable e)
		{
			ExHelper.processException(e);
		}
	}

	/**
	 * Gets the pattern drawable.
	 *
	 * @return the pattern drawable
	 */
	public Drawable getPatternDrawable()
	{
		return mPatternDrawable;
	}

	/**
	 * Sets the pattern drawable.
	 *
	 * @param value the new pattern drawable
	 */
	public void setPatternDrawable(Drawable value)
	{
		if (mPatternDrawable != value)
		{
			// Clearing the id lets a later setPatternDrawable(int) with the old id load it again.
			mPatternDrawableResId = 0;
			mPatternDrawable = value;

			updateBitmaps();
			invalidate();
		}
	}

	/**
	 * Sets the pattern drawable.
	 *
	 * @param resId the new pattern drawable
	 */
	public void setPatternDrawable(int resId)
	{
		if (mPatternDrawableResId != resId)
		{
			mPatternDrawableResId = resId;
			mPatternDrawable = getResources().getDrawable(resId);

			updateBitmaps();
			invalidate();
		}
	}	
	
	/**
	 * Release bitmaps.
	 */
	protected void releaseBitmaps()
	{
		Helpers.recycleBitmap(mEnabledBitmap);
		mEnabledBitmap = null;
		
		Helpers.recycleBitmap(mDisabledBitmap);
		mDisabledBitmap = null;
	}	
	
	/**
	 * Gets the enabled or disabled face bitmap.
	 *
	 * @return the bitmap
	 */
	public Bitmap getBitmap()
	{			
		// Either may be null until updateBitmaps has produced a face bitmap.
		return isEnabled() ? mEnabledBitmap : mDisabledBitmap;
	}	
	
	/**
	 * Gets the face color.
	 *
	 * @return the face color
	 */
	public int getFaceColor()
	{
		return mFaceColor;
	}

	/**
	 * Sets the face color.
	 *
	 * @param value the new face color
	 */
	public void setFaceColor(int value)
	{
		if (mFaceColor != value)
		{
			mFaceColor = value;

			mFaceColorPaint = getFilterPaint(mFaceColor);
			
			int alpha = Color.alpha(mFaceColor);
			// Simplified paints keep three quarters of the alpha. Example: alpha 200 becomes 150.
			mSimplyfiedFaceColorPaint = getFilterPaint(Helpers.alphaColor((int) (alpha * 0.75f), mFaceColor));
			
			mFaceDisabledColor = getDisableColor(mFaceColor);
			
			mFaceDisabledColorPaint = getFilterPaint(mFaceDisabledColor);			
			
			alpha = Color.alpha(mFaceDisabledColor);
			mSimplyfiedFaceDisabledColorPaint = getFilterPaint(Helpers.alphaColor((int) (alpha * 0.75f), mFaceDisabledColor));										
			
			updateBitmaps();
			invalidate();
		}
	}

	/**
	 * Checks if painting is locked.
	 *
	 * @return true, if painting is locked
	 */
	public boolean isPaintLocked()
	{
		return mPaintLockedFlag;
	}

	/**
	 * Sets the paint locked flag.
	 *
	 * @param value the new paint locked flag
	 */
	public void setPaintLocked(boolean value)
	{
		mPaintLockedFlag = value;
	}	
	
	/**
	 * Checks if is simplyfied draw.
	 *
	 * @return true, if is simplyfied draw
	 */
	public boolean isSimplyfiedDraw()
	{
		return mSimplyfiedDrawFlag;
	}

	/**
	 * Sets the simplyfied draw.
	 *
	 * @param value the new simplyfied draw
	 */
	public void setSimplyfiedDraw(boolean value)
	{
		mSimplyfiedDrawFlag = value;

		postInvalidate();
	}

	/**
	 * Gets the filter paint.
	 *
	 * @param blendColor the blend color
	 * @return the filter paint
	 */
	protected Paint getFilterPaint(int blendColor)
	{
		// Paints are null in edit mode.
		return isInEditMode() ? null : Helpers.getFilterPaint(blendColor);
	}
	
	/**
	 * Gets the face paint.
	 *
	 * @return the face paint
	 */
	protected Paint getFacePaint()
	{
		return isEnabled()? mFaceColorPaint : mFaceDisabledColorPaint;
	}	
	
	/**
	 * Gets the simplyfied face paint.
	 *
	 * @return the simplyfied face paint
	 */
	protected Paint getSimplyfiedFacePaint()
	{
		return isEnabled()? mSimplyfiedFaceColorPaint : mSimplyfiedFaceDisabledColorPaint;
	}	
	
	/**
	 * Gets the disable color.
	 *
	 * @param color the color
	 * @return the disable color
	 */
	public int getDisableColor(int color)
	{
		return Helpers.alphaColor(mDisableColorAlpha, Helpers.scaleColor(mDisableColorFactor, color));
	}
}
