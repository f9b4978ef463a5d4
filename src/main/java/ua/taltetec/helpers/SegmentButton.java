/*
 * Image button whose outline is a ring sector. init or any of the four setters store inner and
 * outer radii and start and end angles in degrees, then rebuild mShape as a closed Path and call
 * buildPolygon. The path is centred on the origin, not on the view. hitTest answers from mPolygon
 * and reports no hit while it is null.
 */
package ua.taltetec.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.sromku.polygon.Point;
import com.sromku.polygon.Polygon;

public class SegmentButton extends TimerImageButton {
    private float mMinAngle = 0;
    private float mMaxAngle = 0;
    private float mMinRadius = 0;
    private float mMaxRadius = 0;
    private Path mShape = null;
    private Polygon mPolygon = null;

    public SegmentButton(Context iContext) {
        super(iContext);
        mMinAngle = 0;
        mMaxAngle = 0;
        mMinRadius = 0;
        mMaxRadius = 0;
        mShape = null;
        mPolygon = null;
    }

    public SegmentButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMinAngle = 0;
        mMaxAngle = 0;
        mMinRadius = 0;
        mMaxRadius = 0;
        mShape = null;
        mPolygon = null;
    }

    public SegmentButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // angles are in degree
    public void init(float minAngle, float maxAngle, float minRadius, float maxRadius) {
        // Sets all four values before a single rebuild, whereas each individual setter rebuilds on
        // its own.
        mMinAngle = minAngle;
        mMaxAngle = maxAngle;
        mMinRadius = minRadius;
        mMaxRadius = maxRadius;
        buildPath();
        buildPolygon();
    }

    @Override
    public boolean hitTest(int x, int y) {
        // While no polygon exists, every point misses.
        return mPolygon != null ? mPolygon.contains(new Point(x, y)) : false;
    }

    protected void buildPolygon() {
    }

    // This is the interior calculation.
    // Don't forget that Y is down and X is to the right.
    // But the math angles go clockwise because the Y axis is upside down.
    protected void buildPath() {
        if(mShape == null) {
            mShape = new Path();
        }
        else {
            // Resetting keeps the same Path object, so a reference obtained from getShape stays
            // current after rebuilds.
            mShape.reset();
        }

        //
        //  A----D  <- maxRadius
        //  |    |
        //  B----C  <- minRadius
        //  |    |
        //  ^    Y+
        //  minAngle->
        //
        double lowerAngleRadians = Math.toRadians(getMinAngle());
        double upperAngleRadians = Math.toRadians(getMaxAngle());
        RectF lo = new RectF(-getMinRadius(), -getMinRadius(), getMinRadius(), getMinRadius());
        RectF hi = new RectF(-getMaxRadius(), -getMaxRadius(), getMaxRadius(), getMaxRadius());
        // B is the inner radius at the start angle and D the outer radius at the end angle; the
        // zero terms come from rotating the point (r, 0).
        float BX = (float) (getMinRadius() * Math.cos(lowerAngleRadians) - 0 * Math.sin(lowerAngleRadians));
        float BY = (float) (getMinRadius() * Math.sin(lowerAngleRadians) + 0 * Math.cos(lowerAngleRadians));
        float DX = (float) (getMaxRadius() * Math.cos(upperAngleRadians) - 0 * Math.sin(upperAngleRadians));
        float DY = (float) (getMaxRadius() * Math.sin(upperAngleRadians) + 0 * Math.cos(upperAngleRadians));

        // With angles 0 to 90 and radii 50 and 100: start at B (50, 0), arc along the inner circle
        // to (0, 50), draw a line out to D (0, 100), arc back along the outer circle to (100, 0),
        // and close returns to B.
        mShape.moveTo(BX, BY);
        // The third argument of Path.arcTo is a sweep from the start angle, and false joins the
        // arc to the current contour.
        mShape.arcTo(lo, getMinAngle(), getMaxAngle() - getMinAngle(), false);
        mShape.lineTo(DX, DY);
        // The negative sweep runs the outer arc back from the end angle to the start angle, so the
        // outline does not cross itself.
        mShape.arcTo(hi, getMaxAngle(), getMinAngle() - getMaxAngle(), false);
        mShape.close();
    }

    @Override
    protected void drawControlBackground(Canvas iCanvas) {
        super.drawControlBackground(iCanvas);

        if(iCanvas != null) {
            if(getShape() != null) {
                isInEditMode();
            }
        }
    }

    public float getMinAngle() {
        return mMinAngle;
    }

    public void setMinAngle(float value) {
        // Each setter rebuilds the path at once, so changing several values this way rebuilds
        // several times.
        mMinAngle = value;
        buildPath();
        buildPolygon();
    }

    public float getMaxAngle() {
        return mMaxAngle;
    }

    public void setMaxAngle(float value) {
        mMaxAngle = value;
        buildPath();
        buildPolygon();
    }

    public float getMinRadius() {
        return mMinRadius;
    }

    public void setMinRadius(float value) {
        mMinRadius = value;
        buildPath();
        buildPolygon();
    }

    public float getMaxRadius() {
        return mMaxRadius;
    }

    public void setMaxRadius(float value) {
        mMaxRadius = value;
        buildPath();
        buildPolygon();
    }

    public Path getShape() {
        return mShape;
    }

    public Polygon getPolygon() {
        return mPolygon;
    }
}
