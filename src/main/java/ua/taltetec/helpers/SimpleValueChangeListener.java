/*
 * Empty implementation of every RangeScrollBar.ValueChangeListener callback, from onDown through
 * onReset, so a subclass overrides just the value events it needs; no method returns a result or
 * keeps state.
 */
package ua.taltetec.helpers;

public class SimpleValueChangeListener implements RangeScrollBar.ValueChangeListener
{
        @Override
        public void onDown(RangeScrollBar iControl, float iValue)
        {

        }


        @Override
        public void onUp(RangeScrollBar iControl, float iValue)
        {

        }


        @Override
        public void onStart(RangeScrollBar iControl, float iValue)
        {

        }


        @Override
        public void onChange(RangeScrollBar iControl, float iValue)
        {

        }


        @Override
        public void onEnd(RangeScrollBar iControl, float iValue)
        {

        }


        @Override
        public void onCancel(RangeScrollBar iControl, float iValue)
        {

        }


        @Override
        public void onReset(RangeScrollBar iControl)
        {

        }
}
