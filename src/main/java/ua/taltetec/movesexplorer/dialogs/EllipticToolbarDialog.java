/*
 * Shows the toolbar dialog with its top-left corner at an anchor view's screen position and
 * spreads the buttons along a quarter of an ellipse. The constructor passes false for immediate
 * display and calls show only after storing the anchor, because show reads it to place the window.
 * show then runs checkSize through the base class to lay out the buttons.
 */
package ua.taltetec.movesexplorer.dialogs;

import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.List;

import ua.taltetec.movesexplorer.R;

public class EllipticToolbarDialog extends BaseToolbarDialog {
    private View mAnchor = null;

    public EllipticToolbarDialog(
            View anchor,
            List<OnInitializeButtonListener> listeners,
            boolean isCanceledOnTouchOutside) {
        // A null anchor gives the base dialog a null context.
        super(anchor != null ? anchor.getContext() : null, R.layout.simple_toolbar_layout, listeners, isCanceledOnTouchOutside, false);
        mAnchor = anchor;
        show();
    }

    @Override
    public void checkSize() {
        ViewGroup toolbar_layout = (ViewGroup) findViewById(R.id.toolbar_layout);
        if (toolbar_layout != null) {
            int offsetX = convertDpToPixels(24.5f);
            int offsetY = convertDpToPixels(24.5f);

            int x = offsetX;
            int y = offsetY;

            // The toolbar gets a fixed 280 by 140dp size, and the ellipse semi-axes are that size
            // minus 49dp.
            toolbar_layout.getLayoutParams().width = getToolbarWidth();
            toolbar_layout.getLayoutParams().height = getToolbarHeight();

            int w = toolbar_layout.getLayoutParams().width - convertDpToPixels(49.0f);
            int h = toolbar_layout.getLayoutParams().height - convertDpToPixels(49.0f);

            if (getButtons().size() > 0) {
                // Buttons are spread over 90 degrees starting at 270, so the last one sits one
                // step short of 360. With 3 buttons at density 1 the angles are 270, 300 and 330.
                // At 300, with w = 231 and h = 91, x1 = 231 × 0.5 = 115.5 and y1 = -(91 × -0.866)
                // ≈ 78.8, so the button centre lies right of and below the 24.5dp offset.
                double angleStep = 90.0f / getButtons().size();
                for (int i = 0; i < getButtons().size(); i++) {
                    View v = getButtons().get(i);
                    if (v != null) {
                        ViewGroup.LayoutParams lp = v.getLayoutParams();

                        Point sz = measureView(v);
                        sz.x += v.getPaddingLeft() + v.getPaddingRight();
                        sz.y += v.getPaddingTop() + v.getPaddingBottom();

                        double angle = 270.0 + (double) i * angleStep;

                        double x1 = w * Math.cos(Math.toRadians(angle));
                        double y1 = -(h * Math.sin(Math.toRadians(angle)));

                        int l = (int) (x + (x1 - sz.x / 2));
                        int t = (int) (y + (y1 - sz.y / 2));

                        // Margins are set when the layout params support them; otherwise the view
                        // is placed directly with layout.
                        if (lp != null && lp instanceof ViewGroup.MarginLayoutParams) {
                            ((ViewGroup.MarginLayoutParams) lp).leftMargin = l;
                            ((ViewGroup.MarginLayoutParams) lp).topMargin = t;
                        } else {
                            int r = l + sz.x;
                            int b = t + sz.y;
                            v.layout(l, t, r, b);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void show() {
        if (getAnchor() != null) {
            // The anchor's on-screen left and top are used as window coordinates with TOP|LEFT
            // gravity.
            int[] location = new int[2];
            getAnchor().getLocationOnScreen(location);
            int x = location[0];
            int y = location[1];

            WindowManager.LayoutParams wmlp = getWindow().getAttributes();

            if (wmlp != null) {
                wmlp.gravity = Gravity.TOP | Gravity.LEFT;
                wmlp.x = x;
                wmlp.y = y;
            }
        }

        super.show();
    }

    public View getAnchor() {
        return mAnchor;
    }

    /**
     * Returns 280dp wide and, in getToolbarHeight, 140dp high, each capped by the screen size,
     * which gives the wide, flat quarter-ellipse toolbar.
     */
    @Override
    public int getToolbarWidth() {
        return Math.min(convertDpToPixels(280.0f), getScreenWidth());
    }

    @Override
    public int getToolbarHeight() {
        return Math.min(convertDpToPixels(140.0f), getScreenHeight());
    }
}
