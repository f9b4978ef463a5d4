/*
 * Draws a ring of segment shapes and places a list of image buttons on them, and replaces the
 * layout's normal drawing once a button list is set. initPositions measures the layout and
 * rebuilds the segment paths and hit polygons through SegmentHelper. It then centres each button
 * on its polygon by setting the button's margins. drawControl paints the segments and then the
 * buttons, and findButton maps a touch point to a button index using the same polygons. Both rely
 * on mShapes and mPolygons, which stay empty until buildShapesAndPolygons has run after
 * setButtons.
 */
package ua.taltetec.movesexplorer.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sromku.polygon.Point;
import com.sromku.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;

import ua.taltetec.helpers.Helpers;
import ua.taltetec.helpers.SegmentHelper;
import ua.taltetec.movesexplorer.PreferencesActivity;
import ua.taltetec.openfiledialog.controls.OfdImageButton;

public class RadialRelativeLayout extends MainRelativeLayout {
    /**
     * Buttons laid out on the segments, where button i belongs to polygon i; while this is null
     * the layout draws as a plain layout.
     */
    private List<OfdImageButton> mButtons = null;
    private boolean mIsCenterButton = false;
    /**
     * Segment outlines for drawing and the matching polygons for hit testing, rebuilt together and
     * kept in the same order.
     */
    private List<Path> mShapes = new ArrayList<>();
    private List<Polygon> mPolygons = new ArrayList<>();

    public RadialRelativeLayout(Context context) {
        super(context);
    }

    public RadialRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadialRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Overriding both draw and dispatchDraw makes the segment drawing run whichever entry point
     * the framework uses for this group. While buttons are set, super.draw is skipped, including
     * the background, and nothing is painted while drawing is locked.
     */
    @Override
    public void draw(Canvas canvas) {
        if (!isLockDraw()) {
            if (getButtons() != null) {
                drawControl(canvas);
            } else {
                super.draw(canvas);
            }
        }
    }


    @Override
    public void dispatchDraw(Canvas canvas) {
        if (!isLockDraw()) {
            if (getButtons() != null) {
                drawControl(canvas);
            } else {
                super.dispatchDraw(canvas);
            }
        }
    }

    protected void drawControl(Canvas canvas) {
        if (canvas != null) {
            if (!Helpers.isEmpty(mShapes)) {
                // Geometry comes from the layout parameters, not the measured size, so explicit
                // pixel width and height are expected. For 300 by 300 params at density 2, radius
                // = 150 - 14 = 136 and cx = cy = 150.
                int radius = (int) (Math.min(getLayoutParams().width, getLayoutParams().height) / 2.0f - Helpers.convertDpToPixels(7.0f, getContext()));
                int cx = (int) (getLayoutParams().width / 2.0f);
                int cy = (int) (getLayoutParams().height / 2.0f);

                int borderColor = PreferencesActivity.getData().getRadialMenuBorderColor();
                int backColor = PreferencesActivity.getData().getRadialMenuBackgroundColor();

                SegmentHelper.drawSegments(canvas, mShapes, cx, cy, radius, getMinButtonSize(), borderColor, backColor);
            }

            if (!Helpers.isEmpty(getButtons()) && !Helpers.isEmpty(mPolygons)) {
                int[] location = new int[2];
                getLocationOnScreen(location);

                long drawingTime = getDrawingTime();

                // Only buttons that have a polygon are drawn, and buttons beyond the polygon count
                // are skipped.
                int size = Math.min(getButtons().size(), mPolygons.size());

                for (int i = 0; i < size; i++) {
                    View child = getButtons().get(i);
                    if (child != null) {
                        drawChild(canvas, child, drawingTime);
                    }
                }
            }
        }
    }

    protected void buildShapesAndPolygons() {
        // Clearing first keeps a repeated call from appending a second set of segments.
        mShapes.clear();
        mPolygons.clear();
        if (getButtons() != null) {
            int radius = (int) (Math.min(getLayoutParams().width, getLayoutParams().height) / 2.0f - Helpers.convertDpToPixels(7.0f, getContext()));
            int cx = (int) (getLayoutParams().width / 2.0f);
            int cy = (int) (getLayoutParams().height / 2.0f);
            // Segments span from a 56dp inner radius out to the same outer radius that drawControl
            // uses, so the drawn shapes and the hit polygons line up.
            float minRadius = Helpers.convertDpToPixels(56, getContext());
            float maxRadius = radius;
            SegmentHelper.buildShapesAndPolygons(
                    getContext(),
                    mShapes,
                    mPolygons,
                    cx,
                    cy,
                    minRadius,
                    maxRadius,
                    Helpers.convertDpToPixels(2.45f, getContext()),
                    getButtons().size(),
                    isCenterButton(),
                    false);
        }
    }

    /**
     * Must run after setButtons and after the layout params are set. It moves buttons only by
     * changing their margins, so the positions take effect on the next layout pass.
     */
    public void initPositions() {
        Helpers.measureView(this);

        buildShapesAndPolygons();

        // Stops when there is nothing to place or when polygons outnumber buttons, which keeps
        // getButtons().get(i) in range for every polygon index.
        if (Helpers.isEmpty(getButtons()) || Helpers.isEmpty(mPolygons) || mPolygons.size() > getButtons().size()) {
            return;
        }

        ViewGroup.LayoutParams llp = getLayoutParams();
        int llm = 0;
        int ltm = 0;
        if (llp != null && llp instanceof ViewGroup.MarginLayoutParams) {
            llm = ((ViewGroup.MarginLayoutParams) llp).leftMargin;
            ltm = ((ViewGroup.MarginLayoutParams) llp).topMargin;
        }

        // The layout's own padding and margin are added to every button margin as a fixed offset.
        int tpl = getPaddingLeft() + llm;
        int tpt = getPaddingTop() + ltm;

        int lw = getMeasuredWidth();
        int lh = getMeasuredHeight();

        int lcy = lw / 2;
        int lcx = lh / 2;
        for (int i = 0; i < mPolygons.size(); i++) {
            View v = getButtons().get(i);
            if (v != null) {
                ViewGroup.LayoutParams vlp = v.getLayoutParams();

                if (vlp != null && vlp instanceof ViewGroup.MarginLayoutParams) {
                    Polygon polygon = mPolygons.get(i);

                    if (polygon != null) {

                        Point center = polygon.getCenter();

                        int vcx = (int) (center.x);
                        int vcy = (int) (center.y);

                        int mw = 0;
                        int mh = 0;
                        if (v instanceof OfdImageButton) {
                            Drawable drawable = ((OfdImageButton) v).getDrawable();
                            if (drawable != null) {
                                mw = drawable.getIntrinsicWidth();
                                mh = drawable.getIntrinsicHeight();
                            }
                        }

                        // Falls back to measuring the view when there is no drawable or the
                        // drawable reports a zero intrinsic size.
                        if (mw == 0 || mh == 0) {
                            Helpers.measureView(v);
                            mw = v.getMeasuredWidth();
                            mh = v.getMeasuredHeight();
                        }

                        int minw = getMinButtonSize();
                        int minh = getMinButtonSize();
                        // Content size is raised to at least 49dp before padding is added, the
                        // same minimum passed to segment drawing.
                        float w = Math.max(mw, minw) + (v.getPaddingLeft() + v.getPaddingRight());
                        float h = Math.max(mh, minh) + (v.getPaddingTop() + v.getPaddingBottom());
                        // The button is centred on the segment's centre. For example, vcx = 200
                        // and w = 49 give a left margin of 175, before the layout's padding and
                        // margin are added.
                        float vlm = vcx - w / 2;
                        float vtm = vcy - h / 2;

                        ((ViewGroup.MarginLayoutParams) vlp).leftMargin = (int) vlm + tpl;
                        ((ViewGroup.MarginLayoutParams) vlp).topMargin = (int) vtm + tpt;
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the first polygon that contains the event point in this view's
     * coordinates. It returns -1 when no polygon does, when buttons are unset, or when polygons
     * outnumber buttons; before the polygons are built the loop is empty, so the result is also
     * -1.
     */
    public int findButton(MotionEvent event) {
        int result = -1;
        if (getButtons() == null || mPolygons.size() > getButtons().size()) {
            return result;
        }

        Point pt = new Point(event.getX(), event.getY());

        for (int i = 0; i < mPolygons.size(); i++) {
            if (mPolygons.get(i).contains(pt)) {
                result = i;
                return result;
            }
        }

        return result;
    }

    /**
     * 49dp converted for the current density, used as the floor for button content size and passed
     * to segment drawing.
     */
    public int getMinButtonSize() {
        return Helpers.convertDpToPixels(49, getContext());
    }

    public List<OfdImageButton> getButtons() {
        return mButtons;
    }

    public void setButtons(List<OfdImageButton> buttons) {
        mButtons = buttons;
    }

    public boolean isCenterButton() {
        return mIsCenterButton;
    }

    public void setCenterButton(boolean centerButton) {
        mIsCenterButton = centerButton;
    }
}
