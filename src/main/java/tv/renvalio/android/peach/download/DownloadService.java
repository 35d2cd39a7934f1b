/*
 * Android service that turns start commands into DownloadManager calls. Each command's action
 * string must match, and its int "type" extra picks sync, add, close, pause, continue or delete.
 * Most commands carry a VideoDownloadInfo extra. The manager is created once per service instance
 * in onCreate.
 */
package tv.renvalio.android.peach.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import tv.renvalio.android.data.VideoDownloadInfo;

public class DownloadService extends Service {

	private final String TAG = "DownloadService";

	private DownloadManager mDownloadManager;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Commands arrive only through start intents; binding is not supported.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mDownloadManager = new DownloadManager(this);
		
		Log.i(TAG, "--onCreate()--");
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// A restarted service can receive a null intent; it and intents without an action are
		// ignored.
		if(intent==null || intent.getAction()==null) 
			return;
		
		Log.i(TAG, "--onStart()--");
		
		String action = intent.getAction();
		if("tv.renvalio.android.peach.korean.download.service".equals(action)){
			VideoDownloadInfo info;
			
			// A missing type gives -1, which falls through to default and does nothing.
			int type = intent.getIntExtra("type", -1);
			switch (type) {
			// Starts the manager the first time; later syncs only re-announce the current tasks to
			// the screen.
			case 1: // sync
				if(!mDownloadManager.isRunning())
					mDownloadManager.startManage();			
				else
					mDownloadManager.reBroadcastAddAllTask();
				break;
			case 2: // add task
				info = (VideoDownloadInfo) intent.getSerializableExtra("videoDownloadInfo");
				if(info != null){
					// The hasTask check drops duplicates, including videos that are already
					// finished.
					if(!mDownloadManager.hasTask(info))
						mDownloadManager.addTask(info);
				}
				break;
			case 3: // close service
				// The manager's thread can't start again, so the next command gets a new service.
				mDownloadManager.close();
				stopSelf();
				break;
			case 4: // pause
				info = (VideoDownloadInfo) intent.getSerializableExtra("videoDownloadInfo");
				if(info != null)
					mDownloadManager.pauseTask(info);
				break;
			case 5: // continue
				info = (VideoDownloadInfo) intent.getSerializableExtra("videoDownloadInfo");
				if(info != null)
					mDownloadManager.continueTask(info);
				break;
			case 6: // delete
				info = (VideoDownloadInfo) intent.getSerializableExtra("videoDownloadInfo");
				if(info != null)
					mDownloadManager.deleteTask(info);
				break;
			default:
				break;
			}

		}
		
	}
	
}
