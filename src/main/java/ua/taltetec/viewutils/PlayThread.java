/*
 * Executor step for playback: if the view is valid and no refresh is pending, it plays one frame,
 * then returns whether the view is still playing.
 */
package ua.taltetec.viewutils;

public class PlayThread extends BasicViewExecutor {
    public PlayThread(BasicOutputView view){
        super(view);
    }

    @Override
    protected boolean execute() {
        boolean Result = false;

        if(isValid(true)) {
            if(!getView().isNeedToRefresh()){
                getView().playFrame(false);
            }

            Result = getView().isPlaying();
        }

        return Result;
    }
}
