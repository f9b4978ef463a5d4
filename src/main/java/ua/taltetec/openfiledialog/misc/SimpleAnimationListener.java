package ua.taltetec.openfiledialog.misc;

import android.view.animation.Animation;

/**
 * Every callback is a no-op, so subclasses override only the ones they need.
 */
public class SimpleAnimationListener implements Animation.AnimationListener {
	public void onAnimationStart(Animation animation) {}
	public void onAnimationEnd(Animation animation) {}
	public void onAnimationRepeat(Animation animation) {}
}
