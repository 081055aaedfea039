/*
 * Checks what the manifest's application, LBApplication, asks of BGService at start-up, and in
 * which processes its own onCreate runs. Each start request is read back as the action of the next
 * service intent that was started. By default the application asks for gameverchk and then
 * apkverchk. When the system property debug.galtenor.lebian is "0", only apkverchk is sent.
 */
package com.bf.prettysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import com.galtenor.open.GameUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class LBApplicationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The property override must not carry over into later tests, so it is reset here.
        ShadowSystemProperties.reset();
    }

    /**
     * Takes the next started service intent, checks that it targets BGService, and returns its
     * action; it returns null once no intents remain.
     */
    private String nextRequest() {
        android.content.Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return null;
        }
        assertEquals("com.galtenor.open.BGService", intent.getComponent().getClassName());
        return intent.getAction();
    }

    @Test
    public void microClientAsksForBothChecks() {
        assertTrue(app instanceof LBApplication);
        assertEquals("com.galtenor.open.action.gameverchk", nextRequest());
        assertEquals("com.galtenor.open.action.apkverchk", nextRequest());
        assertNull(nextRequest());
    }

    @Test
    public void withMicroClientOffOnlyTheApkIsChecked() {
        // Requests from the application that was already created are drained, so only the new
        // instance's requests are counted.
        while (nextRequest() != null) {
            // the manifest's application already started
        }
        ShadowSystemProperties.override("debug.galtenor.lebian", "0");
        LBApplication plain = new LBApplication();
        // attachBaseContext is protected and is called through reflection, giving the new instance
        // a base context before onCreate.
        ReflectionHelpers.callInstanceMethod(plain, "attachBaseContext",
                ClassParameter.from(Context.class, app.getBaseContext()));
        plain.onCreate();
        assertEquals("com.galtenor.open.action.apkverchk", nextRequest());
        assertNull(nextRequest());
    }

    @Test
    public void ownOnCreateRunsOnlyInTheMainAndGameProcesses() {
        GameUtil util = GameUtil.getIntance();
        // Here the current process name is the package name itself.
        assertEquals(app.getPackageName(), util.getCurProcessName(app));
        // onCreate runs in the ":platform.gameplugin" process but not in ":bgservice".
        assertTrue(util.execOldOnCreate(app, app.getPackageName() + ":platform.gameplugin"));
        assertTrue(!util.execOldOnCreate(app, app.getPackageName() + ":bgservice"));
    }
}
