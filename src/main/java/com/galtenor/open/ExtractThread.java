/*
 * Unpacks parts of an APK on a background thread in one of two modes. "overlay" repacks selected
 * asset entries into overlay_res.zip with a generated manifest and resource table, and any other
 * mode writes the "extract/3rd/" entries to disk as jars and config files. Each mode records its
 * results in shared preferences. In a finally block, each mode clears a busy flag on the shared
 * GameUtil and calls notifyAll on its lock, overlaySync or extractSync, to wake waiting threads.
 * After either mode, even a failed one, run creates an empty private file named "extracted".
 */
package com.galtenor.open;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;

import com.galtenor.kxqp.sdk.GameSdk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class ExtractThread extends Thread {
	private String mode;
	private String apkPath;
	private String outputDir;
	private boolean stopped;
	final GameUtil util;

	public ExtractThread(GameUtil util, String mode, String apkPath,
			String outputDir) {
		this.util = util;
		this.mode = mode;
		this.apkPath = apkPath;
		this.outputDir = outputDir;
		this.stopped = false;
	}

	/**
	 * The whole build holds GameUtil.overlaySync. The overlay_res.zip path is made by plain
	 * concatenation with outputDir, so outputDir needs a trailing separator.
	 */
	private int extractOverlay(File apkFile, String outputDir) throws IOException {
		synchronized (GameUtil.overlaySync) {
			ZipFile zipFile = null;
			ZipOutputStream zipOut = null;
			try {
				File outDir = new File(outputDir);
				if (!outDir.exists()) {
					outDir.mkdirs();
				}
				zipFile = new ZipFile(apkFile);
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				byte[] buffer = new byte[1024];
				String overlayResPath = outputDir + "overlay_res.zip";
				File overlayResFile = new File(overlayResPath);
				zipOut = new ZipOutputStream(new BufferedOutputStream(
						new FileOutputStream(overlayResFile), 1024));
				long lastTime = 0;
				boolean flag = false;
				int copied = 0;
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					String name = entry.getName();
					if (name.contains("assets")) {
						// lastTime keeps the timestamp of the last entry, in archive order, that
						// starts with reserve[0] or reserve[1]. It stays 0 if no such entry
						// exists, and it becomes overlay_id and the manifest's lastTime.
						if ((name.startsWith(GameUtil.reserve[0])) || (name.startsWith(GameUtil.reserve[1]))) {
							lastTime = entry.getTime();
						}

						int reserveCount = GameUtil.reserve.length;
						int n;
						for (n = 0; n < reserveCount; ++n) {
							if (name.startsWith(GameUtil.reserve[n])) {
								flag = true;
								break;
							} else {
								flag = false;
							}
						}
						// assets that are not reserved are skipped when no overlay entry exists for them
						if (!flag)
							flag = (GameUtil.mOverlayAssetsMap.get(name) == null);

						// Copied entries are those that are not reserved, are present in
						// mOverlayAssetsMap and are not directories; the original ZipEntry is
						// reused as the new entry header.
						if (flag || (entry.isDirectory()))
							continue;
						zipOut.putNextEntry(entry);
						BufferedInputStream entryIn = new BufferedInputStream(
								zipFile.getInputStream(entry));
						while (true) {
							n = entryIn.read(buffer);
							if (n == -1)
								break;
							zipOut.write(buffer, 0, n);
						}

						entryIn.close();
						zipOut.flush();
						zipOut.closeEntry();
						++copied;
					}
				}
				zipFile.close();
			
				File manifestFile = new File(outputDir, "AndroidManifest.xml");
				String manifest = "<?xml version=\"1.0\" encoding=\"utf-8\"?><lastTime>"
						+ lastTime + "</lastTime>";
				if (!manifestFile.exists()) {
					manifestFile.createNewFile();
				}

				FileOutputStream manifestOut = new FileOutputStream(
						manifestFile);
				manifestOut.write(manifest.getBytes());
				manifestOut.close();
				GameUtil.zipFile(manifestFile, zipOut, "");
				// minimal resource table: table header followed by an empty string pool
				byte[] arscHeader = { 2, 0, 12, 0, 40, 0, 0, 0, 0, 0, 0, 0, 1, 0,
						28, 0, 28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0,
						0, 0, 0, 0, 0, 0, 0, 0 };
				File arscFile = new File(outputDir, "resources.arsc");
				if (!arscFile.exists()) {
					arscFile.createNewFile();
				}
				FileOutputStream arscOut = new FileOutputStream(
						arscFile);
				arscOut.write(arscHeader, 0, arscHeader.length);
				arscOut.close();
				GameUtil.zipFile(arscFile, zipOut, "");

				zipOut.close();
			
				SharedPreferences extractInfo = util.mContext
						.getSharedPreferences("extractInfo",
								VersionManager.PREFS_MODE);

				// overlay_id is stored on every completed build, but overlay_res only when some
				// asset was copied, so a build that copied none leaves an earlier overlay_res
				// value in place.
				extractInfo.edit().putString("overlay_id",
						String.valueOf(lastTime)).commit();
				if (copied > 0) {
					extractInfo.edit().putString("overlay_res", overlayResPath)
							.commit();
				}
			} finally {
				// Notifying while still holding overlaySync wakes waiting threads even when the
				// build threw.
				util.assetsing = false;
				GameUtil.overlaySync.notifyAll();
				if (zipFile != null)
					zipFile.close();
				if (zipOut != null)
					zipOut.close();
			}
		}

		return 0;
	}

	/**
	 * Returns 0 on success, or -1 when anything in the loop or the config commit throws, including
	 * the out-of-space case. Opening or closing the archive can throw IOException instead.
	 */
	private int extractComponents(File apkFile, String outputDir) throws IOException {
		String configName = null;
		File outDir = new File(outputDir);
		outDir.mkdirs();
		SharedPreferences extractInfo = this.util.mContext
				.getSharedPreferences("excl_lb_extractInfo",
						VersionManager.PREFS_MODE);
		extractInfo.edit().putInt("extractdone", 1).commit();
		ZipFile zipFile = new ZipFile(apkFile);
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		byte[] buffer = new byte[1024];
		String lastJarPath = null;
		BufferedOutputStream outputStream = null;
		try {
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries
						.nextElement();
				int index = entry.getName().indexOf("extract/3rd/");
				if (index == -1)
					continue;
				// index + 8 skips "extract/", so "assets/extract/3rd/apk/a.apk" gives
				// "3rd/apk/a.apk".
				String entryPath = entry.getName().substring(index + 8);
				if (entry.isDirectory()) {
					continue;
				}
				long freeSpace = GameUtil.getFreeSpace(outputDir);
				long needed = entry.getSize();
				// keep 20 MB spare when extracting to internal storage
				if (outputDir.startsWith("/data"))
					needed += 20971520L;
				// When space is short, the needed byte count goes to GameUtil as message 20, and
				// the exception is caught below, returning -1.
				if (needed > freeSpace) {
					Message message = Message.obtain();
					message.what = 20;
					message.obj = Long.valueOf(needed);
					GameUtil.getIntance().sendMessage(message);
					throw new RuntimeException("Space not enough to start this app");
				}
				long written = -1L;

				entryPath = outputDir + entryPath;
				String dstPath = "";
				// Config entries are written under a .tmp name and renamed after the loop, and
				// their written value stays -1, so they report no progress. Other entries get a
				// .jar extension and /jar/ in place of /apk/, so ".../3rd/apk/a.apk" becomes
				// ".../3rd/jar/a.jar".
				if (entry.getName().indexOf("/config/") != -1) {
					dstPath = entryPath + ".tmp";
					configName = entry.getName().substring(entry.getName().lastIndexOf('/')+ 1);
				}else {
					dstPath = entryPath.substring(0, entryPath.lastIndexOf('.')) + ".jar";
						dstPath = dstPath.replace("/apk/", "/jar/");
						written = 0L;
					}

				new File(dstPath).getParentFile().mkdirs();

				outputStream = new BufferedOutputStream(
						new FileOutputStream(dstPath));
				BufferedInputStream inputStream = new BufferedInputStream(
						zipFile.getInputStream(entry));

				int progress;
				int lastProgress = 0;
				while (true) {
					int read = inputStream.read(buffer, 0, 1024);
					if (read == -1)
						break;
					// only jars report progress, up to 90 percent
					if (written != -1L) {
						written += read;
						// Example: 512 of 1024 bytes gives 45. Message 22 goes out only when the
						// value changes and stopped is false; 100 follows once the jar is closed.
						progress = (int) (90.0D * written / entry.getSize());
						if (lastProgress != progress) {
							lastProgress = progress;
							if (!this.stopped) {
								Message progressMessage = Message.obtain();
								progressMessage.what = 22;
								progressMessage.arg1 = lastProgress;
								GameUtil.getIntance().sendMessage(progressMessage);
							}
						}
					}

					outputStream.write(buffer, 0, read);

				}

				inputStream.close();
				outputStream.flush();
				outputStream.close();
				if (written == -1L)
					continue;
				lastJarPath = dstPath;
				// On first start, each jar gets a gameplugins/<name> directory with a lib
				// subdirectory, and both are passed to GameSdk.makeCache.
				if (this.util.firstStart) {
					String pluginName = dstPath.substring(dstPath.lastIndexOf('/') + 1,
							dstPath.lastIndexOf('.'));
					String pluginDir = "/data/data/" + this.util.mContext.getPackageName()
							+ "/gameplugins/" + pluginName;
					String libDir = pluginDir + "/lib";
					new File(libDir).mkdirs();
					GameSdk.getInstance().makeCache(dstPath, pluginDir, libDir);
				}

				if (!this.stopped) {
					Message doneMessage = Message.obtain();
					doneMessage.what = 22;
					doneMessage.arg1 = 100;
					GameUtil.getIntance().sendMessage(doneMessage);
				}

			}
			// configName holds the last config entry seen, and only that entry's .tmp file is
			// renamed. components, resExtracted and gid are committed in one edit under
			// extractSync.
			synchronized (GameUtil.extractSync) {
				new File(outputDir + "3rd/config/" + configName + ".tmp")
						.renameTo(new File(outputDir + "3rd/config/" + configName));
				SharedPreferences.Editor editor = extractInfo.edit();
				editor.putString("components", configName);
				editor.putString("resExtracted", outputDir);
				ComponentInfo info = VersionManager.loadConfig(outputDir + "3rd/config/" + configName);
				if ((info != null) && (info.gid != null)) {
					try {
						editor.putString("gid", info.gid);
					} catch (Exception e) {
						editor.putString("gid", "20000");
					}
				}
				editor.commit();
				this.util.saveChId();
			}
			zipFile.close();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			// extracting is cleared and waiters are woken alike on success, on failure and on the
			// out-of-space exception.
			synchronized (GameUtil.extractSync) {
				this.util.extracting = false;
				GameUtil.extractSync.notifyAll();
			}
			zipFile.close();
			if (outputStream != null)
				outputStream.close();
		}

		// Loading applypatch and copying meta info from the APK to the last jar are best effort:
		// any Throwable is only logged and the result stays 0.
		try {
			System.loadLibrary("applypatch");
			if (lastJarPath != null)
				this.util.copyMetaInfo(apkFile.getPath(), lastJarPath);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// The value was set to 1 when extraction began, so bit 4 is set here only if other code
		// wrote it meanwhile. In that case the process ends itself right after storing 2.
		int extractDone = extractInfo.getInt("extractdone", 0);
		extractInfo.edit().putInt("extractdone", 2).commit();
		if ((extractDone & 4) == 4) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		return 0;
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		try {
			File apkFile = new File(this.apkPath);
			if (mode.equals("overlay"))
				extractOverlay(apkFile, this.outputDir);
			else
				extractComponents(apkFile, this.outputDir);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				FileOutputStream marker = this.util.mContext.openFileOutput("extracted", Context.MODE_PRIVATE);
				marker.close();
			} catch (Exception ignored) {
			}
		}
	}
}
