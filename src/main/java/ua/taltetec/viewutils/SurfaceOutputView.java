/*
 * SurfaceView that hands drawing, layout, measuring and detach events to an attached
 * BasicOutputView, which setDrawView also registers as the surface holder callback. Until a draw
 * view is set, layout, measure and detach keep only the base behavior and draw paints nothing.
 */
package ua.taltetec.viewutils;

import android.content.Context;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SurfaceOutputView extends SurfaceView {
    private BasicOutputView mDrawView = null;

    public SurfaceOutputView(Context context) {
        super(context);

        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw is never called, so everything on the canvas comes from the draw view.
        if(getDrawView() != null){
            getDrawView().draw(canvas);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if(getDrawView() != null){
            getDrawView().detachedFromWindow();
        }
    }

    @Override
    protected void onLayout(boolean changed,
                            int l,
                            int t,
                            int r,
                            int b) {
        // The base layout runs first, and only then are the same bounds passed to the draw view;
        // onMeasure follows the same order.
        super.onLayout(changed, l, t, r, b);

        if(getDrawView() != null){
            getDrawView().layout(changed, l, t, r, b);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec,
                          int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if(getDrawView() != null){
            getDrawView().measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public BasicOutputView getDrawView() {
        return mDrawView;
    }

    public void setDrawView(BasicOutputView value) {
        mDrawView = value;
        // A null value is stored but registers no callback.
        if(mDrawView != null){
            getHolder().addCallback(mDrawView);
        }
    }
}
