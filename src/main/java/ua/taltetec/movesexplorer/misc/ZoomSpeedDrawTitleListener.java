/*
 * Supplies title strings and icons for a frames view and decides which of them to draw. They are
 * kept in two parallel lists with fixed slots: 0 zoom, 1 speed, 2 angle, and 3 OpenGL when the
 * flag was given. Each call to getStrings or getImages refreshes the slots from the view returned
 * by the subclass's getFramesView. An item is drawn only while its value differs from normal, and
 * onIsDrawNeeded is true when any item would be drawn. With no frames view, nothing is drawn.
 */
package ua.taltetec.movesexplorer.misc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.List;

import ua.taltetec.helpers.RangeScrollBar;
import ua.taltetec.helpers.SimpleDrawTitleListener;
import ua.taltetec.movesexplorer.R;
import ua.taltetec.viewutils.BasicFramesView;

/**
 * Title listener that shows zoom, speed, angle and OpenGL indicators of a frames view.
 */
public abstract class ZoomSpeedDrawTitleListener extends SimpleDrawTitleListener {
    /**
     * Sized once in init; setString and setImage only replace slots, so an index that was never
     * added throws.
     */
    private List<String> mStrings = new ArrayList<String>();
    private List<Bitmap> mImages = new ArrayList<Bitmap>();
    private boolean mShowOpenglFlag = false;

    /**
     * The flag is fixed for the lifetime of the object because init sizes the lists from it.
     */
    public ZoomSpeedDrawTitleListener(boolean showOpenglFlag) {
        mShowOpenglFlag = showOpenglFlag;

        init();
    }

    /**
     * Placeholder slots so the fixed indexes exist before the first refresh.
     */
    protected void init() {
        addPair("", null);
        addPair("", null);
        addPair("", null);

        if (mShowOpenglFlag) {
            addPair("", null);
        }
    }

    protected void addPair(String item, Bitmap image) {
        mStrings.add(item);
        mImages.add(image);
    }

    protected void setString(int iIndex, String item) {
        mStrings.set(iIndex, item);
    }

    protected void setImage(int iIndex, Bitmap image) {
        mImages.set(iIndex, image);
    }

    public List<String> getStrings() {
        if (getFramesView() != null) {
            setString(0, getFramesView().getZoomText());
            setString(1, getFramesView().getSpeedText());
            setString(2, getFramesView().getAngleText());

            if (mShowOpenglFlag) {
                // The OpenGL slot carries only an icon, so its text stays empty.
                setString(3, "");
            }
        }

        return mStrings;
    }

    /**
     * Decodes the icon resources again on every call while a frames view is present. Without one,
     * the previous images are returned, which are null at first.
     */
    public List<Bitmap> getImages() {
        if (getFramesView() != null) {
            setImage(0, BitmapFactory.decodeResource(getFramesView().getContext().getResources(), R.drawable.btn_zoom_light));
            setImage(1, BitmapFactory.decodeResource(getFramesView().getContext().getResources(), R.drawable.btn_speedometer_light));
            setImage(2, BitmapFactory.decodeResource(getFramesView().getContext().getResources(), R.drawable.btn_rotate_ccw_light));

            if (mShowOpenglFlag) {
                setImage(3, BitmapFactory.decodeResource(getFramesView().getContext().getResources(), R.drawable.btn_opengl_light));
            }
        }

        return mImages;
    }

    public int getSmallInterval() {
        return 6;
    }

    public int getBigInterval() {
        return 8;
    }

    public float getTextSize() {
        return 18.0f;
    }

    /**
     * Index 3 is drawn only if the OpenGL flag was set and the view has a renderer; any index
     * outside 0..3 returns false.
     */
    public boolean isDrawItem(int itemIndex) {
        boolean result = false;

        switch (itemIndex) {
        case 0:
            result = !isNormalZoom();
            break;

        case 1:
            result = !isNormalSpeed();
            break;

        case 2:
            result = !isNormalAngle();
            break;

        case 3:
            result = isOpenGl();
            break;
        }

        return result;
    }

    public boolean onIsDrawNeeded(RangeScrollBar iControl) {
        return !isNormalZoom() || !isNormalSpeed() || !isNormalAngle() || isOpenGl();
    }

    public abstract BasicFramesView getFramesView();

    public boolean isNormalZoom() {
        // Normal means a scale of exactly 1.0, tested as neither below nor above it.
        return (getFramesView() == null)
               || !(getFramesView().getZoomScale() < 1.0)
               && !(getFramesView().getZoomScale() > 1.0);
    }

    public boolean isNormalSpeed() {
        return (getFramesView() == null) || getFramesView().isNormalSpeed();
    }

    public boolean isNormalAngle() {
        return (getFramesView() == null) || getFramesView().isNormalAngle();
    }

    public boolean isOpenGl() {
        return mShowOpenglFlag && (getFramesView() != null)
               && (getFramesView().getRenderer() != null);
    }
}//class ZoomSpeedDrawTitleListener
