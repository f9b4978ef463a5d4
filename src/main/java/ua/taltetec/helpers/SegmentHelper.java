/*
 * Builds and draws a ring menu of equal pie segments around a centre point, with an optional round
 * centre button. buildShapesAndPolygons is the entry point. It splits 360 degrees among the
 * segments and shifts each start angle with getAngles. For every item it builds a Path to draw and
 * a matching Polygon, filling two caller-owned lists in the same order. drawSegments later paints
 * those paths with radial-gradient fill and border paints. Angles are in degrees on the Android
 * canvas, where 0 points right, larger angles turn clockwise and -90 points up.
 */
package ua.taltetec.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import com.sromku.polygon.Point;
import com.sromku.polygon.Polygon;

import java.util.List;

public class SegmentHelper
{
    // = Public static methods ================================================
    public static PointF getAngles(float iStartAngle, float iSweepAngle)
    {
        // Returns x = iStartAngle + iSweepAngle / 2 and y = iSweepAngle capped at 360. The segment
        // builders treat their start argument as the end edge of the arc, so passing x centres the
        // segment on iStartAngle: start -90 with sweep 90 gives x = -45, and the segment spans
        // -135 to -45.
        PointF LabelAngles = new PointF(iStartAngle, iSweepAngle);
        if (LabelAngles.y > 360.f)
        {
            LabelAngles.y = 360.f;
        }
        LabelAngles.x += iSweepAngle / 2.f;

        // Only values above 360 are wrapped; negative results such as -45 are returned unchanged.
        while (LabelAngles.x > 360.f)
        {
            LabelAngles.x -= 360.f;
        }

        return LabelAngles;
    }


    // = Public static methods ================================================
    public static Polygon buildCenterPolygon(float iX, float iY, float iMinRadius)
    {

        // Approximates the centre circle of radius iMinRadius with 36 vertices, one every 10
        // degrees, in the same order as the polygon branch of buildCenterShape.
        Polygon.Builder LPolygonBuilder = new Polygon.Builder();
        // The next five lines handle rotation, using a rotation matrix
        double LAngleStep = Math.toRadians(10d);

        // The base point is (iMinRadius, 0), so rotating it by angle a reduces to (r·cos a, r·sin
        // a) plus the centre; the 0-degree vertex is added here and the loop adds 10 through 350.
        final double LCos0 = Math.cos( 0.f );
        final double LSin0 = Math.sin( 0.f );
        float X;
        float Y;
        float LPointX = iMinRadius;
        float LPointY = 0;

        X = (float) (iX + (LPointX*LCos0 - LPointY*LSin0));
        Y = (float) (iY + (LPointX*LSin0 + LPointY*LCos0));
        LPolygonBuilder.addVertex(new Point(X, Y));

        for (int i = 1; i < 36; i++)
        {
            double a = LAngleStep * i;
            double LCos = Math.cos( a );
            double LSin = Math.sin( a );

            X = (float) (iX + (LPointX*LCos - LPointY*LSin));
            Y = (float) (iY + (LPointX*LSin + LPointY*LCos));

            LPolygonBuilder.addVertex(new Point(X, Y));
        }
        Polygon LPolygon = LPolygonBuilder.build();
        if (LPolygon != null)
        {
            LPolygon.setCenter(iX, iY);
        }

        return LPolygon;
    }


    // = Public static methods ================================================
    public static Polygon buildSegmentPolygon(float iX, float iY, float iMinRadius, float iMaxRadius, float iStartAngle, float iSweepAngle, float iInterval)
    {
        // Outlines one ring segment between iMinRadius and iMaxRadius with 12 vertices: inner
        // start corner, outer start corner, four points along the outer arc, outer end corner,
        // inner end corner, then four points walking back along the inner arc.
        Polygon.Builder LPolygonBuilder = new Polygon.Builder();

        double LInterval = Math.abs(iInterval);

        // A point at radius r turned by asin(d / r) lies exactly d from the segment's radial edge
        // line, so both sides run parallel to it and neighbours are 2·d apart; d = 5 gives about
        // 2.87 degrees at r = 100. d at or below 1e-5 gives no inset, and d above iMinRadius makes
        // asin return NaN.
        float LA1 = LInterval > 0.00001d ? (float) Math.asin(LInterval / iMinRadius) : 0;
        float LA2 = LInterval > 0.00001d ? (float) Math.asin(LInterval / iMaxRadius) : 0;

        // The segment spans iStartAngle - iSweepAngle to iStartAngle, so iStartAngle is its end
        // edge.
        double LStartAngle = Math.toRadians(iStartAngle - iSweepAngle);
        double LEndAngle = Math.toRadians(iStartAngle);

        float X1;
        float Y1;
        float X2;
        float Y2;
        float X3;
        float Y3;
        float X4;
        float Y4;
        float LPointX1 = iMinRadius;
        float LPointY1 = 0;
        float LPointX2 = iMaxRadius;
        float LPointY2 = 0;

        // creating polygon
        X1 = (float) (iX + (LPointX1*Math.cos(LStartAngle + LA1) - LPointY1*Math.sin(LStartAngle + LA1)));
        Y1 = (float) (iY + (LPointX1*Math.sin(LStartAngle + LA1) + LPointY1*Math.cos(LStartAngle + LA1)));
        X2 = (float) (iX + (LPointX2*Math.cos(LStartAngle + LA2) - LPointY2*Math.sin(LStartAngle + LA2)));
        Y2 = (float) (iY + (LPointX2*Math.sin(LStartAngle + LA2) + LPointY2*Math.cos(LStartAngle + LA2)));

        X3 = (float) (iX + (LPointX2*Math.cos(LEndAngle - LA2) - LPointY2*Math.sin(LEndAngle - LA2)));
        Y3 = (float) (iY + (LPointX2*Math.sin(LEndAngle - LA2) + LPointY2*Math.cos(LEndAngle - LA2)));
        X4 = (float) (iX + (LPointX1*Math.cos(LEndAngle - LA1) - LPointY1*Math.sin(LEndAngle - LA1)));
        Y4 = (float) (iY + (LPointX1*Math.sin(LEndAngle - LA1) + LPointY1*Math.cos(LEndAngle - LA1)));

        /* Add figures to Polygon */
        LPolygonBuilder.addVertex(new Point(X1, Y1));
        LPolygonBuilder.addVertex(new Point(X2, Y2));

        /* Adding external arc vertexes to Polygon */
        double LCheckAngle = Math.toDegrees(2*LA2);
        double LNumberPoints = 5d;
        double LAngleStepOuter = Math.toRadians((iSweepAngle - LCheckAngle)/LNumberPoints);
        int i;
        for (i = 1; i < LNumberPoints; i++)
        {
            double a  = (i * LAngleStepOuter + LStartAngle + LA2);
            double LCos = Math.cos( a );
            double LSin = Math.sin( a );
            float X = (float) (iX + (LPointX2*LCos - LPointY2*LSin));
            float Y = (float) (iY + (LPointX2*LSin + LPointY2*LCos));
            LPolygonBuilder.addVertex(new Point(X, Y));
        }

        LPolygonBuilder.addVertex(new Point(X3, Y3));
        LPolygonBuilder.addVertex(new Point(X4, Y4));

        /* Adding inner arc vertexes to Polygon */

        for (i = 1; i < LNumberPoints; i++)
        {
            // Inner points step back from corner 4 towards corner 1 with the same step as the
            // outer arc, so the outline runs forward along the outer edge and back along the inner
            // one.
            double a  = LEndAngle - i * LAngleStepOuter - LA1;
            double LCos = Math.cos( a );
            double LSin = Math.sin( a );
            float X = (float) (iX + (LPointX1*LCos - LPointY1*LSin));
            float Y = (float) (iY + (LPointX1*LSin + LPointY1*LCos));
            LPolygonBuilder.addVertex(new Point(X, Y));
        }

        Polygon LPolygon = LPolygonBuilder.build();
        if (LPolygon!=null)
        {
            float X;
            float Y;
            // The polygon centre sits at the angular middle of the segment, four sevenths of the
            // way out: radii 100 and 170 give 100 + 4/7 · 70 = 140.
            double LAngle = (LStartAngle + LEndAngle)/2.d;

            float LRadius = iMinRadius + 4f / 7f * (iMaxRadius - iMinRadius);
            X = (float) (iX + (LRadius*Math.cos(LAngle) - 0*Math.sin(LAngle)));
            Y = (float) (iY + (LRadius*Math.sin(LAngle) + 0*Math.cos(LAngle)));

            LPolygon.setCenter(X, Y);
        }

        return LPolygon;
    }


    // = Public static methods ================================================
    public static Path buildCenterShape(float iX, float iY, float iMinRadius, boolean isPolygon)
    {
        // Path counterpart of the centre area: a true circle, or with isPolygon the same 36-vertex
        // outline as buildCenterPolygon.
        float X;
        float Y;
        Path LShape = new Path();

        // The next five lines handle rotation, using a rotation matrix
        float LPointX = iMinRadius;
        float LPointY = 0;
        if (!isPolygon)
        {
            LShape.addCircle(iX, iY, iMinRadius, Path.Direction.CCW);
        }
        else
        {
            double LAngleStep = Math.toRadians(10d);

            final float LCos0 = (float) Math.cos(0.f);
            final float LSin0 = (float) Math.sin(0.f);

            X = (float) (iX + (LPointX*LCos0 - LPointY*LSin0));
            Y = (float) (iY + (LPointX*LSin0 + LPointY*LCos0));

            LShape.moveTo(X, Y);

            for (int i = 1; i < 36; i++)
            {
                double a = LAngleStep * i;
                double LCos = Math.cos( a );
                double LSin = Math.sin( a );

                X = (float) (iX + (LPointX*LCos - LPointY*LSin));
                Y = (float) (iY + (LPointX*LSin + LPointY*LCos));

                LShape.lineTo(X, Y);
            }
        }

        LShape.close();
        return LShape;
    }


    // = Public static methods ================================================
    public static Path buildSegmentShape(float iX, float iY, float iMinRadius, float iMaxRadius, float iStartAngle, float iSweepAngle, float iInterval, boolean isPolygon)
    {
        // Path counterpart of buildSegmentPolygon with the same insets and corners. In polygon
        // mode it follows that method's 12-vertex order; otherwise it uses real arcs instead of
        // point chains.
        Path LShape = new Path();

        double LInterval = Math.abs(iInterval);

        float LA1R = LInterval > 0.00001d ? (float) Math.asin(LInterval / iMinRadius) : 0;
        // Insets are kept in radians for the vertex math and in degrees for Path.arcTo, which
        // takes degrees.
        float LA1 = (float)Math.toDegrees(LA1R);
        float LA2R = LInterval > 0.00001d ? (float) Math.asin(LInterval / iMaxRadius) : 0;
        float LA2 = (float)Math.toDegrees(LA2R);

        double LStartAngle = Math.toRadians(iStartAngle - iSweepAngle);
        double LEndAngle = Math.toRadians(iStartAngle);

        RectF LOvalInner = new RectF(iX - iMinRadius, iY - iMinRadius, iX + iMinRadius, iY + iMinRadius);
        RectF LOvalOuter = new RectF(iX - iMaxRadius, iY - iMaxRadius, iX + iMaxRadius, iY + iMaxRadius);

        float X1;
        float Y1;
        float X2;
        float Y2;
        float X3;
        float Y3;
        float X4;
        float Y4;

        float LPointX1 = iMinRadius;
        float LPointY1 = 0;
        float LPointX2 = iMaxRadius;
        float LPointY2 = 0;

        // creating Shape
        X1 = (float) (iX + (LPointX1*Math.cos(LStartAngle + LA1R) - LPointY1*Math.sin(LStartAngle + LA1R)));
        Y1 = (float) (iY + (LPointX1*Math.sin(LStartAngle + LA1R) + LPointY1*Math.cos(LStartAngle + LA1R)));
        X2 = (float) (iX + (LPointX2*Math.cos(LStartAngle + LA2R) - LPointY2*Math.sin(LStartAngle + LA2R)));
        Y2 = (float) (iY + (LPointX2*Math.sin(LStartAngle + LA2R) + LPointY2*Math.cos(LStartAngle + LA2R)));

        X3 = (float) (iX + (LPointX2*Math.cos(LEndAngle - LA2R) - LPointY2*Math.sin(LEndAngle - LA2R)));
        Y3 = (float) (iY + (LPointX2*Math.sin(LEndAngle - LA2R) + LPointY2*Math.cos(LEndAngle - LA2R)));
        X4 = (float) (iX + (LPointX1*Math.cos(LEndAngle - LA1R) - LPointY1*Math.sin(LEndAngle - LA1R)));
        Y4 = (float) (iY + (LPointX1*Math.sin(LEndAngle - LA1R) + LPointY1*Math.cos(LEndAngle - LA1R)));

        LShape.moveTo(X1, Y1);
        LShape.lineTo(X2, Y2);

        if (isPolygon)
        {
            /* Adding external arc vertexes to Shape */
            double LCheckAngle = Math.toDegrees(2*LA2R);
            double LNumberPoints = 5d;
            double LAngleStepOuter = Math.toRadians((iSweepAngle - LCheckAngle)/LNumberPoints);
            int i;
            for (i = 1; i < LNumberPoints; i++)
            {
                double a  = (i * LAngleStepOuter + LStartAngle + LA2R);
                double LCos = Math.cos( a );
                double LSin = Math.sin( a );
                float X = (float) (iX + (LPointX2*LCos - LPointY2*LSin));
                float Y = (float) (iY + (LPointX2*LSin + LPointY2*LCos));
                LShape.lineTo(X, Y);
            }

            LShape.lineTo(X3, Y3);
            LShape.lineTo(X4, Y4);

            /* Adding inner arc vertexes to Shape */
            for (i = 1; i < LNumberPoints; i++)
            {
                double a  = LEndAngle - i * LAngleStepOuter - LA1R;
                double LCos = Math.cos( a );
                double LSin = Math.sin( a );
                float X = (float) (iX + (LPointX1*LCos - LPointY1*LSin));
                float Y = (float) (iY + (LPointX1*LSin + LPointY1*LCos));
                LShape.lineTo(X, Y);
            }
        }
        else
        {
            // The outer arc starts at corner 2's angle and sweeps the sweep minus both outer
            // insets, ending on corner 3; forceMoveTo false keeps one contour. The inner arc runs
            // from corner 4 by the negative amount back to corner 1's angle.
            LShape.arcTo(LOvalOuter, iStartAngle - iSweepAngle + LA2, iSweepAngle - 2*LA2, false);
            LShape.lineTo(X4, Y4);
            LShape.arcTo(LOvalInner, iStartAngle - LA1, -(iSweepAngle - 2*LA1), false);
        }

        LShape.close();

        return LShape;
    }


    // = Public static methods ================================================
    public static void buildShapesAndPolygons( Context iContext
                                             , List<Path> iShapes
                                             , List<Polygon> iPolygons
                                             , int iX
                                             , int iY
                                             , float iMinRadius
                                             , float iMaxRadius
                                             , float iInterval
                                             , int iViewsCount
                                             , boolean isCenterButton
                                             , boolean isPolygon)
    {
        // Invalid input returns before the lists are touched, so they keep their previous
        // contents.
        if (   iContext == null
            || iShapes == null
            || iPolygons == null
            || iViewsCount <= 0)
        {
            return;
        }

        // Both lists are refilled in step: entry i of iShapes and of iPolygons describe the same
        // item, with the centre at index 0 when isCenterButton is set.
        iShapes.clear();
        iPolygons.clear();

        // Only non-centre views become segments and share 360 degrees evenly: five views with a
        // centre give four 90-degree segments. One view with a centre gives LCount 0 and an
        // infinite sweep, but the loop then runs no iterations.
        int LCount = iViewsCount - (isCenterButton ? 1 : 0);
        float LSweepAngle = 360.f - 0.f * LCount;
        LSweepAngle = LSweepAngle / LCount;


        if (isCenterButton)
        {
            // The centre uses iMinRadius minus the value Helpers.convertDpToPixels returns for
            // 4.2, so it stays inside the segments' inner edge.
            Path LCenterShape = buildCenterShape( iX
                                                , iY
                                                , iMinRadius - Helpers.convertDpToPixels(4.2f, iContext)
                                                , isPolygon);
            iShapes.add(LCenterShape);

            Polygon LCenterPolygon = buildCenterPolygon( iX
                                                       , iY
                                                       , iMinRadius - Helpers.convertDpToPixels(4.2f, iContext));
            iPolygons.add(LCenterPolygon);

        }
        for (int i = (isCenterButton ? 1 : 0); i < iViewsCount; ++i)
        {
            // Segment k, counted from 0 after any centre, starts at k·sweep - 90 and getAngles
            // centres it there, so the first sits straight up and the rest follow clockwise; with
            // four segments, k = 1 spans -45 to 45.
            float LStartAngle = (LSweepAngle + 0.f) * (i - (isCenterButton ? 1 : 0)) - 90.f;
            PointF LAngles = getAngles(LStartAngle, LSweepAngle);
            Path LSegmentShape = buildSegmentShape(iX
                                                  , iY
                                                  , iMinRadius
                                                  , iMaxRadius
                                                  , LAngles.x
                                                  , LAngles.y
                                                  , iInterval
                                                  , isPolygon);
            iShapes.add(LSegmentShape);

            // The polygon always uses the vertex form, whatever isPolygon is, with the same angles
            // and interval as the path.
            Polygon LSegmentPolygon = buildSegmentPolygon(iX, iY, iMinRadius, iMaxRadius, LAngles.x, LAngles.y, iInterval);
            iPolygons.add(LSegmentPolygon);
        }
    }


    // = Public static methods ================================================
    public static void drawSegments( Canvas iCanvas
                                   , List<Path> iShapes
                                   , int iX
                                   , int iY
                                   , int iRadius
                                   , int iWidth
                                   , int iBorderColor
                                   , int iBkgColor)
    {
        // Fills and outlines each path with radial-gradient paints around (iX, iY); a colour equal
        // to Color.TRANSPARENT skips that paint, so with both transparent nothing is drawn.
        Paint LPaintFill = null;
        Paint LPaintBorder = null;
        if (iCanvas == null || Helpers.isEmpty(iShapes))
        {
            return;
        }

        if (iBkgColor != Color.TRANSPARENT)
        {
            LPaintFill = new Paint();
            if (LPaintFill != null)
            {
                LPaintFill.setStrokeWidth(1);
                LPaintFill.setPathEffect(null);
                LPaintFill.setColor(iBkgColor);
                LPaintFill.setStyle(Paint.Style.FILL_AND_STROKE);
                LPaintFill.setAntiAlias(true);
                // The gradient runs from the full colour at the centre to Helpers.alphaColor's
                // value for 40% of the alpha at iRadius, mirrored beyond; alpha 255 becomes 102.
                // The shader supplies the colours and the paint's alpha scales them.
                int alpha = (int) (Color.alpha(iBkgColor) * 0.4f);
                LPaintFill.setShader(new RadialGradient( iX
                                                       , iY
                                                       , iRadius
                                                       , iBkgColor
                                                       , Helpers.alphaColor(alpha, iBkgColor)
                                                       , Shader.TileMode.MIRROR));

            }
        }

        if (iBorderColor != Color.TRANSPARENT)
        {
            LPaintBorder = new Paint();
            if (LPaintBorder != null)
            {
                LPaintBorder.setStrokeWidth(2);
                LPaintBorder.setPathEffect(null);
                LPaintBorder.setColor(iBorderColor);
                LPaintBorder.setStyle(Paint.Style.STROKE);
                LPaintBorder.setAntiAlias(true);
                int alpha = (int) (Color.alpha(iBorderColor) * 0.4f);
                LPaintBorder.setShader(new RadialGradient(iX
                                                         , iY
                                                         , iRadius
                                                         , iBorderColor
                                                         , Helpers.alphaColor(alpha, iBorderColor)
                                                         , Shader.TileMode.MIRROR));
            }
        }

        // Each shape is filled first and stroked second so the border stays on top; null entries
        // are skipped.
        for (int i = 0; i < iShapes.size(); i++)
        {
            Path LShape = iShapes.get(i);
            if (LShape != null)
            {
                if (LPaintFill != null)
                {
                    iCanvas.drawPath(LShape, LPaintFill);
                }
                if (LPaintBorder != null)
                {
                    iCanvas.drawPath(LShape, LPaintBorder);
                }
            }
        }
    }
}
