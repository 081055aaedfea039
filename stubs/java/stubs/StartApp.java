package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.bf.prettysdk.IAPLeBian;
import com.bf.prettysdk.JiFengQ;
import com.bf.prettysdk.PushWrapper;
import com.galtenor.open.LBMain;

import java.io.File;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import testutil.Await;
import testutil.Device;

/**
 * The start: it does the device's and the game engine's part and no more. It starts the stand-ins,
 * lets Robolectric create the application from the manifest, launches LBMain until it has chosen
 * how the game starts, then calls the two plugins as the engine does, printing what each gave.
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
        for (Intent request; (request = shadowOf(app).getNextStartedService()) != null; ) {
            say("start-up asked the service for", request.getAction());
        }

        LBMain main = Robolectric.buildActivity(LBMain.class).setup().get();
        Await.until(() -> shadowOf(app).peekNextStartedService() != null
                || shadowOf(app).peekNextStartedActivity() != null);
        Intent outcome = shadowOf(app).peekNextStartedService() != null ? shadowOf(app).getNextStartedService()
                : shadowOf(app).getNextStartedActivity();
        say("launcher ended with", outcome + " " + outcome.getExtras());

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
