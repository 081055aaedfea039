/*
 * Checks that IAPLeBian's update query, fired by calling configDeveloperInfo, reports the
 * UpdateService answer as a logged "result=" code. The test edits UpdateService's first component
 * offer, or stops the service, and then asks again. The result code must change from 1 to 2, then
 * to 0, then to -1.
 */
package com.bf.prettysdk;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.ConnectivityManager;

import java.io.File;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.UpdateService;
import testutil.Await;
import testutil.Device;

@RunWith(RobolectricTestRunner.class)
public class IAPLeBianTest {
    private IAPLeBian plugin;

    @Before
    public void setUp() throws Exception {
        UpdateService.start();
        Device.network(ConnectivityManager.TYPE_WIFI);
        plugin = new IAPLeBian(Robolectric.buildActivity(Activity.class).setup().get());
        plugin.setDebugMode(true);
    }

    @After
    public void tearDown() throws Exception {
        UpdateService.start();
        Device.delete(new File(Device.DATA));
    }

    /** Asks as the game engine does and returns what the callback got. */
    private boolean answers(String result) {
        // Old log lines are dropped first, so a "result=" line from an earlier query cannot
        // satisfy this wait.
        ShadowLog.clear();
        // The query is fired with an empty developer-info table, and its answer shows up only in
        // the log under tag IAPLeBian.
        plugin.configDeveloperInfo(new Hashtable<String, String>());
        return Await.holds(() -> ShadowLog.getLogsForTag("IAPLeBian").stream()
                .anyMatch(item -> item.msg.equals("result=" + result)), 10000);
    }

    @Test
    public void updateQueryReportsTheServiceAnswer() throws Exception {
        assertTrue(answers("1"));
        // Setting forceFlag to "1" on the offered component turns the reported code from 1 into 2.
        UpdateService.components.getJSONObject(0).put("forceFlag", "1");
        assertTrue(answers("2"));
        // With arch set to 2 on the same offer, the code becomes 0 even though forceFlag stays
        // "1".
        UpdateService.components.getJSONObject(0).put("arch", 2);
        assertTrue(answers("0"));
        // With the service stopped the query cannot be answered, and the plugin reports -1.
        UpdateService.stop();
        assertTrue(answers("-1"));
    }
}
