/*
 * Runs background version checks and update steps on a worker HandlerThread: intent actions
 * arriving in onStartCommand become numbered messages for ServiceHandler. A busy tracker in static
 * fields counts in-flight work with a counter plus a set of scheduled-message keys. When both are
 * empty, messages 4 and 3 are queued 5 and 10 seconds later. onCreate builds the worker looper and
 * handler that every post needs, and onDestroy quits it.
 */
package com.galtenor.open;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galtenor.kxqp.sdk.GameSdk;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

public class BGService extends Service implements BusyListener {
	private int retryCount = 0;

	ConnectivityManager connectivityManager;
	DownloadManager helper;
	DownloadComponentService downloadService;
	Context context;

	private GameSdk gameSdk;

	public static int mode = 1;

	
	NetworkReceiver receiver;
	static boolean started = false;
	Handler mainHandler = new Handler();
	Timer timer;
	boolean pendingCheck = false;

	private IBinder binder = new LocalBinder(this);
	private ServiceHandler workHandler;
	private Looper looper;
	static Intent savedIntent;
	/**
	 * Drops any pending copy of nMsg first, so two calls within the delay deliver one message;
	 * arg2 = 1 marks it as scheduled. Messages 3 and 4 stay out of the busy set because removeBusy
	 * posts them when idle, and tracking them would make the service busy again at once.
	 */
	private void scheduleMsg(int nMsg, int time) {
		Log.i("BGService", "scheduleImplMsg nMsg=" + nMsg + ", time = " + time);
		if (nMsg != 3 && nMsg != 4) {
			addBusyMsg(this, nMsg);
		}

		this.workHandler.removeMessages(nMsg);
		Message msgDelay = this.workHandler.obtainMessage(nMsg);
		msgDelay.arg2 = 1;
		this.workHandler.sendMessageDelayed(msgDelay, time);
	}
	
	/**
	 * Posts at once with the start id in arg1 and arg2 = 0. Its addBusy keeps the count above zero
	 * after onStartCommand's own removeBusy.
	 */
	private void handleMsg(int nMsg, int nStartId, Intent intent) {
		addBusy(this);
		Log.d("BGService", "handleMsg msg=" + nMsg);
		Message msg = this.workHandler.obtainMessage(nMsg, intent);
		msg.arg1 = nStartId;
		msg.arg2 = 0;
		this.workHandler.sendMessage(msg);
	}
	
	private static int busyCount = 0;
	/**
	 * Each key is the caller's class name plus the message number, such as
	 * "com.galtenor.open.BGService7". Repeated schedules of one message share one entry.
	 */
	private static Set<String> busyMessages = new HashSet<String>();

	public static boolean isBusy() {
		return (busyCount > 0) || (!busyMessages.isEmpty());
	}

	/**
	 * Clears the flag and always returns false.
	 */
	static boolean clearPendingCheck(BGService service) {
		service.pendingCheck = false;
		return false;
	}

	static void startGameVersionCheck(BGService service) {
		new ServiceThread(service).start();
	}

	@Override
	public final synchronized void addBusy(Object o) {
		busyCount += 1;
		Log.d("BGService", "add o=" + o.getClass().getName() + ", busyCount="
				+ (busyCount + busyMessages.size()));
	}

	@Override
	public final synchronized void addBusyMsg(Object o, int msg) {
		String s = o.getClass().getName() + String.valueOf(msg);

		busyMessages.add(s);
		Log.d("BGService", "add msg=" + s + ", busyCount="
				+ (busyCount + busyMessages.size()));
	}

	@Override
	public final synchronized void removeBusy(Object o) {
		busyCount -= 1;
		Log.d("BGService", "remove o=" + o.getClass().getName() + ", busyCount="
				+ (busyCount + busyMessages.size()));
		// Once no count and no keys remain, the idle messages are queued, and scheduleMsg replaces
		// any still pending.
		if (!isBusy()) {
			scheduleMsg(4, 5000);
			scheduleMsg(3, 10000);
		}
	}

	@Override
	public final synchronized void removeBusyMsg(Object o, int msg) {
		String s = o.getClass().getName() + String.valueOf(msg);

		// A key that is already gone changes nothing and schedules nothing, so duplicate removals
		// are harmless.
		if (busyMessages.contains(s)) {
			busyMessages.remove(s);

			Log.d("BGService", "remove msg=" + s + ", busyCount="
					+ (busyCount + busyMessages.size()));
			if (!isBusy()) {
				scheduleMsg(4, 5000);
				scheduleMsg(3, 10000);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		Log.e("BGService", "onCreate###");

		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		
		HandlerThread thread = new HandlerThread("BGService");
		thread.start();

		this.looper = thread.getLooper();
		this.workHandler = new ServiceHandler(this, this.looper);

		this.context = getApplicationContext();
		VersionManager.getInstance().init(this.context);

		helper = new DownloadManager(this, this.context);
		downloadService = new DownloadComponentService(this, this.context);
		gameSdk = GameSdk.getInstance();
		gameSdk.sdkInit(getApplicationContext());
		
		VersionManager.getInstance().startup();

	}

	@Override
	public void onDestroy() {
		Log.e("BGService", "onDestroy###");

		if (this.receiver != null) {
			unregisterReceiver(this.receiver);
			this.receiver = null;
		}

		// Quitting the looper discards any delayed messages still pending, including the idle
		// ones.
		this.looper.quit();

		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int nStartId) {

		// Each path pairs this with one removeBusy, so the call is net zero for the count, and its
		// final removeBusy may start the idle schedule.
		addBusy(this);
		if ((intent != null) && (intent.getAction() != null)) {
			String action = intent.getAction();
			String pkgName = context.getPackageName();
			Log.d("BGService", "onStartCommand action=" + action);

			sendBroadcast(new Intent(pkgName + ".action.bindreq"));

			if (intent.getAction().equals("com.galtenor.open.action.gameverchk")) {
				handleMsg(1, nStartId, intent);
			} else if (intent.getAction().equals("com.galtenor.open.action.apkverchk")) {
				handleMsg(2, nStartId, intent);
			} else if (intent.getAction().equals("com.galtenor.open.action.dmchk")) {
				handleMsg(5, nStartId, intent);
			} else if (intent.getAction().equals("com.galtenor.open.action.fw")) {
				int type = intent.getIntExtra("type", 0);
				Log.d("BGService", "ACT_NEW_VERSION type=" + type);
				String newPath;
				if (type == 0) {
					handleMsg(6, nStartId, intent);
					// The static copy outlives this call and the intent passed in.
					savedIntent = new Intent(intent);
				} else if (type == 1) {
					// Type 1 clears the stored running game id. Only when convey leaves a new
					// version path does it handle providers, kill other processes and queue
					// message 7 a second later. Any other type does nothing.
					getSharedPreferences("excl_lb_gameInfo",
							VersionManager.PREFS_MODE)
							.edit()
							.remove("runningGameId")
							.commit();

					VersionManager vm = VersionManager.getInstance();
					vm.convey("20000");

					newPath = vm.getNewVersionPath();

					Log.d("BGService", "after convey newPath=" + newPath);
					if (newPath != null) {
						GameUtil.getIntance().handleProviders(true);
						GameUtil.getIntance().killThirdProcesses();
						scheduleMsg(7, 1000);
					}
				}
			}
			removeBusy(this);
		} else {
			removeBusy(this);
		}

		// After a restart the system may redeliver a null intent, which takes the else branch and
		// only balances the count.
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
}
