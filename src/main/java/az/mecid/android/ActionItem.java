/*
 * Holds the display and behaviour settings of one action entry: title, icon, size, three colors,
 * an attached view, an enabled flag, an active flag, a repeat period and a click listener. Most
 * members are plain getters and setters. setActionView and setEnabled both push the stored enabled
 * flag into the attached view through setViewEnabled, so the view follows the flag whichever of
 * the two is called first.
 */
package az.mecid.android;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

public class ActionItem {
    private String mTitle = "";
    private Drawable mIcon = null;
    private int mWidth = 0;
    private int mHeight = 0;
    private int mFaceColor = Color.WHITE;
    private int mBackColor = Color.TRANSPARENT;
    private int mBackgroundColor = Color.TRANSPARENT;
    private View mActionView = null;
    private boolean mEnabledFlag = true;
    /**
     * Used by ActionItemLayout as both the delay and the interval, in milliseconds, of the
     * java.util.Timer that repeats clicks while the view is held; zero or less turns repeating
     * off.
     */
    private int mIterantPeriod = 0;
    private boolean mActive = true;

    private View.OnClickListener mClickListener = null;

    public ActionItem() {
    }

    public ActionItem(Drawable icon) {
        mIcon = icon;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public View.OnClickListener getListener() {
        return mClickListener;
    }

    public void setOnClickListener(View.OnClickListener iValue) {
        mClickListener = iValue;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int iValue) {
        mWidth = iValue;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int iValue) {
        mHeight = iValue;
    }

    public int getFaceColor() {
        return mFaceColor;
    }

    public void setFaceColor(int iValue) {
        mFaceColor = iValue;
    }

    public int getBackColor() {
        return mBackColor;
    }

    public void setBackColor(int iValue) {
        mBackColor = iValue;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int iValue) {
        mBackgroundColor = iValue;
    }

    public View getActionView() {
        return mActionView;
    }

    public void setActionView(View iValue) {
        mActionView = iValue;
        // Applies the stored flag to the new view, so a view attached after setEnabled(false)
        // starts disabled; a null view is ignored.
        setViewEnabled(getActionView(), isEnabled());
    }

    public boolean isEnabled() {
        return mEnabledFlag;
    }

    public void setEnabled(boolean iValue) {
        mEnabledFlag = iValue;
        setViewEnabled(getActionView(), isEnabled());
    }

    public int getIterantPeriod() {
        return mIterantPeriod;
    }

    public void setIterantPeriod(int iValue) {
        mIterantPeriod = iValue;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    /**
     * Enables or disables the view itself and, when it is a ViewGroup, the views found under the
     * ids icon and title, so those children show the same state. A lookup that finds nothing is
     * skipped, and other children are left as they are.
     */
    public static void setViewEnabled(View view, boolean iEnabled) {
        if (view != null) {
            view.setEnabled(iEnabled);

            if (view instanceof ViewGroup) {
                View Img = ((ViewGroup) view).findViewById(R.id.icon);
                if (Img != null) {
                    Img.setEnabled(iEnabled);
                }

                View Text = ((ViewGroup) view).findViewById(R.id.title);
                if (Text != null) {
                    Text.setEnabled(iEnabled);
                }
            }
        }
    }
}
