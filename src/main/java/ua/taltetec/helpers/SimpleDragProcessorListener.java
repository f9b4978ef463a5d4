/*
 * No-op implementation of DragProcessor.DragProcessorListener: every callback is empty and the two
 * boolean ones, onDown and onDrag, return false, so a subclass overrides only the events it needs.
 */
package ua.taltetec.helpers;

import android.view.MotionEvent;

public class SimpleDragProcessorListener implements DragProcessor.DragProcessorListener
{
        @Override
        public boolean onDown(DragProcessor iInstance, MotionEvent iEvent)
        {
                // DragProcessor receives false here from any subclass that does not override
                // onDown.
                return false;
        }


        @Override
        public void onUp(DragProcessor iInstance, MotionEvent iEvent)
        {

        }


        @Override
        public void onStartDrag(DragProcessor iInstance, MotionEvent iEvent)
        {

        }


        @Override
        public boolean onDrag(DragProcessor iInstance, MotionEvent iEvent1, MotionEvent iEvent2)
        {
                return false;
        }


        @Override
        public void onEndDrag(DragProcessor iInstance, MotionEvent iEvent)
        {

        }


        @Override
        public void onCancel(DragProcessor iInstance, MotionEvent iEvent)
        {

        }


        @Override
        public void onReset(DragProcessor iInstance)
        {

        }


        @Override
        public void onTouchModeChange(DragProcessor iInstance, DragProcessor.TouchMode iOldTouchMode, DragProcessor.TouchMode iNewTouchMode)
        {

        }
}
