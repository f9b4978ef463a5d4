/*
 * Adapter for TimerImageButton.ITicksEventListener that leaves onStart, onStop and onScroll empty,
 * so a subclass has only onTick to implement.
 */
package ua.taltetec.helpers;

import android.view.MotionEvent;

public abstract class SimpleTimerEventListener implements TimerImageButton.ITicksEventListener
{
        @Override
        public void onStart(TimerImageButton iButton)
        {

        }


        @Override
        public abstract void onTick(TimerImageButton iButton);


        @Override
        public void onStop(TimerImageButton iButton)
        {

        }


        @Override
        public void onScroll(MotionEvent iEvent1, MotionEvent iEvent2, float iDistanceX, float iDistanceY)
        {

        }
}
