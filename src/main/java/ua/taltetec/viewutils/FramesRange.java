/*
 * Keeps a min, current and max frame index, each held in an IntegerValue. Every setter goes
 * through set(min, index, max), which swaps reversed bounds and clamps the index, so after any set
 * the index lies within [min, max]. All three at -1 mark the empty state, which isValid rejects.
 * The triple can also be read from Intent string extras.
 */
package ua.taltetec.viewutils;

import android.content.Intent;

import ua.taltetec.common.ExHelper;

public class FramesRange {

    public FramesRange() {
        reset();
    }

    public FramesRange(int min, int index, int max) {
        set(min, index, max);
    }

    public FramesRange(FramesRange src) {
        set( src );
    }

    /**
     * For example, set(10, 20, 5) swaps the bounds to 5 and 10, then clamps the index 20 down to
     * 10.
     */
    public void set( int min, int index, int max ) {
        if (min>max) {
            int aux = min;
            min =  max;
            max = aux;
         }
        mMinIndex.set( min );
        mMaxIndex.set( max );
        mIndex.set( Math.min(Math.max( min, index ), max) );
    }

    /**
     * A null source resets to the empty -1 state rather than keeping the old values.
     */
    public void set( FramesRange src ) {
        if (src!=null) {
            set( src.getMinIndex(), src.getIndex(), src.getMaxIndex() );
        }else {
            reset();
        }
    }

    public void reset() {
        set( -1, -1, -1 );
    }

    // Extras hold 1-based frame numbers as strings; they are stored 0-based
    public boolean set( Intent intent, String min_extra_name, String index_extra_name, String max_extra_name ) {
        // All three extras must be present and non-empty; otherwise nothing changes and false is
        // returned. For example, "1", "3" and "10" store 0, 2 and 9. Non-numeric text throws
        // NumberFormatException, which is reported, and then the range is reset.
        try {
            boolean result = false;
            if (intent!=null && min_extra_name!=null && index_extra_name!=null && max_extra_name!=null) {
                String str;
                str = intent.hasExtra(min_extra_name)? intent.getStringExtra(min_extra_name):"";
                if (str!=null && str.length()>0) {
                    int min = Integer.valueOf(str)-1;
                    str = intent.hasExtra(index_extra_name)? intent.getStringExtra(index_extra_name):"";
                    if (str!=null && str.length()>0) {
                        int index = Integer.valueOf(str)-1;
                        str = intent.hasExtra(max_extra_name)? intent.getStringExtra(max_extra_name):"";
                        if (str!=null && str.length()>0) {
                            int max = Integer.valueOf(str)-1;
                            set( min, index, max );
                            result = isValid();
                        }
                    }
                }
            }
            return result;
        } catch (Throwable ex) {
            ExHelper.processException(ex);
        }
        reset();
        return false;
    }

    public boolean isValid() {
        // After set, only the non-negative checks can fail, so this mainly rejects the -1 reset
        // state.
        return getMinIndex()>=0 && getMaxIndex()>=0 && getMinIndex()<=getMaxIndex() && getIndex()>=getMinIndex() && getIndex()<=getMaxIndex();
    }

    public static boolean isValid(FramesRange frames_range) {
        return frames_range!=null && frames_range.isValid();
    }

    private IntegerValue mIndex = new IntegerValue(-1,null);
    private IntegerValue mMinIndex = new IntegerValue(-1,null);
    private IntegerValue mMaxIndex = new IntegerValue(-1,null);

    public int getMinIndex() {
        return mMinIndex.get();
    }

    /**
     * Passes through set, so a minimum above the max swaps them: with max 10, setMinIndex(12)
     * gives min 10 and max 12.
     */
    public void setMinIndex(int value) {
        set( value, getIndex(), getMaxIndex() );
    }

    public int getIndex() {
        return mIndex.get();
    }

    public void setIndex(int value) {
        set( getMinIndex(), value, getMaxIndex() );
    }

    public int getMaxIndex() {
        return mMaxIndex.get();
    }

    public void setMaxIndex(int value) {
        set( getMinIndex(), getIndex(), value );
    }
}
