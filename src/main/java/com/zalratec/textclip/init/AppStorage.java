/*
 * Lazily created singleton that prepares the app folders and removes obsolete settings on first
 * use. After that it holds shared in-memory state: a current file path, a watched path with its
 * file observer, and a string map and a string set. The constructor reads AppContext, so
 * AppContext.initContext must have run before getInstance is first called. startObserver and
 * stopObserver keep at most one FileChangeObserver alive at a time.
 */
package com.zalratec.textclip.init;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import app.files.FileChangeObserver;
import app.imaging.ImageLoaderConfig;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 앱 전역 상태를 보관하고 앱 디렉토리를 준비하는 싱글턴입니다
 *
 */
public class AppStorage {

	private long lastTouch = 0L;
	private static AppStorage instance;
	private static Context context;
	public FileChangeObserver observer;
	public String watchPath;
	public String currentFile;
	private HashMap<String, String> entries = new HashMap<String, String>();
	private HashSet<String> names = new HashSet<String>();

	private AppStorage() {
		context = AppContext.getContext();
		initialize();
	}

	public static AppStorage getInstance() {
		if (instance == null) {
			instance = new AppStorage();
		}
		return instance;
	}

	/**
	 * Removes the obsolete key from the "system" preferences; commit writes synchronously, and
	 * nothing happens when the key is absent.
	 */
	private void removeLegacyLineSpacing() {
		SharedPreferences prefs = context.getSharedPreferences("system", 0);
		if (prefs.contains("set_text_line_spacing")) {
			SharedPreferences.Editor editor = prefs .edit();
			editor.remove("set_text_line_spacing");
			editor.commit();
		}
	}

	private void removeLegacyNightSettings() {
		// The night keys are removed only below API 20; on newer versions they stay in place.
		if (Build.VERSION.SDK_INT < 20) {
			SharedPreferences prefs = context.getSharedPreferences("system", 0);
			if (prefs.contains("set_system_night_dim")) {
				SharedPreferences.Editor editor = prefs .edit();
				editor.remove("set_system_night_dim");
				editor.commit();
			}			
			if (prefs.contains("set_system_night_bluelight")) {
				SharedPreferences.Editor editor = prefs .edit();
				editor.remove("set_system_night_bluelight");
				editor.commit();
			}
		}
	}
	
	/**
	 * Called once per instance from the singleton constructor: image loader setup first, then
	 * folder creation, then removal of obsolete preferences.
	 */
	private void initialize() {
		ImageLoaderConfig.initImageLoader(context);
		createDirectories();
		removeLegacyNightSettings();
		removeLegacyLineSpacing();
	}

	private void createDirectories() {
		// Each folder is created only if it is absent; mkdirs also creates any missing parents,
		// and its result is not checked.
		Context context = this.context.getApplicationContext();
		File prevmarkDir = new File(AppPaths.getPrevmarkDir(context));
		if (!prevmarkDir.exists()) {
			prevmarkDir.mkdirs();
		}
		File thumbDir = new File(AppPaths.getThumbDir(context));
		if (!thumbDir.exists()) {
			thumbDir.mkdirs();
		}
		File imageDir = new File(AppPaths.getImageDir(context));
		if (!imageDir.exists()) {
			imageDir.mkdirs();
		}
		File fontDir = new File(AppPaths.getFontDir(context));
		if (!fontDir.exists()) {
			fontDir.mkdirs();
		}
		File extractDir = new File(AppPaths.getExtractDir(context));
		if (!extractDir.exists()) {
			extractDir.mkdirs();
		}
	}

	/**
	 * Does nothing when watchPath is unset or missing on disk. Otherwise it stops any running
	 * observer first, so repeated calls replace the observer instead of stacking new ones.
	 */
	public void startObserver() {
		if (this.watchPath == null) {
			return;
		}
		if (!(new File(this.watchPath)).exists()) {
			return;
		}
		stopObserver();
		observer = new FileChangeObserver(this.watchPath);
		observer.startWatching();
	}

	public void stopObserver() {
		if (observer != null) {
			observer.stopWatching();
			observer = null;
		}
	}

	public String getCurrentFile() {
		return this.currentFile;
	}
	
	/**
	 * Returns the live map, not a copy, so changes a caller makes are visible to every user of the
	 * singleton; getNames does the same with the set.
	 */
	public HashMap<String, String> getEntries() {
		return this.entries;
	}
	
	public HashSet<String> getNames() {
		return this.names;
	}

	public void setCurrentFile(String currentFile) {
		this.currentFile = currentFile;
	}
	
	public void putEntry(String item1, String item2) {
		this.entries.put(item1, item2);
	}
	
	public void addName(String name) {
		this.names.add(name);
	}
	
	/**
	 * Refreshes the modification time of the cached image named by imageId, if it exists; errors
	 * are printed and ignored.
	 */
	public void touchImageFile(Context context, long imageId) {
		try {
			File imgFile =  new File(AppPaths.getImageDir(context) + "/" + imageId);
			if (imgFile.exists()) {
				imgFile.setLastModified(System.currentTimeMillis());
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
