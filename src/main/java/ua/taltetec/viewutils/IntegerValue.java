package ua.taltetec.viewutils;

/**
 * Holds an int with an optional edit copy. While edit mode is on, get and set use the edit copy,
 * and the committed value stays untouched until applyEdit. The listener fires on each set that
 * changes the value in use, receiving its old and new content.
 */
public class IntegerValue {
    private boolean mEditMode = false;
    private int mValue = 0;
    private int mEditValue = 0;

    private OnChangeListener mOnChangeListener = null;

    public IntegerValue(int iValue, OnChangeListener onChangeListener) {
        super();
        mEditMode = false;
        mValue = iValue;
        mEditValue = iValue;
        mOnChangeListener = onChangeListener;
    }

    public IntegerValue(OnChangeListener onChangeListener) {
        this(0, onChangeListener);
    }

    /**
     * Leaves edit mode before set, so set resets the committed value and may notify; the edit copy
     * is then zeroed without notification.
     */
    public void clear() {
        mEditMode = false;
        set(0);
        mEditValue = 0;
    }

    public int get() {
        return (isEditMode()) ? mEditValue : mValue;
    }

    public void set(int newValue) {
        int oldValue = mValue;

        if(isEditMode()) {
            oldValue = mEditValue;
            mEditValue = newValue;
        } else {
            mValue = newValue;
        }

        if(mOnChangeListener != null) {
            if(oldValue != newValue) {
                mOnChangeListener.onChange(oldValue, newValue);
            }
        }
    }

    /**
     * Commits the edit copy without leaving edit mode and without notifying the listener.
     */
    public void applyEdit() {
        if (isEditMode()) {
            mValue = mEditValue;
        }
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    /**
     * Turning edit mode on or off always restarts the edit copy from the committed value,
     * discarding uncommitted edits.
     */
    public void setEditMode(boolean iValue) {
        mEditMode = iValue;
        mEditValue = mValue;
    }

    public OnChangeListener getOnChangeListener() {
        return mOnChangeListener;
    }

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        mOnChangeListener = onChangeListener;
    }

    public interface OnChangeListener {
        void onChange(int oldValue, int newValue);
    }
}
