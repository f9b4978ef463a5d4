/*
 * Executor step for seeking: a valid view with no pending refresh seeks one frame, and any valid
 * view returns true even when the seek is skipped.
 */
package ua.taltetec.viewutils;

public class SeekThread extends BasicViewExecutor {
    public SeekThread(BasicOutputView view){
        super(view);
    }

    @Override
    protected boolean execute() {
        boolean Result = false;

        if(isValid(true)){
            if(!getView().isNeedToRefresh()){
                getView().seekFrame(false);
            }
            Result = true;
        }

        return Result;
    }
}
