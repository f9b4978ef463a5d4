/*
 * Animation listener base that leaves start and repeat as no-ops and requires subclasses to
 * implement onAnimationEnd. It carries a boolean result that callers set and read, false until
 * set.
 */
package ua.taltetec.helpers;

import android.view.animation.Animation;

/**
 * Обертка, обеспечивающая обработку окончания анимации
 */
public abstract class EndAnimationListener implements Animation.AnimationListener{
	
	private boolean	mResult = false;			//переданный результат в onEnd
	
	public EndAnimationListener() {
		mResult = false;
	}
	
	@Override
	public void onAnimationStart(Animation animation) { }

	@Override
	public void onAnimationRepeat(Animation animation) { }

	@Override
	public abstract void onAnimationEnd(Animation animation);
	
	public boolean getResult() { return(mResult); }
	public void setResult(boolean iValue) { mResult = iValue; }
	
}
