/*
 * Default EventsListener whose progress, zoom, playback and frame-load callbacks do nothing, so a
 * subclass overrides only the events it needs. Decode and play exceptions go to ExHelper, and play
 * exceptions and decode errors also write their message to the log.
 */
package ua.taltetec.viewutils;

import android.graphics.RectF;

import ua.taltetec.common.ExHelper;

public class SimpleEventsListener implements BasicFramesView.EventsListener {
    @Override
    public void onDecoded(int iFrameIndex, int iFramesAmount, long iTime) {

    }

    @Override
    public void onDecodeFinished(int framesAmount, int iNearIndex, int iCurrentIndex, int iToIndex){
    }

    @Override
    public void onDecodeException(Throwable e, String iMessage) {
        // Only the exception is reported here; the message is dropped.
        ExHelper.processException(e);
    }

    @Override
    public void onPlayException(Throwable e, String iMessage) {
        ExHelper.processException(e);
        Log.e(iMessage);
    }

    @Override
    public void onDecodeError(Throwable e, String iMessage) {
        // Only the message is logged; the Throwable is not passed to ExHelper, unlike the two
        // exception callbacks.
        Log.e(iMessage);
    }

    @Override
    public void onFrameIndexChanged(int iFrameIndex) {

    }

    @Override
    public void onFrameIndexReset(int iOldFrameIndex, int iNewFrameIndex) {

    }

    @Override
    public void onZoomChange(BasicFramesView iControl) {

    }

    @Override
    public void onViewRectChange(BasicFramesView iControl, RectF iViewRect) {

    }

    @Override
    public void onPlay(BasicFramesView iControl, BasicOutputView.EThreadMode threadMode) {

    }

    @Override
    public void onPause(BasicFramesView iControl){

    }

    @Override
    public void onBeforeFrameLoad(BasicFramesView v, int frameIndex) {

    }

    @Override
    public void onAfterFrameLoad(BasicFramesView v, int frameIndex, Frame frame) {

    }

    @Override
    public void onPlayModeChange(BasicFramesView bfv, boolean old_state, boolean new_state) {

    }
}
