/*
 * Shows a popup of action items next to an anchor view, stacked vertically or horizontally as the
 * subclass's isVertical() decides. The constructor runs init(), which inflates the layout and
 * finds the arrows, caption, scroll signs, body, track and scroller. show() builds one view per
 * stored item into the track, then calls updateSize(). updateSize() measures the content and
 * decides whether it must scroll, computes the window position with getXY() and places the arrow.
 * setAnimationStyle() then picks the enter and dismiss animations from that placement. Items must
 * be added before show(), and mAnchorRect, the scroll limits and mDX/mDY are shared state written
 * during show() and read by the later steps and the scroll listeners.
 */
package az.mecid.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Handler;
import android.os.Process;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ua.taltetec.common.ExHelper;

public abstract class BaseQuickAction extends CustomPopupWindow{
	/**
	 * Values for mAnimStyle read by setAnimationStyle; ANIM_AUTO picks a style from where the
	 * anchor's center falls within the owner size, and any other value keeps the default style.
	 */
	protected static final int ANIM_GROW_FROM_LEFT = 1;
	protected static final int ANIM_GROW_FROM_RIGHT = 2;
	protected static final int ANIM_GROW_FROM_CENTER = 3;
	protected static final int ANIM_REFLECT = 4;
	protected static final int ANIM_AUTO = 5;
	protected View mRootGroup = null;
	/**
	 * In vertical mode these are the left (min) and right (max) arrows, in horizontal mode the up
	 * (min) and down (max) arrows; at most one is left visible after placement.
	 */
	protected ImageView mArrowMin = null;
	protected ImageView mArrowMax = null;
	/**
	 * Shown only when the popup lands below or to the right of the anchor and there is at least
	 * one item; it is tinted with the first item's face color.
	 */
	protected ColoredImage mBottomLabel = null;
	protected Drawable mBottomLabelDrawable = null;
	protected LayoutInflater mInflater = null;
	protected int mScrollSignColor = Color.DKGRAY;
	protected int mLayoutId = 0;
	/**
	 * When true, no arrow is shown, the window is sized to the body and the cross-axis position is
	 * pinned to the anchor's edge plus the offset.
	 */
	private boolean mIsHideArrowsFlag = true;
	/**
	 * dismiss() posts onto this handler and each item container receives it, so it must be
	 * non-null before dismiss() or show() is called.
	 */
	private Handler mHandler = null;
	private int mAnimationStyle = 0;
	/**
	 * Chosen by setAnimationStyle and played by hideDialog; 0 means no hide animation, which is
	 * its value until the first show.
	 */
	private int mDismissAnimationId = 0;
	public interface OnActionClickListener{
		public void onClick(BaseQuickAction iSender, View iView);
	};
	public interface OnCheckItemEnable{
		public void onEnabled(BaseQuickAction iSender, ActionItem iAction, View iView);
	};

	private int mAnimStyle = BaseQuickAction.ANIM_AUTO;

	/**
	 * The flag lets only the first caption scroll event be applied; afterShow installs the
	 * listener that sets it.
	 */
	protected ViewGroup mCaptionScroller = null;
	protected boolean mCaptionScrollerInitializedFlag = false;
	protected ColoredTextView mCaptionTextView = null;
	protected ColoredImage  mScrollMinSignView = null;
	protected ColoredImage  mScrollMaxSignView = null;
	protected LinearLayout  mTrack = null;
	protected ViewGroup  mScroller = null;
	/**
	 * Set by updateSize when the content reaches the owner's width or height; the scroll listeners
	 * ignore events while it is false.
	 */
	protected boolean mScrollableFlag = false;
	/**
	 * Scroller size limits computed in updateSize and compared with the delta reported by the
	 * scroll listeners.
	 */
	protected int mMaxScrollWidth = 0;
	protected int mMaxScrollHeight = 0;
	/**
	 * Offsets passed to show(); getXY adds them to the computed window position.
	 */
	protected int mDX = 0;
	protected int mDY = 0;
	protected ViewGroup mBody = null;
	protected ArrayList<ActionItem> mActionList = new ArrayList<ActionItem>();
	/**
	 * Priority of the thread that constructs the popup, read once at construction.
	 */
	protected int mThreadPriority = Process.getThreadPriority(Process.myTid());

	/**
	 * The fields are assigned before init() because init() inflates mLayoutId and needs the scroll
	 * sign color and flags already set.
	 */
	public BaseQuickAction(Handler iHandler, View iAnchor, int iOwnerWidth, int iOwnerHeight, int iLayoutId, int iScrollSignColor , boolean iIsHideArrows, Drawable iBottomLabelDrawable){
		super(iAnchor, iOwnerWidth, iOwnerHeight);
		mHandler = iHandler;
		mScrollSignColor = iScrollSignColor;
		mIsHideArrowsFlag = iIsHideArrows;
		mBottomLabelDrawable = iBottomLabelDrawable;
		mLayoutId = iLayoutId;
	  init();
	}
	protected void init(){
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRootGroup = (ViewGroup) mInflater.inflate(mLayoutId, null);

		// isVertical() is called here while the superclass constructor is still running, so an
		// override must not rely on subclass fields.
		mArrowMax = (ImageView) mRootGroup.findViewById(isVertical() ? R.id.arrow_right : R.id.arrow_down);     
		mArrowMin = (ImageView) mRootGroup.findViewById(isVertical() ? R.id.arrow_left : R.id.arrow_up);   
		mCaptionScroller = ((ViewGroup)mRootGroup.findViewById(R.id.captionScroller));
		mCaptionTextView= (ColoredTextView) mRootGroup.findViewById(R.id.captionTextView);
		mBottomLabel = (ColoredImage) mRootGroup.findViewById(R.id.bottom_label);
		// Kept hidden until updateSize decides whether the popup sits below or to the right of the
		// anchor.
		mBottomLabel.setVisibility(View.GONE);
		// The scroll sign ids are resolved by name through reflection. The lookup yields 0 when
		// the id is missing, and the null-tolerant helpers below accept a missing view.
		mScrollMinSignView = (ColoredImage) mRootGroup.findViewById(getResourceIdByName(getContext().getPackageName(), "id", "scrollMinSignView"));
		mScrollMaxSignView = (ColoredImage) mRootGroup.findViewById(getResourceIdByName(getContext().getPackageName(), "id", "scrollMaxSignView"));
		mBody = (ViewGroup) mRootGroup.findViewById(R.id.body_layout);
		mTrack = (LinearLayout) mRootGroup.findViewById(R.id.tracks);
		mScroller = (ViewGroup) mRootGroup.findViewById(R.id.scroller);  	

	  // Setup scrolling listeners to show or hide the scroll signs
		if(mScroller != null){
			if(mScroller instanceof HorzScrollView){
				((HorzScrollView) mScroller).setOnScrollListener(new HorzScrollView.OnScrollListener() {
					// The min sign shows while the reported delta exceeds mMaxScrollWidth, and the
					// max sign once the scroll offset is past 0. For example, a limit of 300 with
					// deltaX 350 and scrollX 40 shows both signs.
					public void onScrolled(View src, int scrollX, int deltaX, int maxX){
						if(mScrollableFlag){
							boolean isMax = deltaX > mMaxScrollWidth;
							boolean isMin = scrollX > 0;
							BaseQuickAction.setViewVisibility(mScrollMinSignView, isMax ? View.VISIBLE : View.INVISIBLE);
							BaseQuickAction.setViewVisibility(mScrollMaxSignView, isMin ? View.VISIBLE : View.INVISIBLE);
						}
					}
				});
			}else if (mScroller instanceof ColoredScrollView) {
				((ColoredScrollView) mScroller).setOnScrollListener(new ColoredScrollView.OnScrollListener() {
					public void onScrolled(View src, int scrollY, int deltaY, int maxY){
						if(mScrollableFlag){
							// Same rule as the horizontal listener, but on the vertical axis
							// against mMaxScrollHeight.
							boolean isMax = deltaY > mMaxScrollHeight;
							boolean isMin = scrollY > 0;
							BaseQuickAction.setViewVisibility(mScrollMinSignView, isMax ? View.VISIBLE : View.INVISIBLE);
							BaseQuickAction.setViewVisibility(mScrollMaxSignView, isMin ? View.VISIBLE : View.INVISIBLE);
						}
					}
				});
			}
		}
		// Resets any style set before init ran back to the automatic choice.
		mAnimStyle = ANIM_AUTO;
		setContentView(mRootGroup);
	}

	/**
	 * Set animation style
	 * 
	 * @param mAnimStyle animation style, default is set to ANIM_AUTO
	 */
	public void setAnimStyle(int mAnimStyle) {
		// Takes effect on the next show(), where setAnimationStyle reads it.
		this.mAnimStyle = mAnimStyle;
	}

	/**
	 * Item views are built only in show(), so an item added after showing appears on the next
	 * show.
	 */
	public void addActionItem(ActionItem action) {
		mActionList.add(action);
	}

	public void dismiss(){
		// Dismissal runs on the handler's thread rather than the caller's.
		mHandler.post(new Runnable(){
			public void run(){
				BaseQuickAction.super.dismiss();
			} 
		});
	}
	protected void preShow(){super.preShow();}

	public void show(int dX, int dY){
		// Once the window is dismissed, show() does nothing.
		if(!isDismissed())
		{
			preShow();
			// Set View Visibility depending on Content
			mCaptionTextView.setVisibility(getCaption().length() > 0 ? View.VISIBLE : View.GONE);
			mCaptionScroller.setVisibility(mCaptionTextView.getVisibility());
			mDX = dX;
			mDY = dY;
			// Appends one view per item to mTrack; it must run before updateSize so the track is
			// measured with its items.
			createActionList();
			int[] xy = new int[2];
			boolean onLeftTop = updateSize(xy);
			// Runs after updateSize because it needs onLeftTop and the anchor rectangle that
			// updateSize recomputes.
			setAnimationStyle(mAnchorRect.centerX(), mAnchorRect.centerY(), onLeftTop);
			mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, xy[0], xy[1]);
			afterShow();
		}
	}
	/**
	 * Forces WRAP_CONTENT and measures with UNSPECIFIED specs, so the measured size is the view's
	 * natural content size. Existing width and height params are overwritten, and a null view is
	 * ignored.
	 */
	protected static void measureView(View v) {
		if(v != null)
		{
			ViewGroup.LayoutParams params = v.getLayoutParams();
			if (params == null) {
				if(v instanceof RelativeLayout){
					params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				}else{
					params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				}
			}else{
				params.width = ViewGroup.LayoutParams.WRAP_CONTENT;  
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			v.setLayoutParams(params);
			// Requesting layout makes the next layout pass honor the new params.
			if(!v.isLayoutRequested()) v.requestLayout();
			v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		}
	}
	/**
	 * Fills xy with the window position and returns true when the popup goes left of (vertical) or
	 * above (horizontal) the anchor. Any throwable goes to ExHelper and the method returns the
	 * value reached so far, possibly false with a partial xy.
	 */
	protected boolean updateSize(int[] xy){  // returns (onLeftTop)
	  boolean onLeftTop=false;
		try{
			// The signs are made visible first so their sizes are included when the content is
			// measured.
			setViewVisibility(mScrollMinSignView, View.VISIBLE);
			setViewVisibility(mScrollMaxSignView, View.VISIBLE);
			measureView(mTrack);
			measureView(mScroller);
			measureView(mBody);
			
			measureView(mRootGroup);
			int baseWidth = 0; // The width left for the scroller without scroll signs, caption and track
			int baseHeight = 0;// The height left for the scroller without scroll signs, caption and track
			int w = mRootGroup.getMeasuredWidth();
			baseWidth = w;
			int h = mRootGroup.getMeasuredHeight();
			baseHeight = h;
			
			if(isVertical()){
			  // Example: a root 500 tall with signs 20 each gives h 460; with caption 30 and track
			  // 400, baseHeight becomes 30.
			  h = mRootGroup.getMeasuredHeight() - (getViewHeight(mScrollMinSignView) + getViewHeight(mScrollMaxSignView));
			  baseHeight = h - (getViewHeight(mCaptionTextView) + getViewHeight(mTrack));
			}else{
		    w = mRootGroup.getMeasuredWidth() -  (getViewWidth(mScrollMinSignView) + getViewWidth(mScrollMaxSignView));
			  baseWidth = w - (getViewWidth(mCaptionTextView) + getViewWidth(mTrack));
			}
		  // Example: with an owner of 480x800, w 300 and h 820 make the popup scrollable.
		  mScrollableFlag = (w  >= mOwnerWidth || h >= mOwnerHeight);
			if(mScroller != null)
			{
				if(mScroller instanceof HorzScrollView){
					((HorzScrollView)mScroller).setScrollable(mScrollableFlag);
				}else if (mScroller instanceof ColoredScrollView) {
					((ColoredScrollView)mScroller).setScrollable(mScrollableFlag);
				}
			}

			if(mScrollableFlag){
				if(mScroller != null){
					int bottomLabelH = mCaptionTextView.getTextHeight();
					if(isVertical()){
						// The limit is the owner height minus the max sign, baseHeight, the
						// caption text height, and the min sign when that text height is above 0.
						// Example: owner 800, signs 20, baseHeight 30, text 25 gives
						// 800-(20+55+20)=705.
						mMaxScrollHeight = mOwnerHeight - ((bottomLabelH > 0 ? getViewHeight(mScrollMinSignView): 0) + (baseHeight + bottomLabelH) + getViewHeight(mScrollMaxSignView));
						mScroller.getLayoutParams().height = mMaxScrollHeight; // Scroller - Subtract the caption label height 
						// The body takes the full owner height and the scroller inside it is
						// clamped to the limit.
						mBody.getLayoutParams().height = mOwnerHeight;
					}else{
						mMaxScrollWidth = mOwnerWidth - ((bottomLabelH > 0 ? getViewWidth(mScrollMinSignView): 0) + (baseWidth + bottomLabelH) + getViewWidth(mScrollMaxSignView));
						mScroller.getLayoutParams().width = mMaxScrollWidth; // Scroller - Subtract the caption label width
						mBody.getLayoutParams().width = mOwnerWidth;
					}
					// INVISIBLE rather than GONE keeps the space the limit reserved for the signs;
					// the scroll listener toggles them later.
					setViewVisibility(mScrollMinSignView, View.INVISIBLE);
					setViewVisibility(mScrollMaxSignView, View.INVISIBLE);
					initScrollSignsImages();
				}
			}else{
				// GONE when nothing scrolls, so the signs take no space in the final measurement.
				setViewVisibility(mScrollMinSignView, View.GONE);
				setViewVisibility(mScrollMaxSignView, View.GONE);
			}
			// A second measurement picks up the new scroller and body params and the sign
			// visibility.
			measureView(mRootGroup);
			w  = mRootGroup.getMeasuredWidth();
	  // Limits to owner's size
			w = Math.min(mOwnerWidth, w);
			// Without arrows the window gets both dimensions from the clamped body size; with
			// arrows only the width is set here.
			if(mIsHideArrowsFlag){
				int bodyWidth = Math.min(mBody.getMeasuredWidth(), mOwnerWidth);
				int bodyHeight = Math.min(mBody.getMeasuredHeight(), mOwnerHeight);
				mWindow.setWidth(bodyWidth);
				mWindow.setHeight(bodyHeight);
			}else{
				mWindow.setWidth(w);
			}
			h  = mRootGroup.getMeasuredHeight();
	  
	  // Limits to owner's size
			h = Math.min(mOwnerHeight, h);
			int[] location= new int[2];
			mAnchor.getLocationOnScreen(location);
			int AnchorMeasureWidth  = mAnchor.getMeasuredWidth()  + (mAnchor.getPaddingLeft() + mAnchor.getPaddingRight());
			int AnchorMeasureHeight = mAnchor.getMeasuredHeight() + (mAnchor.getPaddingTop() + mAnchor.getPaddingBottom());
			// The anchor rectangle is in screen coordinates and is built from the measured size
			// plus padding.
			mAnchorRect = new Rect(location[0], location[1],location[0] + AnchorMeasureWidth,location[1] + AnchorMeasureHeight);
			// With arrows, the anchor is narrowed by a quarter of its size on the cross axis and
			// location moves to its center. Example: anchor x 100 and width 80 give a rect of
			// 120..160 and location x 140.
			if(!mIsHideArrowsFlag)
			{
				if(isVertical()){
					mAnchorRect.left += AnchorMeasureWidth / 4;
					mAnchorRect.right -= AnchorMeasureWidth / 4;
				}else{
					mAnchorRect.top  += AnchorMeasureHeight / 4;
					mAnchorRect.bottom -= AnchorMeasureHeight / 4;
				}
				location[0] += AnchorMeasureWidth / 2;
				location[1] += AnchorMeasureHeight / 2;
			}
			xy[0] = 0;
			xy[1] = 0;
			// getXY may also shrink the scroller or body params when there is not enough room.
			onLeftTop  = getXY(w, h, location, xy);
			if(isVertical()){
				// A popup placed left of the anchor shows the right arrow so it points back at the
				// anchor, and vice versa; the arrow is aimed at the anchor's center.
				showArrowVert(onLeftTop ? R.id.arrow_right : R.id.arrow_left, xy[1], (mAnchorRect.top + mAnchorRect.bottom) / 2);
			}else{
				showArrowHorz(onLeftTop ? R.id.arrow_down  : R.id.arrow_up, xy[0], (mAnchorRect.left + mAnchorRect.right) / 2);
			}
			// Replaces getXY's cross-axis coordinate with the anchor edge plus the offset, because
			// no arrow marks the anchor.
			if(mIsHideArrowsFlag){
				if(isVertical()){
					xy[0] = mAnchorRect.left + mDX; 
				}else{
					xy[1] = mAnchorRect.top + mDY;
				}
			}
			
			if(!onLeftTop && mBottomLabel != null && mBottomLabelDrawable != null && mActionList.size() > 0){
				ActionItem ai = getItem(0);
				mBottomLabel.setScaleType(ImageView.ScaleType.CENTER);
				mBottomLabel.setFaceColor(ai.getFaceColor());
				mBottomLabel.setBackgroundColor(0);
				mBottomLabel.setImageDrawable(mBottomLabelDrawable);
				mBottomLabel.setVisibility(View.VISIBLE);
			}
		}
		catch(Throwable ex){ExHelper.processException(ex);}
		return onLeftTop;
	}
	/**
	 * The arrow position is the anchor center minus half the min arrow's size. The defaults are
	 * the left pop-up style and the disappear animation, and the switch overrides them per
	 * mAnimStyle.
	 */
	private void setAnimationStyle(int requestedX, int requestedY, boolean onLeftTop) {
		int arrowPosX = requestedX - mArrowMin.getMeasuredWidth()/2;
		int arrowPosY = requestedY - mArrowMin.getMeasuredHeight()/2;
		mAnimationStyle = R.style.Animations_PopUpMenu_Left;
		mDismissAnimationId = R.anim.disappear;
		switch (mAnimStyle) {
		case ANIM_GROW_FROM_LEFT:
			mAnimationStyle = onLeftTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left;
			break;
		case ANIM_GROW_FROM_RIGHT:
			mAnimationStyle = onLeftTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right;
			break;
		case ANIM_GROW_FROM_CENTER:
			mAnimationStyle = onLeftTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center;
			mDismissAnimationId = onLeftTop ? R.anim.hide_down : R.anim.hide_up;
			break;

		case ANIM_REFLECT:
			mAnimationStyle = onLeftTop ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect;			
			break;

		case ANIM_AUTO:
			if(isVertical()){
				// ANIM_AUTO uses the center style only when the center is exactly half the owner
				// size; otherwise it checks quarters of the owner size.
				if (requestedY == mOwnerHeight/2) {
					mAnimationStyle = onLeftTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center;
			    mDismissAnimationId = onLeftTop ? R.anim.hide_down : R.anim.hide_up;
				}else if (arrowPosY <= mOwnerHeight/4) {
					mAnimationStyle = onLeftTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left;
				} else if (arrowPosY > mOwnerHeight/4 && arrowPosY < mOwnerHeight/4 * 3) {
					mAnimationStyle = onLeftTop ? R.style.Animations_PopLeftMenu_Center : R.style.Animations_PopRightMenu_Center;
			    mDismissAnimationId = onLeftTop ? R.anim.hide_right : R.anim.hide_left;
				}else{
					mAnimationStyle = onLeftTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right;
				}
			}else{
				// Example: owner width 480 with an arrow 20 wide. requestedX 100 gives arrowPosX
				// 90, which is at most 120 and picks Left. requestedX 300 gives 290, between 120
				// and 360, which picks Center. Past 360, Right is chosen.
				if (requestedX == mOwnerWidth/2) {
					mAnimationStyle = onLeftTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center;
			    mDismissAnimationId = onLeftTop ? R.anim.hide_down : R.anim.hide_up;
				}else if (arrowPosX <= mOwnerWidth/4) {
					mAnimationStyle = onLeftTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left;
				} else if (arrowPosX > mOwnerWidth/4 && arrowPosX < mOwnerWidth/4 * 3) {
					mAnimationStyle = onLeftTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center;
			    mDismissAnimationId = onLeftTop ? R.anim.hide_down : R.anim.hide_up;
				}else{
					mAnimationStyle = onLeftTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right;
				}
			}
			break;
		}
		// The dismiss animation id is still updated when the window is already dismissed; only the
		// window style is skipped.
		if(!isDismissed()) mWindow.setAnimationStyle(mAnimationStyle);
	}
	/**
	 * Get action item at an index
	 * 
	 * @param index  Index of item (position from callback)
	 * 
	 * @return  Action Item at the position
	 */
	public ActionItem getItem(int index) 
	{
		// Returns null for a negative or out-of-range index.
		if(mActionList != null){
			if(index >= 0)
			{
				if(index < getItemsAmount()) return mActionList.get(index);
			}
		}
		return null;
	}
	/**
	 * Inflates the layout for the current orientation, hands the container the handler and the
	 * item, then fills in the icon and title from the item's colors and sizes.
	 */
	private View getItemView(final ActionItem actionItem){
		String Title = actionItem.getTitle();
	  Drawable Icon = actionItem.getIcon();
	  View.OnClickListener Listener= actionItem.getListener();
		int W = actionItem.getWidth();
		int H = actionItem.getHeight();
		int FaceColor = actionItem.getFaceColor();
		int BackColor = actionItem.getBackColor();
		int BackgroundColor = Color.TRANSPARENT;
	  ActionItemLayout container = (ActionItemLayout)mInflater.inflate(isVertical() ? R.layout.action_item_v : R.layout.action_item_h, null);
		if(container != null){
			container.setParentHandler(mHandler);
			container.setActionItem(actionItem); 	
			container.setMinimumWidth(W);
	  // Separator line item: no icon and no title
			if( Icon == null && (Title == null || Title.length() <= 0)){
				FaceColor = Color.argb(64, 160, 160, 160);
				Icon = new ShapeDrawable( new LineShape(FaceColor, 2, 0, isVertical()));
				if(isVertical())
				{
					H = 2;
					container.setMinimumHeight(H);
				}else
				{
					W = 2;
					container.setMinimumWidth(W);
				}
			}
			if(Icon != null){
				ColoredImage img = (ColoredImage) container.findViewById(R.id.icon);
				if(img != null){
					img.setImageDrawable(Icon);
					img.setMinimumWidth(W);
					img.setMinimumHeight(H);
					img.setScaleType(ImageView.ScaleType.CENTER);
					img.setFaceColor(FaceColor);
					img.setBackColor(BackColor);
					img.setBackgroundColor(BackgroundColor);
					img.setVisibility(View.VISIBLE);
				}
			}
		  TextView txt = (TextView) container.findViewById(R.id.title);
			if(txt != null){
				if(Title != null && Title.length() > 0){
					txt.setMinimumWidth(W);
					txt.setMinimumHeight(H);
					txt.setText(Title);
					txt.setTextColor(FaceColor);
			    // The size uses the scaled-pixel unit of setTextSize(float).
			    txt.setTextSize(20);
					txt.setVisibility(View.VISIBLE);
				}else{
					txt.setVisibility(View.GONE);
				}
			}
			if(Listener != null){
				if(actionItem != null){
					actionItem.setActionView(container);
					// A click listener is attached only when the item's iterant period is 0 or
					// less; otherwise the container gets the item through setActionItem and the
					// listener is not set here.
					if(actionItem.getIterantPeriod() <= 0){
						container.setOnClickListener(Listener);
					}
				}
			}
		}
		return container;
	}
	/**
	 * Every item view is made focusable and clickable before it is added to the track, in list
	 * order.
	 */
	private void createActionList() {
	  View view;
		for (int i = 0; i < mActionList.size(); i++) {
			view = getItemView(getItem(i));
			view.setFocusable(true);
			view.setClickable(true);
			mTrack.addView(view);
		}
	}
	/**
	 * Replaces the icon of an item view found by R.id.icon; it does nothing when the view is not a
	 * group or has no ImageView there.
	 */
	public static void setChildIcon(View iViewGroup, Drawable iDrawable)  {
		if(iViewGroup != null && iViewGroup instanceof ViewGroup){
			View Img = ((ViewGroup)iViewGroup).findViewById(R.id.icon);
			if(Img != null && Img instanceof ImageView) ((ImageView)Img).setImageDrawable(iDrawable);
		}
	}
	public static void setChildTitle(View iViewGroup, String iTitle){
		if(iViewGroup != null && iViewGroup instanceof ViewGroup){
			View Text = ((ViewGroup)iViewGroup).findViewById(R.id.title);
			if(Text != null && Text instanceof TextView) ((TextView)Text).setText(iTitle);
		}
	}
	/**
	 * Only the item's enabled state changes; an out-of-range index is ignored.
	 */
	public void setItemEnabled(int iIndex, boolean iEnabled){
		if(iIndex >= 0 && iIndex < mActionList.size()){
			ActionItem ai = getItem(iIndex);
			if(ai != null)
			{
				ai.setEnabled(iEnabled);
			}
		}
	}
	/**
	 * Hides the root view with the dismiss animation but leaves the window open; dismiss() closes
	 * the window itself.
	 */
	public void hideDialog(){
		if(!isDismissed())
		{
			if(mRootGroup.getVisibility() == View.VISIBLE){
				if(mDismissAnimationId != 0){
				final Animation anim = AnimationUtils.loadAnimation(mContext, mDismissAnimationId);
				mRootGroup.setAnimation(anim);
				}
				mRootGroup.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Decides the item layout, the arrows, and which axis is scrolled and positioned.
	 */
	public abstract boolean isVertical();
	/**
	 * Looks through the nested classes of packageName.R for one whose name after '$' equals
	 * className, then reads its static int field. Example: ("id", "scrollMinSignView") reads
	 * R.id.scrollMinSignView. A missing class or field reports to ExHelper and returns 0.
	 */
	public static int getResourceIdByName(String packageName, String className, String name){
		int id = 0;
		try{
			Class<?>[] classes = Class.forName(packageName + ".R").getClasses();
			Class<?> desireClass = null;
			for(int i = 0; i < classes.length; ++i){
				if(classes[i].getName().split("\\$")[1].equals(className)){
					desireClass = classes[i];
					break;
				}
			}
			if(desireClass != null) id = desireClass.getField(name).getInt(desireClass);
		}
		catch(ClassNotFoundException e){ExHelper.processException(e);} 
		catch(IllegalArgumentException e){ExHelper.processException(e);}
		catch(SecurityException e){ExHelper.processException(e);}
		catch(IllegalAccessException e){ExHelper.processException(e);}
		catch(NoSuchFieldException e){ExHelper.processException(e);}
		return id;
	}
	
	/**
	 * A null view is ignored, and visibility is set only when it changes.
	 */
	public static void setViewVisibility(View v, int iValue){
		if(v != null){
			if(v.getVisibility() != iValue) v.setVisibility(iValue);
		}
	}
	/**
	 * Uses the laid-out width and falls back to an unconstrained measurement before layout; a null
	 * view counts as 0.
	 */
	public static int getViewWidth(View v){
		int width = 0;
		if(v != null){
			width = v.getWidth();
			if(width <= 0){
			  v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				width = v.getMeasuredWidth();
			}
		}
		return width;
	}
	/**
	 * Same approach as getViewWidth, on the height.
	 */
	public static int getViewHeight(View v){
		int height = 0;
		if(v != null){
			height = v.getHeight();
			if(height <= 0){
			  v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				height = v.getMeasuredHeight();
			}
		}
		return height;
	}
	/**
	 * Sets the shown arrow's top margin so it points at requestedY; the other arrow is always set
	 * to GONE.
	 */
	private void showArrowVert(int whichArrow, int yPos, int requestedY) {
		
		final View showArrow = (whichArrow == R.id.arrow_left) ? mArrowMin : mArrowMax;
		final View hideArrow = (whichArrow == R.id.arrow_left) ? mArrowMax : mArrowMin;
		
		if (!isDismissed() && !mIsHideArrowsFlag) {
			final int rootHeight = mRootGroup.getMeasuredHeight();
			final int arrowHeight = mArrowMin.getMeasuredHeight();
	    showArrow.setVisibility(View.VISIBLE);
			// Example: requestedY 400, arrow 20, owner 800 and root 300 give 400-10-250=140, which
			// fits in 300 and is kept.
			int showArrowTopMargin = requestedY - arrowHeight / 2 - (mOwnerHeight - rootHeight) / 2; 
			// Adjust bottom
    	if(showArrowTopMargin + arrowHeight > rootHeight) showArrowTopMargin = rootHeight - arrowHeight;
      // A negative margin falls back to the position relative to the window's top, yPos, and is
      // then clamped to 0.
      if(showArrowTopMargin < 0 ) showArrowTopMargin = requestedY - arrowHeight / 2 - yPos;
			if(showArrowTopMargin < 0 ) showArrowTopMargin = 0;
      ViewGroup.LayoutParams params = showArrow.getLayoutParams();
      if(params != null && params instanceof ViewGroup.MarginLayoutParams){
        ViewGroup.MarginLayoutParams showArrowParams = (ViewGroup.MarginLayoutParams) params;
        showArrowParams.topMargin = showArrowTopMargin;
        showArrow.setLayoutParams(showArrowParams);
      }
		}else if (mIsHideArrowsFlag && mBody != null){
	    showArrow.setVisibility(View.GONE);
      ViewGroup.LayoutParams params = mBody.getLayoutParams();
      if(params != null && params instanceof ViewGroup.MarginLayoutParams){
        ViewGroup.MarginLayoutParams bodyParams = (ViewGroup.MarginLayoutParams) params;
        bodyParams.leftMargin = 0;
        bodyParams.rightMargin = 0;
        mBody.setLayoutParams(bodyParams);
      }
		}
    hideArrow.setVisibility(View.GONE);
	}
	/**
	 * Horizontal counterpart of showArrowVert, except that the whole owner-root width difference
	 * is subtracted rather than half.
	 */
	private void showArrowHorz(int whichArrow, int xPos, int requestedX) {
		final View showArrow = (whichArrow == R.id.arrow_up) ? mArrowMin : mArrowMax;
		final View hideArrow = (whichArrow == R.id.arrow_up) ? mArrowMax : mArrowMin;
		// Show / hide arrows
		if (!isDismissed() && !mIsHideArrowsFlag) {
			final int rootWidth = mRootGroup.getMeasuredWidth();
			final int arrowWidth = showArrow.getMeasuredWidth();
	    showArrow.setVisibility(View.VISIBLE);
			// Example: requestedX 240, arrow 20, owner 480 and root 400 give 240-10-80=150.
			int showArrowLeftMargin = requestedX - arrowWidth/2 - (mOwnerWidth - rootWidth); 
			// Adjust right
    	if(showArrowLeftMargin + arrowWidth > rootWidth) showArrowLeftMargin = rootWidth - arrowWidth;
      if(showArrowLeftMargin  < 0 ) showArrowLeftMargin = requestedX - arrowWidth / 2 - xPos;
			if(showArrowLeftMargin  < 0 ) showArrowLeftMargin = 0;
      ViewGroup.LayoutParams params = showArrow.getLayoutParams();
      if(params != null && params instanceof ViewGroup.MarginLayoutParams){
        ViewGroup.MarginLayoutParams showArrowParams = (ViewGroup.MarginLayoutParams) params;
        showArrowParams.leftMargin = showArrowLeftMargin;
        showArrow.setLayoutParams(showArrowParams);
      }
		}else if (mIsHideArrowsFlag && mBody != null){
	    showArrow.setVisibility(View.GONE);
      ViewGroup.LayoutParams params = mBody.getLayoutParams();
      if(params != null && params instanceof ViewGroup.MarginLayoutParams){
        ViewGroup.MarginLayoutParams bodyParams = (ViewGroup.MarginLayoutParams) params;
        bodyParams.topMargin = 0;
        bodyParams.bottomMargin = 0;
        mBody.setLayoutParams(bodyParams);
      }
		}
    hideArrow.setVisibility(View.GONE);
	}
	/**
	 * Sign images are drawn at alpha 192 of 255, centered, in mScrollSignColor on a transparent
	 * background.
	 */
	protected void initScrollSignsImages(){
		if(mScrollMinSignView != null){
			mScrollMinSignView.setAlpha(192);
			mScrollMinSignView.setScaleType(ImageView.ScaleType.CENTER);
		  mScrollMinSignView.setFaceColor(mScrollSignColor);
			mScrollMinSignView.setBackgroundColor(0);
		}
		if(mScrollMaxSignView != null){
		  mScrollMaxSignView.setAlpha(192);
			mScrollMaxSignView.setScaleType(ImageView.ScaleType.CENTER);
	    mScrollMaxSignView.setFaceColor(mScrollSignColor);
      mScrollMaxSignView.setBackgroundColor(0);
		}
	}
	/**
	 * Installs caption listeners that, on the first scroll event, move the caption to the reported
	 * position along its axis; once the flag is set, later events leave the caption alone.
	 */
	protected void afterShow(){
		super.afterShow();
		if(mCaptionScroller instanceof HorzScrollView){
			((HorzScrollView) mCaptionScroller).setOnScrollListener(new HorzScrollView.OnScrollListener() {
				public void onScrolled(View src, int curX, int curY, int range){
					if(!mCaptionScrollerInitializedFlag)
					{
						mCaptionScrollerInitializedFlag = true;
						mCaptionScroller.scrollTo(curX, 0);
					}
				}
			});
		}else if (mCaptionScroller instanceof ColoredScrollView) {
			((ColoredScrollView) mCaptionScroller).setOnScrollListener(new ColoredScrollView.OnScrollListener() {
				public void onScrolled(View src, int curX, int curY, int range){
					if(!mCaptionScrollerInitializedFlag)
					{
						mCaptionScrollerInitializedFlag = true;
						mCaptionScroller.scrollTo(0, curY);
					}
				}
			});
		}
	}
	/**
	 * On the main axis the popup is centered on the anchor plus the offset, then moved to fit the
	 * owner. On the cross axis it goes to whichever side has more room, and that choice is the
	 * return value.
	 */
	protected boolean getXY(int w, int h, int[] location, int[] xy){
		boolean onLeftTop;
		xy[0] = 0; xy[1] = 0;
		if(isVertical()){
			xy[1] = mAnchorRect.centerY() - h/2 + mDY;
			// Overflowing past the bottom aligns the popup's bottom with the anchor's bottom; a
			// taller anchor keeps the popup centered without the offset.
			if (xy[1] + h/2 > mOwnerHeight && (mAnchorRect.top + h) > mOwnerHeight)
			{ 
				xy[1] = mAnchorRect.top - (h - mAnchor.getHeight()); 
			} 
			else
			{
				if(mAnchor.getHeight() > h) // If anchor height is greater
				{
					xy[1] = mAnchorRect.centerY() - h/2;
				}
				else
				{
					if (xy[1] < 0 ){ // If above the top edge
						xy[1] = mAnchorRect.top;
					}  
					else
					{ 
						if((mAnchorRect.centerY() + h/2) > mOwnerHeight){
							xy[1] = location[1];
						}
					} 
				}
			}
			// horizontal position
			int dxLeft  = mAnchorRect.left;      //Remaining width on left side
			int dxRight = mOwnerWidth - mAnchorRect.right;    //Remaining width on right side
			// Example: owner width 480 with the anchor at 300..380 gives 300 left against 100
			// right, so the popup goes left. With w 250 it lands at x 50 plus mDX.
			onLeftTop = dxLeft  > dxRight;    //true if more space on left side
			xy[0] = mDX;
			if(onLeftTop)
			{
				// When even the larger side is too narrow, the popup sits 15 from the edge and the
				// scroller is narrowed to that side minus the anchor width.
				if(w > dxLeft){
					xy[0] += 15;
					mScroller.getLayoutParams().width = dxLeft - mAnchor.getWidth();
				}else{
					xy[0] += mAnchorRect.left - w;
				}
			}else
			{
				xy[0] += mAnchorRect.right;
				if(w > dxRight)
				{
					// On the right, the body is clamped to the space that remains.
					mBody.getLayoutParams().width = dxRight;
				}
			}
		}else
		{
			xy[0] = mAnchorRect.centerX() - w/2 + mDX;
			// Same fitting rule as the vertical branch, applied to x against the owner width.
			if (xy[0] + w/2 > mOwnerWidth && (mAnchorRect.left + w) > mOwnerWidth)
			{ 
				xy[0] = mAnchorRect.left - (w - mAnchor.getWidth());
			} 
			else
			{
				if(mAnchor.getWidth() > w) // If anchor Width is greater
				{
				  xy[0] = mAnchorRect.centerX() - w/2;
				}
				else
				{
					if (xy[0] < 0 ){ // If beyond the left edge
						xy[0] = mAnchorRect.left;
					}else 
					{
						if((mAnchorRect.centerX() + w/2) > mOwnerWidth){
						  xy[0] = location[0];
						}
					}
				}
			}
			//vertical position.
			int dyTop      = mAnchorRect.top;     //Remaining height on top
			int dyBottom   = mOwnerHeight - mAnchorRect.bottom;   //Remaining height on bottom
			// Above wins only when it has strictly more room than below.
			onLeftTop = dyTop > dyBottom;   //true if more space on top
			xy[1] = mDY;
			if(onLeftTop)
			{
				if(h > dyTop)
				{
				  xy[1] += 15;
					mScroller.getLayoutParams().height = dyTop - mAnchor.getHeight();
				}else
				{
					xy[1] += mAnchorRect.top - h;
				}
			}else
			{
				xy[1] += mAnchorRect.bottom;
				if(h > dyBottom){
					mBody.getLayoutParams().height = dyBottom; 
				}
			}
		}
		return onLeftTop;
	}
	/**
	 * Updates the owner size, repeats the measurement and placement, then moves and resizes the
	 * open window. The animation style is not recalculated.
	 */
	public void resize(int iOwnerWidth, int iOwnerHeight){
		setOwnerWidth(iOwnerWidth);
		setOwnerHeight(iOwnerHeight);
		int[] xy = new int[2];
		updateSize(xy);
		// Limits to owner's size
		int w = Math.min(mRootGroup.getMeasuredWidth(), mOwnerWidth);
		int h = Math.min(mRootGroup.getMeasuredHeight(), mOwnerHeight);
		mWindow.update(xy[0], xy[1], w, h);
	}
	/**
	 * Caption accessors delegate to the caption view; show() reads getCaption to decide whether
	 * the caption is visible.
	 */
	public String getCaption(){return mCaptionTextView.getText().toString();}
	public void setCaption(String iValue){mCaptionTextView.setText(iValue);}
	public int getCaptionColor(){return mCaptionTextView.getCurrentTextColor();}
	public void setCaptionColor(int iValue){
		mCaptionTextView.setTextColor(iValue);
	}
	public int getCaptionShadowColor(){return mCaptionTextView.getShadowColor();}
	public void setCaptionShadowColor(int iValue){mCaptionTextView.setShadowColor(iValue);}
	/**
	 * Returns 0 when the list is null, which keeps getItem's bounds check valid.
	 */
	public int getItemsAmount(){return mActionList != null ? mActionList.size() : 0;}
}
