/*
 * Android service base that logs each lifecycle callback under the runtime class name, so
 * subclasses log under their own name. Each start request runs the start hook and then the
 * framework's default start handling; onBind returns null, so clients cannot bind to it.
 */
package ua.taltetec.movesexplorer.misc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class BaseService extends Service {       
    @Override
	public void onCreate() {
        super.onCreate();
        Log.d(getLogTag(), "onCreate");        
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(getLogTag(), "onStartCommand");        
        start();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(getLogTag(), "onDestroy");        
    }
    
    @Override
	public IBinder onBind (Intent intent) {
    	Log.d(getLogTag(), "onBind");        
        return null;
	}
    
    /**
     * Empty hook that runs on every start request; subclasses put their start-up work here.
     */
    protected void start() {
    }
    
    protected String getLogTag() {
    	return getClass().getName();
    }
}
