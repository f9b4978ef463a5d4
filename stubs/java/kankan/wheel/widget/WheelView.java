// Stands in for kankan.wheel.widget.WheelView (android-wheel library), not served by any registry.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * A vertical wheel: the current item in a centre band with two neighbours on each side. A drag or
 * fling scrolls the items, a tap reports the tapped item to the clicking listeners.
 */
public class WheelView extends View {
	/**
	 * Fixed at five in this stub, whereas the library's WheelView lets setVisibleItems change how
	 * many items are shown.
	 */
	private static final int VISIBLE_ITEMS = 5;
	private static final int SCROLL_DURATION = 400;

	private NumericWheelAdapter mAdapter = null;
	private int mCurrentItem = 0;
	private boolean mCyclic = false;
	// Pixels the items are moved down from their rest position, within half an item.
	private float mScrollingOffset = 0;
	private boolean mScrolling = false;
	private boolean mJustifying = false;
	private int mLastScrollY = 0;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int mItemHeight;
	private final Scroller mScroller;
	private final GestureDetector mGestureDetector;
	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelClickedListener> mClickingListeners = new ArrayList<OnWheelClickedListener>();
	private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

	private final Runnable mScrollRunnable = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				doScroll(mScroller.getCurrY() - mLastScrollY);
				mLastScrollY = mScroller.getCurrY();
				if (!mScroller.isFinished()) {
					postOnAnimation(this);
					return;
				}
			}
			if (!mJustifying && Math.round(mScrollingOffset) != 0) {
				justify();
			} else {
				finishScrolling();
			}
		}
	};

	public WheelView(Context iContext) {
		this(iContext, null);
	}

	public WheelView(Context iContext, AttributeSet iAttrs) {
		this(iContext, iAttrs, 0);
	}

	public WheelView(Context iContext, AttributeSet iAttrs, int iDefStyle) {
		super(iContext, iAttrs, iDefStyle);
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, getResources().getDisplayMetrics()));
		mPaint.setTextAlign(Paint.Align.CENTER);
		mItemHeight = Math.max(1, (int) (mPaint.getTextSize() * 1.5f));
		mScroller = new Scroller(iContext);
		mGestureDetector = new GestureDetector(iContext, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent iEvent) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent iFrom, MotionEvent iTo, float iDistanceX, float iDistanceY) {
				startScrolling();
				doScroll(-iDistanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent iFrom, MotionEvent iTo, float iVelocityX, float iVelocityY) {
				startScrolling();
				mLastScrollY = 0;
				mScroller.fling(0, 0, 0, (int) iVelocityY, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
				post(mScrollRunnable);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent iEvent) {
				int index = mCurrentItem + Math.round((iEvent.getY() - getHeight() / 2f - mScrollingOffset) / mItemHeight);
				int count = getItemsCount();
				if (mCyclic && count > 0) {
					index = wrap(index, count);
				}
				if (index >= 0 && index < count) {
					for (OnWheelClickedListener listener : new ArrayList<OnWheelClickedListener>(mClickingListeners)) {
						listener.onItemClicked(WheelView.this, index);
					}
				}
				return true;
			}
		});
	}

	/**
	 * This stub accepts only a NumericWheelAdapter and draws its item text itself, whereas the
	 * library's setViewAdapter takes any WheelViewAdapter and shows the views that adapter
	 * supplies.
	 */
	public void setViewAdapter(NumericWheelAdapter iAdapter) {
		mAdapter = iAdapter;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean iCyclic) {
		mCyclic = iCyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCurrentItem(int iIndex) {
		setCurrentItem(iIndex, false);
	}

	/**
	 * An index out of range is wrapped on a cyclic wheel and ignored otherwise. Animated, the
	 * wheel scrolls there (the shorter way round when cyclic) and fires the scrolling listeners.
	 */
	public void setCurrentItem(int iIndex, boolean iAnimated) {
		int count = getItemsCount();
		if (count <= 0) {
			return;
		}
		if (iIndex < 0 || iIndex >= count) {
			if (!mCyclic) {
				return;
			}
			iIndex = wrap(iIndex, count);
		}
		if (iIndex == mCurrentItem) {
			return;
		}
		if (iAnimated) {
			int delta = iIndex - mCurrentItem;
			if (mCyclic && Math.abs(delta) > count / 2) {
				delta += delta > 0 ? -count : count;
			}
			startScrolling();
			removeCallbacks(mScrollRunnable);
			mJustifying = true;
			mLastScrollY = 0;
			mScroller.startScroll(0, 0, 0, -delta * mItemHeight - Math.round(mScrollingOffset), SCROLL_DURATION);
			post(mScrollRunnable);
		} else {
			mScrollingOffset = 0;
			changeItem(iIndex);
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener iListener) {
		mChangingListeners.add(iListener);
	}

	public void addClickingListener(OnWheelClickedListener iListener) {
		mClickingListeners.add(iListener);
	}

	public void addScrollingListener(OnWheelScrollListener iListener) {
		mScrollingListeners.add(iListener);
	}

	private int getItemsCount() {
		return mAdapter != null ? mAdapter.getItemsCount() : 0;
	}

	private static int wrap(int iIndex, int iCount) {
		return ((iIndex % iCount) + iCount) % iCount;
	}

	private void changeItem(int iIndex) {
		int old = mCurrentItem;
		mCurrentItem = iIndex;
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(mChangingListeners)) {
			listener.onChanged(this, old, iIndex);
		}
	}

	/**
	 * Moves the items by iDelta pixels; the item nearest the centre becomes current. A non-cyclic
	 * wheel stops at its first and last items.
	 */
	private void doScroll(float iDelta) {
		int count = getItemsCount();
		if (count <= 0) {
			return;
		}
		mScrollingOffset += iDelta;
		int items = Math.round(mScrollingOffset / mItemHeight);
		mScrollingOffset -= items * mItemHeight;
		int index = mCurrentItem - items;
		if (mCyclic) {
			index = wrap(index, count);
		} else {
			index = Math.max(0, Math.min(count - 1, index));
			if ((index == 0 && mScrollingOffset > 0) || (index == count - 1 && mScrollingOffset < 0)) {
				mScrollingOffset = 0;
				mScroller.forceFinished(true);
			}
		}
		if (index != mCurrentItem) {
			changeItem(index);
		}
		invalidate();
	}

	private void justify() {
		mJustifying = true;
		mLastScrollY = 0;
		mScroller.startScroll(0, 0, 0, -Math.round(mScrollingOffset), SCROLL_DURATION / 2);
		post(mScrollRunnable);
	}

	private void startScrolling() {
		if (!mScrolling) {
			mScrolling = true;
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(mScrollingListeners)) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		mJustifying = false;
		mScrollingOffset = 0;
		invalidate();
		if (mScrolling) {
			mScrolling = false;
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(mScrollingListeners)) {
				listener.onScrollingFinished(this);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent iEvent) {
		if (!isEnabled() || getItemsCount() <= 0) {
			return true;
		}
		int action = iEvent.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mScroller.forceFinished(true);
			removeCallbacks(mScrollRunnable);
			mJustifying = false;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		mGestureDetector.onTouchEvent(iEvent);
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScrolling && mScroller.isFinished()) {
			justify();
		}
		return true;
	}

	@Override
	protected void onMeasure(int iWidthMeasureSpec, int iHeightMeasureSpec) {
		int count = getItemsCount();
		float textWidth = count > 0 ? Math.max(mPaint.measureText(mAdapter.getItemText(0)), mPaint.measureText(mAdapter.getItemText(count - 1))) : 0;
		int width = (int) textWidth + mItemHeight + getPaddingLeft() + getPaddingRight();
		int height = VISIBLE_ITEMS * mItemHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, iWidthMeasureSpec), resolveSize(height, iHeightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas iCanvas) {
		int width = getWidth();
		int height = getHeight();
		float centerY = height / 2f;
		mPaint.setShader(new LinearGradient(0, 0, 0, height, new int[] { 0xFF333333, 0xFFEEEEEE, 0xFF333333 }, null, Shader.TileMode.CLAMP));
		iCanvas.drawRect(0, 0, width, height, mPaint);
		mPaint.setShader(null);
		mPaint.setColor(0x7080A0E0);
		iCanvas.drawRect(0, centerY - mItemHeight / 2f, width, centerY + mItemHeight / 2f, mPaint);
		int count = getItemsCount();
		mPaint.setColor(Color.BLACK);
		float baseline = -(mPaint.ascent() + mPaint.descent()) / 2f;
		for (int i = -VISIBLE_ITEMS / 2 - 1; count > 0 && i <= VISIBLE_ITEMS / 2 + 1; i++) {
			int index = mCyclic ? wrap(mCurrentItem + i, count) : mCurrentItem + i;
			if (index >= 0 && index < count) {
				iCanvas.drawText(mAdapter.getItemText(index), width / 2f, centerY + i * mItemHeight + mScrollingOffset + baseline, mPaint);
			}
		}
	}
}
