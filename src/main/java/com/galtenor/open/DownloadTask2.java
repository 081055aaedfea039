/*
 * Downloads one file over HTTP into targetDir, resuming a partial file when the server answers a
 * Range request with 206, and for the "shell" type unpacks the archive into the package's
 * .platformcache directory. The task registers with the owner's taskMonitor on entry. Its finally
 * block always removes taskKey from DownloadManager.runningTasks under that map's lock and leaves
 * taskMonitor. Progress and errors reach the owner only when type is null or "apk".
 */
package com.galtenor.open;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

final class DownloadTask2 implements Runnable {
	final DownloadManager owner;
	final String type;
	final String targetDir;
	final String filePath;
	final String url;
	final String taskKey;
	final String extra;
	final String version;

	DownloadTask2(DownloadManager owner, String type, String targetDir,
			String filePath, String url, String taskKey, String extra,
			String version) {
		this.owner = owner;
		this.type = type;
		this.targetDir = targetDir;
		this.filePath = filePath;
		this.url = url;
		this.taskKey = taskKey;
		this.extra = extra;
		this.version = version;
	}

	public final void run() {
		this.owner.taskMonitor.addBusy(this);
		if (( this.type == null) || (this.type.equals("apk"))){
			 owner.getPrefs("excl_lb_kxqp", Context.MODE_PRIVATE).edit().putString("apkDownloadStatusOpen", "downloading").commit();
		}

		byte[] buffer = new byte[1024];

		String packageName = this.owner.context.getPackageName();
		try{
				File dir = new File(this.targetDir);
				dir.mkdirs();
				// The result of mkdirs is ignored. If no directory exists afterwards, the task
				// skips the download and only runs the finally block.
				if (!dir.isDirectory()) {
					if ((this.type == null) || (this.type.equals("apk"))) {
						int errId = this.owner.context.getResources().getIdentifier("lebian_ds_error_create_dir_failed", "string", packageName);
						this.owner.showError(this.owner.context.getResources().getString(errId));
					}
				} else {
					try {
						Runtime.getRuntime().exec("chmod 755 " + this.targetDir);
					} catch (IOException e) {
						e.printStackTrace();
						if ((this.type == null) || (this.type.equals("apk"))) {
							int errId = this.owner.context.getResources().getIdentifier("lebian_ds_error_create_dir_failed", "string", packageName);
							this.owner.showError(this.owner.context.getResources().getString(errId));
						}
						return;
					}
					String downloadPath;
					// Shell archives always use shell.zip.dload in targetDir, so a partial shell
					// download resumes from that file on the next run.
					if (this.type != null && this.type.equals("shell")) {
						downloadPath = this.targetDir + File.separator + "shell.zip.dload";
					}
					else {
						downloadPath = this.filePath;
					}

					File downloadFile = new File(downloadPath);
					int downloaded = 0;
					URL url = new URL(this.url);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(60000);
					connection.setReadTimeout(60000);
					connection.setRequestProperty("Accept-Encoding", "identity");
					if (downloadFile.exists()) {
						// resume from the bytes already on disk
						downloaded = (int) downloadFile.length();
						connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
						// No 206 means the server ignored the Range header, so a plain request is
						// made and its full Content-Length is compared with the local size.
						if (connection.getResponseCode() != 206) {
							connection.disconnect();
							connection = (HttpURLConnection) url.openConnection();
							connection.setConnectTimeout(60000);
							connection.setReadTimeout(60000);
							connection.setRequestProperty("Accept-Encoding", "identity");
		
							// Equal sizes mean the file is already complete; on this path only
							// null and "apk" types get the finish callback.
							if (downloaded == connection.getContentLength()) {
								if ((this.type == null) || (this.type.equals("apk"))) {
									this.owner.onDownloadFinished(this.targetDir, this.taskKey, this.url, this.extra, this.type, this.version);
								}
								connection.disconnect();
								return;
							}
							
							
							// A shorter local file cannot be resumed here, so the task stops with
							// a network error and keeps the partial file.
							if (downloaded <= connection.getContentLength()) {
								int errId = this.owner.context.getResources().getIdentifier("lebian_network_error", "string", packageName);
								if ((this.type == null) || (this.type.equals("apk"))) {
									this.owner.showError(this.owner.context.getResources().getString(errId));
								}
	
								connection.disconnect();
								return;
								}

								// Only a local file longer than the server's copy gets here; it is
								// deleted and the download restarts from zero on the new
								// connection.
								downloadFile.delete();
								downloaded = 0;
							}
					}

					// On a 206, Content-Length counts only the remaining bytes, so total is the
					// full size: 400 bytes on disk plus 600 remaining gives 1000.
					int total = downloaded + connection.getContentLength();
					BufferedInputStream input = null;
					RandomAccessFile output = null;
					try {
						input = new BufferedInputStream(connection.getInputStream());
						output = new RandomAccessFile(downloadFile, "rw");
						output.seek(downloaded);
		
						int lastProgress = 0;
						while (true) {
							int read = input.read(buffer);
							if (read == -1) {
								break;
							}
							downloaded += read;
							output.write(buffer, 0, read);
							// Example: 512 of 1000 bytes gives 51. An update goes out only when
							// the whole percent changes, and 100 is never sent; completion reaches
							// the owner through onDownloadFinished.
							int progress = (int) ((float) downloaded / total * 100.0f);
							if (lastProgress != progress) {
								if (progress != 100) {
									if ((this.type == null) || (this.type.equals("apk"))) {
										this.owner.updateProgress(progress);
									}
								}
								lastProgress = progress;
							}
		
						}
					} finally {
						connection.disconnect();
						if (input != null)
							input.close();
						if (output != null)
							output.close();
					}
		
					Runtime runtime = Runtime.getRuntime();
					runtime.exec("chmod 644 " + downloadPath);
		
					if ((this.type != null) && (this.type.equals("shell"))) {
						// The shell is unpacked into a tmp/shell staging directory. Regular files
						// left there by an earlier run are deleted first, and subdirectories are
						// kept.
						String cacheDir = "/data/data/" + this.owner.context.getPackageName() + "/.platformcache";
						File cacheDirFile = new File(cacheDir);
						if ((!cacheDirFile.exists()) || (!cacheDirFile.isDirectory())) {
							cacheDirFile.mkdir();
						}
						String shellTmpDir = cacheDir + "/tmp/shell";
						File shellTmpDirFile = new File(shellTmpDir);
						File[] oldFiles;
			
						int count;
			
						if ((shellTmpDirFile.exists()) && (shellTmpDirFile.isDirectory())) {
							oldFiles = shellTmpDirFile.listFiles();
							count = oldFiles.length;
							for (int index = 0; index < count; ++index) {
								File oldFile = oldFiles[index];
								if ((!oldFile.exists()) || (oldFile.isDirectory())) {
									continue;
								}
								oldFile.delete();
							}
						} else {
							shellTmpDirFile.mkdir();
						}
			
						// If unzip fails, the archive is deleted so the next attempt downloads it
						// afresh, and neither the shell version nor the finish callback is
						// touched.
						try {
							DownloadManager.unzip(new File(downloadPath), shellTmpDir + "/");
						} catch (IOException e) {
							new File(downloadPath).delete();
							return;
						}
			
						File extractedDir = new File(shellTmpDir);
						if ((extractedDir.exists()) && (extractedDir.isDirectory())) {
							File[] extractedFiles = extractedDir.listFiles();
				
							count = extractedFiles.length;
							String cacheDirPrefix = "/data/data/" + this.owner.context.getPackageName() + "/.platformcache/";
							for (int index = 0; index < count; ++index) {
								String targetPath = cacheDirPrefix + extractedFiles[index].getName();
								File targetFile = new File(targetPath);
								// Every entry except .dex files is made executable in place.
								// Directories, .dex and .jar entries then stay in tmp/shell, and
								// every other file is copied into .platformcache, replacing an
								// older copy.
								if (!extractedFiles[index].getName().endsWith(".dex")) {
									runtime.exec("chmod 755 " + extractedFiles[index].getAbsolutePath());
								}
					
								if ((extractedFiles[index].isDirectory()) || (extractedFiles[index].getName().endsWith(".dex"))
										|| (extractedFiles[index].getName().endsWith(".jar")))
									continue;
								if (targetFile.exists()) {
									targetFile.delete();
								}
								GameUtil.getIntance().copyFile(extractedFiles[index].getAbsoluteFile(), targetFile);
								runtime.exec("chmod 755 " + targetPath);
							}
						}
			
						// Saving the version, deleting the archive and setting the "updating" flag
						// follow the copy, so the flag is set only after a shell install got this
						// far.
						GameUtil.getIntance().setContext(this.owner.appContext);
						GameUtil.getIntance().saveShellVersionToFile(this.version);
						new File(downloadPath).delete();
						this.owner.getPrefs("excl_lb_shell", VersionManager.PREFS_MODE).edit().putBoolean("updating", true).commit();
			
					}
					// Every type but "shell" gets onDownloadFinished after a full download,
					// including types that got no progress or error reports.
					if ((type == null) || !type.equals("shell")){
						this.owner.onDownloadFinished(this.targetDir, this.taskKey, this.url, this.extra, this.type, this.version);
					} 


					return;
				}
		} catch (Exception e) {
				if ((this.type == null) || (this.type.equals("apk"))) {
					int errId = this.owner.context.getResources().getIdentifier("lebian_ds_error_dload_failed", "string", packageName);
					this.owner.showError(this.owner.context.getResources().getString(errId));
				}
				return;
		} finally{
					synchronized (DownloadManager.runningTasks) {
					DownloadManager.runningTasks.remove(this.taskKey);
				}
			
				this.owner.taskMonitor.removeBusy(this);
		}


	}
}
