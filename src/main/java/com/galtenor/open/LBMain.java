/*
 * Runs the launcher screen that gets the game ready. On a first start, a worker thread extracts
 * the APK's bundled components into game_res/ and shows progress through the main-thread handler,
 * then records which asset entries the component jar overlays. Once the components are in place,
 * it hands control to GameLaunchThread. The class also offers entry points that act on the
 * launcher: start the game jar through the plugin runtime service, ask the background service for
 * a full or patch download, or open the app's own main activity.
 */
package com.galtenor.open;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvanex.HLShiSanShui.R;

import java.io.File;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The launcher: extracts the game components on the first start, then lets GameLaunchThread choose
 * how the game starts.
 */
public class LBMain extends Activity {
	private static final String TAG = "LBMain";
	/**
	 * Action of the service Intent that starts a game jar; gameIntent limits it to this package.
	 */
	static final String ACTION_START_GAME = "com.galtenor.open.platform.gameplugin.action.START_FROM_SHORTCUT";

	/**
	 * The application context, set in onCreate and passed to GameUtil and VersionManager so they
	 * do not hold this activity.
	 */
	Context kxqp;
	/**
	 * True once extract finds at least one assets/ entry in the component jar.
	 */
	boolean enableOverlay;
	private TextView statusView;
	private ProgressBar progressBar;

	/**
	 * Bound to the main looper so that worker threads, which only get it through
	 * GameUtil.mHandler, can update views here.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 22) {
				progressBar.setProgress(msg.arg1);
				statusView.setText(getString(R.string.lebian_extracting, msg.arg1));
			} else if (msg.what == 20) {
				// msg.obj holds a byte count, shown in whole megabytes rounded up: 5242880 bytes
				// gives 5242880 / 1048576 + 1 = 6.
				statusView.setText(getString(R.string.lebian_space_not_enough, (Long) msg.obj / 1048576 + 1));
			}
		}
	};

	/**
	 * Every preference file goes through VersionManager.PREFS_MODE, so this process and the
	 * service process read the same values.
	 */
	private SharedPreferences prefs(String name) {
		return getSharedPreferences(name, VersionManager.PREFS_MODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lebian_main);
		statusView = findViewById(R.id.lebian_status);
		progressBar = findViewById(R.id.lebian_progress);
		kxqp = getApplicationContext();
		final GameUtil util = GameUtil.getIntance();
		util.setContext(kxqp);
		// Gives the extraction code a way to report progress to this screen.
		util.mHandler = handler;
		final VersionManager vm = VersionManager.getInstance();
		vm.init(kxqp);
		// A start counts as the first whenever extraction has never recorded where the resources
		// went.
		util.firstStart = prefs("excl_lb_extractInfo").getString("resExtracted", null) == null;
		// Extraction and the launch decision block on disk and threads, so they run off the UI
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// without the components there is nothing to start: the screen says why
					if (util.firstStart && !extract(util, vm)) {
						return;
					}
				} catch (InterruptedException e) {
					// An interrupted wait for extraction skips the launch entirely.
					return;
				}
				// Reached on later starts, and on a first start only after extraction succeeded.
				new GameLaunchThread(LBMain.this, vm).start();
			}
		}).start();
	}

	/**
	 * Extracts the components in the APK into game_res/, and the APK's assets that overlay theirs.
	 *
	 * @return whether the components are in place
	 */
	private boolean extract(GameUtil util, VersionManager vm) throws InterruptedException {
		String apk = getPackageResourcePath();
		// Asks for a folder with room for the APK's size. If no folder has room, the internal root
		// is used anyway.
		String root = vm.selectTargetDir(new File(apk).length());
		String outputDir = (root == null ? vm.internalRoot() : root) + "game_res/";
		util.extracting = true;
		ExtractThread components = new ExtractThread(util, "components", apk, outputDir);
		components.start();
		// Waits for component extraction to finish, because the preferences it writes are read
		// right after.
		components.join();
		SharedPreferences extractInfo = prefs("excl_lb_extractInfo");
		// Whether extraction succeeded is read from the preferences, not from the thread: the
		// missing marker means failure.
		if (extractInfo.getString("resExtracted", null) == null) {
			return false;
		}
		String config = extractInfo.getString("components", null);
		GameInfo game = config == null ? null : VersionManager.loadGameInfo(outputDir + "3rd/config/" + config);
		// Emptied before refilling, so entries from an earlier component do not survive.
		GameUtil.mOverlayAssetsMap.clear();
		if (game != null) {
			try {
				ZipFile jar = new ZipFile(game.savePath);
				Enumeration<? extends ZipEntry> entries = jar.entries();
				while (entries.hasMoreElements()) {
					String name = entries.nextElement().getName();
					// Only assets/ entries are mapped, each to the jar that provides it.
					if (name.startsWith("assets/")) {
						GameUtil.mOverlayAssetsMap.put(name, game.savePath);
					}
				}
				jar.close();
			} catch (Exception e) {
				Log.e(TAG, "assets of " + game.savePath + " not read", e);
			}
		}
		// An unreadable or missing component config leaves the map empty, so no overlay is
		// extracted.
		enableOverlay = !GameUtil.mOverlayAssetsMap.isEmpty();
		if (enableOverlay) {
			util.assetsing = true;
			// Not joined: overlay assets keep extracting while the launch goes ahead, and
			// util.assetsing marks that it is underway.
			new ExtractThread(util, "overlay", apk, outputDir + "overlay/").start();
		}
		return true;
	}

	/** The Intent that has the plugin runtime start the game jar at apkPath. */
	static Intent gameIntent(Context context, String apkPath) {
		Intent intent = new Intent(ACTION_START_GAME);
		intent.setPackage(context.getPackageName());
		intent.putExtra("extra.apk.path", apkPath);
		// The package name is the jar's file name without ".jar", so "/x/jar/foo.jar" gives "foo".
		intent.putExtra("extra.orig.package", new File(apkPath).getName().replace(".jar", ""));
		return intent;
	}

	/**
	 * Callers may run on worker threads, so finish() is posted to the UI thread.
	 */
	private void finishOnUiThread() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	/** Starts the game from its jar. */
	void startGame(String savePath) {
		Log.d(TAG, "startGame " + savePath);
		String gid = prefs("excl_lb_extractInfo").getString("gid", null);
		// commit() writes synchronously, so the running game id is stored before the game service
		// is started.
		prefs("excl_lb_gameInfo").edit().putString("runningGameId", gid).commit();
		startService(gameIntent(this, savePath));
		finishOnUiThread();
	}

	/** Downloads the whole game component that the update service offers. */
	void switchToDload(GameInfo info) {
		requestDownload(info, false, false);
	}

	/** Updates the installed component: by patch when the installed jar is the patch's source. */
	void switchToUpdate(GameInfo installed, GameInfo info) {
		// A patch is used only if the offer has a patch URL and source md5, and that md5 matches
		// the installed jar. Otherwise the full file is downloaded.
		boolean patch = info.patchUrl != null && info.oldMd5 != null
				&& info.oldMd5.equals(GameUtil.getIntance().computeFileMd5(installed.savePath));
		requestDownload(info, patch, true);
	}

	private void requestDownload(GameInfo info, boolean patch, boolean upgrade) {
		Log.d(TAG, "download " + info.id + " version " + info.version + (patch ? " by patch" : ""));
		Intent intent = new Intent("com.galtenor.open.action.fw").setClassName(this, "com.galtenor.open.BGService");
		intent.putExtra("type", 0);
		intent.putExtra("gid", info.id);
		intent.putExtra("lib", info.libName);
		intent.putExtra("version", info.version);
		intent.putExtra("level", info.level);
		intent.putExtra("title", info.title);
		// The URL and md5 are those of the patch when patching and of the full jar otherwise. omd5
		// and nmd5 describe the patch's source and result.
		intent.putExtra("url", patch ? info.patchUrl : info.url);
		intent.putExtra("md5", patch ? info.patchMd5 : info.md5);
		intent.putExtra("omd5", info.oldMd5);
		intent.putExtra("nmd5", info.md5);
		intent.putExtra("patch", patch);
		intent.putExtra("upgrade", upgrade);
		intent.putExtra("uiMode", 0);
		startService(intent);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				statusView.setText(R.string.lebian_downloading);
			}
		});
	}

	/** Starts the game's own main activity, which the manifest names in LBMain's meta-data. */
	static void startMainActivity(LBMain main) {
		try {
			// The activity class name comes from this activity's manifest meta-data key
			// lebian_main_activity.
			String activity = main.getPackageManager().getActivityInfo(main.getComponentName(),
					PackageManager.GET_META_DATA).metaData.getString("lebian_main_activity");
			main.startActivity(new Intent().setClassName(main, activity));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "no main activity", e);
		}
		// Runs whether or not the activity could be started.
		main.finishOnUiThread();
	}
}
