/*
 * Drives JiFengQ through configDeveloperInfo with the nType and ncount keys and checks its
 * answers. Task lists come back as PushWrapper.ACTION_PUSH_RESULT broadcasts, which a receiver
 * collects into results. Accept and status calls report only through the log under tag "BaseSdk".
 * The cases seen here are: nType 0 and 1 return a task list, nType 2 accepts the task whose id is
 * ncount, and nType 3 asks for task status. A table that lacks ncount is rejected with a message
 * under tag "JiFengQ".
 */
package com.bf.prettysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.renvanex.bfts.utils.DeviceInfoManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.TaskService;
import testutil.Await;

@RunWith(RobolectricTestRunner.class)
public class JiFengQTest {
    /**
     * Push-result broadcasts in arrival order; the tests wait for this list to become non-empty
     * before they read it.
     */
    private final List<Intent> results = new ArrayList<>();
    private Activity activity;
    private JiFengQ plugin;

    @Before
    public void setUp() throws Exception {
        TaskService.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each broadcast that matches the filter is stored in results, so a test can inspect its
        // extras.
        activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(PushWrapper.ACTION_PUSH_RESULT));
        plugin = new JiFengQ(activity);
    }

    @After
    public void tearDown() {
        DeviceInfoManager.release();
    }

    /**
     * Both values go in as strings, because configDeveloperInfo takes a Hashtable of strings.
     */
    private void call(int nType, int ncount) {
        Hashtable<String, String> info = new Hashtable<>();
        info.put("nType", String.valueOf(nType));
        info.put("ncount", String.valueOf(ncount));
        plugin.configDeveloperInfo(info);
    }

    /**
     * Searches only the "BaseSdk" tag for an exact message, so a partial match such as a longer
     * error line does not count.
     */
    private boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BaseSdk")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void taskListReachesTheGame() {
        // With nType 0 and ncount 2 the plugin broadcasts two tasks, keyed "0" and "1" in the info
        // table.
        call(0, 2);
        Await.until(() -> !results.isEmpty());

        Intent result = results.get(0);
        assertEquals(0, result.getIntExtra(PushWrapper.EXTRA_RET, -1));
        assertEquals(JiFengQ.class.getName(), result.getStringExtra(PushWrapper.EXTRA_PLUGIN));
        Hashtable<String, String> table = (Hashtable<String, String>) result.getSerializableExtra(PushWrapper.EXTRA_INFO);
        assertEquals(2, table.size());
        // Each entry packs its task fields joined by "||". The limit -1 keeps trailing empty
        // fields. For example, with it a value ending in "0||||" still splits into 13 parts, so
        // index 12 always exists.
        String[] first = table.get("0").split("\\|\\|", -1);
        assertEquals("101", first[0]);
        assertEquals("Install Lucky Mahjong", first[1]);
        assertEquals("1", first[2]);
        // Field 5 holds the device id, and field 12 holds the task's status, which is "0" before
        // the task is accepted.
        assertEquals(DeviceInfoManager.getDeviceId(activity), first[5]);
        assertEquals("50", first[6]);
        assertEquals("0", first[12]);
        assertEquals("102", table.get("1").split("\\|\\|")[0]);
    }

    @Test
    public void acceptedTaskShowsInItsStatus() {
        call(0, 1);
        Await.until(() -> !results.isEmpty());
        // The plugin accepts task 103 (nType 2) and asks for status (nType 3). Success is seen
        // only in the BaseSdk log lines.
        call(2, 103);
        Await.until(() -> logged("JiFengQ acceptTask onSuccess"));
        call(3, 6);
        Await.until(() -> logged("JiFengQ getTaskStatus onSuccess"));

        // Older broadcasts are cleared so that the wait below only sees the answer to the next
        // list request.
        results.clear();
        call(1, 3);
        Await.until(() -> !results.isEmpty());
        Hashtable<?, ?> table = (Hashtable<?, ?>) results.get(0).getSerializableExtra(PushWrapper.EXTRA_INFO);
        // In the three-task list, task 103 is keyed "2", and its status field has gone from "0" to
        // "1" after acceptance.
        assertEquals("103", table.get("2").toString().split("\\|\\|")[0]);
        assertEquals("1", table.get("2").toString().split("\\|\\|")[12]);
    }

    @Test
    public void unknownTaskIsNotAccepted() {
        call(0, 1);
        Await.until(() -> !results.isEmpty());
        // Task id 999 is not offered, so the accept call fails with error code 600 and never logs
        // success.
        call(2, 999);
        Await.until(() -> logged("JiFengQ acceptTask onFail errorCode = 600"));
        assertFalse(logged("JiFengQ acceptTask onSuccess"));
    }

    @Test
    public void wrongDeveloperInfoIsReported() {
        Hashtable<String, String> info = new Hashtable<>();
        // Without ncount the developer info is rejected, and the rejection is the first log line
        // under tag "JiFengQ".
        info.put("nType", "1");
        plugin.configDeveloperInfo(info);
        Await.until(() -> !ShadowLog.getLogsForTag("JiFengQ").isEmpty());
        assertEquals("JiFengQ Developer info is wrong!", ShadowLog.getLogsForTag("JiFengQ").get(0).msg);
    }
}
