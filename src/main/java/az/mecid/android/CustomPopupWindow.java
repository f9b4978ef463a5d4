/*
 * One-shot popup tied to an anchor view, built on QuickActionPopupWindow and capped to an owner
 * width and height supplied by the caller. Callers set a content view, then call showDropDown or
 * showLikeQuickAction; both run preShow (onShow listener, background, WRAP_CONTENT size, content),
 * set an animation, cap the size, show, then call the afterShow hook. The window's dismissal
 * forwards to the listener's onDismiss. Once the inner window reports dismissed, the public
 * methods do nothing, so a new instance is needed for each showing.
 */
package az.mecid.android;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * CustomPopupWindow
 */
public class CustomPopupWindow {
    // -------------------------------------------------------------------------
    protected final View mAnchor;
    protected final QuickActionPopupWindow mWindow; // internal use! don't access manualy
    protected final Context mContext;
    // -------------------------------------------------------------------------
    protected View mRoot = null; // rootview content
    protected Drawable mBackground = null;
    protected Rect mAnchorRect = new Rect();
    protected OnShowListener mOnShowListener = null;
    /**
     * Owner size caps the window and is the width the quick-action position centers in; it starts
     * at 1 until the constructor sets it.
     */
    protected int mOwnerWidth = 1;
    protected int mOwnerHeight = 1;
    // -------------------------------------------------------------------------
    public CustomPopupWindow(View anchor, int ownerWidth, int ownerHeight) {
        mAnchor = anchor;
        mContext = anchor.getContext();
        mOwnerWidth = ownerWidth;
        mOwnerHeight = ownerHeight;
        mWindow = new QuickActionPopupWindow(mContext);
        initPopupWindow();
    }
    // -------------------------------------------------------------------------
    // window
    protected void initPopupWindow() {
        // Focusable plus outside-touchable lets a touch outside the popup close it, which reaches
        // doDismiss through the listener below.
        mWindow.setClippingEnabled(true);
        mWindow.setFocusable(true);
        mWindow.setTouchable(true);
        mWindow.setOutsideTouchable(true);
        mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                doDismiss();
            }
        });
    }
    protected void doShow() {
        if(mOnShowListener!=null) mOnShowListener.onShow(this);
    }
    protected void doDismiss() {
        if (mOnShowListener != null) mOnShowListener.onDismiss(this);
    }
    protected void preShow() {
        if(isDismissed()) return;
        // A content view must be set before showing; without one this throws.
        if(mRoot==null)
            throw new IllegalStateException("error");
        doShow();
        // A background is always set, an empty BitmapDrawable when none was given.
        if(mBackground==null)
            mWindow.setBackgroundDrawable(new BitmapDrawable(
                    mAnchor.getContext().getResources()));
        else
            mWindow.setBackgroundDrawable(mBackground);
        //
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setContentView(mRoot);
    }
    protected void afterShow() {
    }
    // -------------------------------------------------------------------------
    // public
    public void setBackgroundDrawable(Drawable background) {
        mBackground = background;
    }
    public void setContentView(View root) {
        if(isDismissed()) return;
        mRoot = root;
        mWindow.setContentView(root);
    }
    public void setContentView(int layoutResID) {
        LayoutInflater Inflater =
                (LayoutInflater) mAnchor.getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        setContentView(Inflater.inflate(layoutResID, null));
    }
    public void showDropDown() { showDropDown(0, 0); }
    /**
     * The offsets are passed to PopupWindow.showAsDropDown relative to the anchor's bottom-left
     * corner.
     */
    public void showDropDown(int xOffset, int yOffset) {
        if(isDismissed()) return;
        preShow();
        //
        mWindow.setAnimationStyle(R.style.Animations_PopDownMenu);
        correctWindowSize();
        mWindow.showAsDropDown(mAnchor, xOffset, yOffset);
        //
        afterShow();
    }
    public void showLikeQuickAction() { showLikeQuickAction(0, 0); }
    public void showLikeQuickAction(int xOffset, int yOffset) {
        if(isDismissed()) return;
        preShow();
        //
        mWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Center);
        int[] location = new int[2];
        // The anchor rectangle is in screen coordinates, and the popup is placed with
        // showAtLocation in the same space.
        mAnchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1],
                location[0] + mAnchor.getWidth(),
                location[1] + mAnchor.getHeight());
        // measure the mRoot view
        mRoot.setLayoutParams(
            new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        mRoot.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                         ViewGroup.LayoutParams.WRAP_CONTENT);
        int rootWidth = mRoot.getMeasuredWidth();
        int rootHeight = mRoot.getMeasuredHeight();
        int screenWidth = getOwnerWidth();
        // correction pos
        int xPos = ((screenWidth - rootWidth) / 2) + xOffset;
        int yPos = anchorRect.top - rootHeight + yOffset;
        // display on bottom
        if(rootHeight > anchorRect.top) {
            yPos = anchorRect.bottom + yOffset;
            mWindow.setAnimationStyle(R.style.Animations_PopDownMenu_Center);
        }
        correctWindowSize();
        mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, xPos, yPos);
        //
        afterShow();
    }
    public void dismiss() {
        if(isDismissed()) return;
        // Allowing dismissal first makes the inner window post its close at once instead of
        // waiting on its delayed thread.
        mWindow.setCanDismiss(true);
        mWindow.dismiss();
    }
    protected void correctWindowSize() {
        // correct PopupWindow size
        if(isDismissed()) return;
        int W = mWindow.getWidth();
        // Each side is set to the owner size only when it is larger than that size.
        if(W>getOwnerWidth()) mWindow.setWidth(getOwnerWidth());
        int H = mWindow.getHeight();
        if(H>getOwnerHeight()) mWindow.setHeight(getOwnerHeight());
    }
    // -------------------------------------------------------------------------
    public OnShowListener getOnShowListener() { return mOnShowListener; }
    public void setOnShowListener(OnShowListener iValue) {
        mOnShowListener = iValue;
    }
    public boolean isDismissed() {
        // This reads the inner window's flag, which is set only when its posted dismissal runs, so
        // it can stay false briefly after dismiss().
        return (mWindow!=null)&&(mWindow.isDismissed());
    }
    public final Context getContext() { return mContext; }
    public int getOwnerWidth() { return mOwnerWidth; }
    public void setOwnerWidth(int value) { mOwnerWidth = value; }
    public int getOwnerHeight() { return mOwnerHeight; }
    public void setOwnerHeight(int  value) { mOwnerHeight = value; }
    // ======================================================================
    public static interface OnShowListener {
        void onShow(CustomPopupWindow iSender);
        void onDismiss(CustomPopupWindow iSender);
    }
    // ======================================================================
}
