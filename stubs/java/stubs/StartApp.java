package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.bf.prettysdk.IAPLeBian;
import com.bf.prettysdk.JiFengQ;
import com.bf.prettysdk.PushWrapper;
import com.galtenor.open.BGService;
import com.galtenor.open.LBMain;

import java.io.File;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import testutil.Await;
import testutil.Device;

/**
 * The start: it does the device's and the game engine's part and no more. It starts the stand-ins,
 * lets Robolectric create the application from the manifest and hands the service requests of its
 * start-up to BGService, launches LBMain until it has chosen how the game starts (handing a download
 * to BGService too), then calls the two plugins as the engine does, printing what each gave.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static void say(String step, Object what) {
        System.out.println("[start] " + step + ": " + what);
    }

    @Test
    public void start() throws Exception {
        Device.delete(new File(Device.DATA));
        TaskService.start();
        UpdateService.start();
        Device.network(ConnectivityManager.TYPE_WIFI);
        Application app = RuntimeEnvironment.getApplication();
        say("application", app.getClass().getName());
        ServiceController<BGService> service = Robolectric.buildService(BGService.class).create();
        for (Intent request; (request = shadowOf(app).getNextStartedService()) != null; ) {
            say("start-up asked the service for", request.getAction());
            // Every start-up request goes to the one created BGService with startId 1, and the
            // download later gets 2, whereas Android gives each onStartCommand call a new startId.
            service.withIntent(request).startCommand(0, 1);
        }
        Await.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        say("apk check handed to the installer", install.getData());
        Await.until(() -> app.getSharedPreferences("excl_lb_updateInfo", 0).getInt("version", -1) > 0);
        say("game check found version", app.getSharedPreferences("excl_lb_updateInfo", 0).getInt("version", -1));

        Robolectric.buildActivity(LBMain.class).setup();
        Intent outcome = Await.nextStarted(app);
        say("launcher ended with", outcome + " " + outcome.getExtras());
        if ("com.galtenor.open.action.fw".equals(outcome.getAction())) {
            service.withIntent(outcome).startCommand(0, 2);
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Await.until(() -> shadowOf(manager).getNotification(98) != null);
            Intent start = shadowOf(shadowOf(manager).getNotification(98).contentIntent).getSavedIntent();
            say("download finished, the notification starts", start + " " + start.getExtras());
        }

        Activity engine = Robolectric.buildActivity(Activity.class).setup().get();
        IAPLeBian iap = new IAPLeBian(engine);
        iap.setDebugMode(true);
        iap.configDeveloperInfo(new Hashtable<String, String>());
        Await.until(() -> ShadowLog.getLogsForTag("IAPLeBian").stream().anyMatch(log -> log.msg.startsWith("result=")));
        say("IAPLeBian update query (1: update, 2: forced, 0: none, -1: failed)",
                ShadowLog.getLogsForTag("IAPLeBian").stream().filter(log -> log.msg.startsWith("result=")).findFirst().get().msg);

        final Intent[] pushed = new Intent[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pushed[0] = intent;
            }
        }, new IntentFilter(PushWrapper.ACTION_PUSH_RESULT));
        Hashtable<String, String> info = new Hashtable<String, String>();
        info.put("nType", "0");
        info.put("ncount", "3");
        new JiFengQ(engine).configDeveloperInfo(info);
        Await.until(() -> pushed[0] != null);
        say("JiFengQ task list, ret " + pushed[0].getIntExtra(PushWrapper.EXTRA_RET, -1),
                pushed[0].getSerializableExtra(PushWrapper.EXTRA_INFO));
        Device.delete(new File(Device.DATA));
    }
}
