/*
 * Counts activity lifecycle events and runs a cleanup pass when every started activity has also
 * stopped. The pass restarts AppStorage's file observer and prunes the thumb, image, prevmark and
 * extract folders from AppPaths. It also trims history and orphan file records in the database and
 * deletes the shared preference files that ChapterAgeFilter(90) selects.
 */
package com.zalratec.textclip.init;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import app.database.DbConnection;
import app.database.FileDao;
import app.database.FileUtils;
import app.database.HistoryDao;
import app.files.ChapterAgeFilter;
import com.zalratec.textclip.component.SettingsStore;

import java.io.File;

public class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private int resumedCount;
    private int pausedCount;

	private int startedCount;
	private int stoppedCount;
	
	public LifecycleTracker() {
	}

	private void cleanupCaches() {
		Context context = AppContext.getContext();
		SettingsStore store = new SettingsStore(context);
		AppStorage instance = AppStorage.getInstance();
		instance.startObserver();
		String curFile = instance.getCurrentFile();
		Log.d("debug AppLifecycle", "app_cur_file:"+ curFile);
		// files/thumb
		File thumb = new File(AppPaths.getThumbDir(context));
		if (Build.VERSION.SDK_INT >= 26) {
			// The thumb limit is the thumb-size setting times 100 MB, counted as 1,000,000 bytes
			// per MB from API 26 and 1,048,576 before. For example, a setting of 2 allows
			// 200,000,000 bytes on API 26 and 209,715,200 bytes on API 25.
			FileUtils.trimCacheToSize(context, thumb, store.getMenuCacheThumbSize() * 100L * 1000L * 1000L); // MB 단위
		} else {
			FileUtils.trimCacheToSize(context, thumb, store.getMenuCacheThumbSize() * 100L * 1024L * 1024L); // MB 단위
		}
		// cache/image
		FileUtils.deleteFilesExcept(AppPaths.getImageDir(context), store.getMenuCacheImagePeriod(), curFile);
		// files/prevmark
		FileUtils.deleteMatchingFiles(AppPaths.getPrevmarkDir(context), 90);
		// cache/extract
		FileUtils.deleteFilesExcept(AppPaths.getExtractDir(context), 5, curFile);
		// db/history
		try {
			DbConnection dbConn = new DbConnection(context, true);
			HistoryDao histDao = new HistoryDao(dbConn.getDb());
			histDao.trimOldest();
			FileDao fileDao = new FileDao(dbConn.getDb());
			int count = fileDao.deleteOrphans();
			Log.d("debug DBHandlerFile", "deleteDisUse:"+count);
			dbConn.close();
		} catch (Exception ex) {
            ex.printStackTrace();
        }
		// shared_prefs
		
		File dir = new File(context.getFilesDir(), "../shared_prefs");
		File[] list = dir.listFiles(new ChapterAgeFilter(90));
		if (list != null) {
			for (int i = 0; i < list.length; i++ ) {
				list[i].delete();
			}
		}
	}
	
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {    	
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    	resumedCount++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    	startedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    	stoppedCount++;
    	// Cleanup runs when stops catch up with starts. Example: A starts (1), B starts (2), A
    	// stops (1 of 2, nothing happens), B stops (2 of 2, cleanup runs). The pass runs on the
    	// main thread inside this callback.
    	if (startedCount == stoppedCount) {
    		this.cleanupCaches();
    	}  	
    }

    @Override
    public void onActivityPaused(Activity activity) {
    	pausedCount++;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle savedInstanceState) {
    }
	
}
