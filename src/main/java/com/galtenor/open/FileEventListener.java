/*
 * Watches a directory for deletions only. When the deleted name equals targetFile, it acts on
 * eventType: 2 calls killAllProcesses, and 1 calls killThirdProcesses only when VersionManager
 * reports the package is not running.
 */
package com.galtenor.open;

import android.os.FileObserver;
import android.util.Log;

public final class FileEventListener extends FileObserver {
	private String targetFile = null;
	private int eventType = 0;

	private String mPackageName = null;

	public FileEventListener(String path, String targetFile, int eventType, String packageName) {
		super(path, FileObserver.DELETE);
		this.targetFile = targetFile;
		this.eventType = eventType;
		this.mPackageName = packageName;
		Log.d("FileListener", "path=" + path + " file:" + targetFile + " type:" + eventType);
	}

	public final void onEvent(int event, String path) {
		// Masking with ALL_EVENTS strips flag bits such as the directory flag, so the DELETE case
		// still matches; eventType values other than 1 and 2 do nothing.
		event &= FileObserver.ALL_EVENTS;
		Log.d("FileListener", "onEvent event:" + event + " path:" + path);
		switch (event) {
		case FileObserver.DELETE:
			Log.d("FileListener", "FileObserver.DELETE path=" + path);
			if (path.equals(this.targetFile)) {
				Log.d("FileListener", "FileObserver.DELETE targetFile deleted");

				switch (eventType) {
				case 2:
					GameUtil.getIntance().killAllProcesses();
					break;
				case 1:
					if (!VersionManager.getInstance().isRunning(mPackageName)){
						GameUtil.getIntance().killThirdProcesses();
					}
					break;
				}
				return;
			}
			break;
		}
	}
}
