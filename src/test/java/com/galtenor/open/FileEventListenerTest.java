/*
 * Checks that deleting an installed component file stops the game through VersionManager's file
 * listeners. LBMain first extracts the component, then BGService is created while the main process
 * and the game-plugin process (pid 4242) both look like background processes. Deleting the jar
 * kills only the game process. Deleting the config file kills the current process as well.
 */
package com.galtenor.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import testutil.Await;
import testutil.Device;

@RunWith(RobolectricTestRunner.class)
public class FileEventListenerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Device.delete(new File(Device.DATA));
    }

    /**
     * Builds a running-process entry with an importance level; the constructor takes no
     * importance, so it is set afterwards.
     */
    private static RunningAppProcessInfo process(String name, int pid, int importance) {
        RunningAppProcessInfo info = new RunningAppProcessInfo(name, pid, null);
        info.importance = importance;
        return info;
    }

    @Test
    public void deletedComponentFilesStopTheGame() {
        LBMain main = Robolectric.buildActivity(LBMain.class).setup().get();
        Await.until(main::isFinishing);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(
                process(Device.PKG, Process.myPid(), RunningAppProcessInfo.IMPORTANCE_BACKGROUND),
                process(Device.PKG + ":platform.gameplugin", 4242, RunningAppProcessInfo.IMPORTANCE_BACKGROUND)));
        Robolectric.buildService(BGService.class).create();
        VersionManager vm = VersionManager.getInstance();
        // Two listeners are registered at this point, one reacting to the jar and one to the
        // config file.
        assertEquals(2, vm.listeners.size());

        new File(Device.DATA + "game_res/3rd/jar/game.jar").delete();
        Await.until(() -> ShadowProcess.wasKilled(4242));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        new File(Device.DATA + "game_res/3rd/config/game.cfg").delete();
        Await.until(() -> ShadowProcess.wasKilled(Process.myPid()));
        // The VersionManager instance is shared, so its listeners are reset here and not left for
        // later tests.
        vm.reset();
    }
}
