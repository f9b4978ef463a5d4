package ua.taltetec.viewutils;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Plain View that forwards drawing, layout, measuring and detach to its BasicOutputView, if one
 * is set.
 */
public class CanvasOutputView extends View {
    private BasicOutputView mDrawView = null;

    public CanvasOutputView(Context context) {
        super(context);
    }

    @Override
    public void draw(Canvas canvas) {
        if(getDrawView() != null){
            getDrawView().draw(canvas);
        }
    }

    /**
     * BasicOutputView.init sets setWillNotDraw(true) on this view, and then the parent calls
     * dispatchDraw instead of draw, so the frame is drawn from here as well.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        draw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The base class detaches first, then the draw view is told.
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
    }
}
