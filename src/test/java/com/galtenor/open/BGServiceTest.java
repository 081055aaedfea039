/*
 * Sends start commands to BGService and checks what they produce: installed component jars,
 * notifications, killed processes, stored preferences and file permissions. Most cases first
 * launch LBMain, which extracts version 1. The test then stores version 2 in "excl_lb_updateInfo"
 * and launches again to get the download request that BGService receives. tearDown waits for
 * DownloadComponentService and DownloadManager to go idle before it destroys the service and
 * deletes the data directory. Time-based behaviour is driven by advancing the main looper.
 */
package com.galtenor.open;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.renvanex.HLShiSanShui.R;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import stubs.UpdateService;
import testutil.Await;
import testutil.Device;

@RunWith(RobolectricTestRunner.class)
public class BGServiceTest {
    /**
     * Path where the installed component jar is expected inside the device data directory.
     */
    private static final String JAR = Device.DATA + "game_res/3rd/jar/game.jar";
    private Application app;
    private ServiceController<BGService> controller;
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        UpdateService.start();
        Device.network(ConnectivityManager.TYPE_WIFI);
        // busyCount and busyMessages are static, so they outlive one service instance and are
        // cleared before each test.
        ReflectionHelpers.setStaticField(BGService.class, "busyCount", 0);
        ((Set<?>) ReflectionHelpers.getStaticField(BGService.class, "busyMessages")).clear();
        controller = Robolectric.buildService(BGService.class).create();
    }

    @After
    public void tearDown() {
        // The wait keeps any download still writing from running while the data directory is
        // deleted.
        Await.until(() -> DownloadComponentService.downloadingComponents.isEmpty() && DownloadManager.runningTasks.isEmpty());
        controller.destroy();
        Device.delete(new File(Device.DATA));
    }

    private void command(Intent intent) {
        // Each command gets a new start id, 1, 2, 3 and so on, as separate start requests would.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void command(String action) {
        command(new Intent("com.galtenor.open.action." + action));
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, 0);
    }

    private Intent launch() {
        Robolectric.buildActivity(LBMain.class).setup();
        // Builds LBMain and returns the Intent it starts next, which is the game start or the
        // download request.
        return Await.nextStarted(app);
    }

    /** Installs version 1 as the first start does and returns the launcher's request for version 2. */
    private Intent updateRequest(boolean gameRunning) {
        // Start-up requests from the application are drained, so that the launch intents are not
        // confused with them.
        while (shadowOf(app).getNextStartedService() != null) {
            // the application's start-up requests
        }
        launch();
        if (!gameRunning) {
            // Removing runningGameId makes the second launch treat the game as not running, so the
            // update is applied in place and not staged.
            prefs("excl_lb_gameInfo").edit().remove("runningGameId").commit();
        }
        // This stores version 2 at level 1, so the next launch asks for the update and does not
        // start version 1.
        prefs("excl_lb_updateInfo").edit().putInt("version", 2).putInt("level", 1).commit();
        return launch();
    }

    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are posted asynchronously, so the helper waits until one with this id
        // exists.
        Await.until(() -> shadowOf(manager).getNotification(id) != null);
        return shadowOf(manager).getNotification(id);
    }

    private String errorShown() {
        // The error text is read from the notification with id
        // DownloadComponentService.NOTIFY_ERROR.
        return notification(DownloadComponentService.NOTIFY_ERROR).extras.getString(Notification.EXTRA_TEXT);
    }

    private String md5(String path) {
        return GameUtil.getIntance().computeFileMd5(path);
    }

    @Test
    public void patchUpdateIsInstalledAndAnnounced() throws Exception {
        command(updateRequest(false));
        // Notification 98 announces the finished update. Its content intent starts the game from
        // the updated jar.
        Intent start = shadowOf(notification(98).contentIntent).getSavedIntent();
        assertEquals(LBMain.ACTION_START_GAME, start.getAction());
        assertEquals(JAR, start.getStringExtra("extra.apk.path"));
        assertEquals(UpdateService.components.getJSONObject(0).getString("md5"), md5(JAR));
        assertEquals("2", VersionManager.loadConfig(Device.DATA + "game_res/3rd/config/game.cfg").version);
        // The pending version in updateInfo is removed once the update is installed.
        assertEquals(-1, prefs("excl_lb_updateInfo").getInt("version", -1));
        assertEquals(2, GameUtil.getIntance().getVerCodeFromApk(JAR));
    }

    @Test
    public void wholeJarIsCheckedAgainstItsMd5() throws Exception {
        launch();
        // Without the extracted-components record there is no local jar to patch, so the request
        // asks for the whole jar (patch is false).
        prefs("excl_lb_extractInfo").edit().remove("components").commit();
        prefs("excl_lb_gameInfo").edit().remove("runningGameId").commit();
        Intent download = updateRequest(false);
        assertFalse(download.getBooleanExtra("patch", true));

        // A wrong md5 for the whole file makes the download fail with the MD5-mismatch message.
        command(new Intent(download).putExtra("md5", "0123456789abcdef0123456789abcdef"));
        assertEquals(app.getString(R.string.lebian_MD5_mismatch), errorShown());
        // The service has to be idle again before the correct request is sent.
        Await.until(() -> !BGService.isBusy());
        command(download);
        notification(98);
        assertEquals(UpdateService.components.getJSONObject(0).getString("md5"), md5(JAR));
    }

    @Test
    public void patchNeedsItsSourceJar() throws Exception {
        Intent update = updateRequest(false);
        // After overwriting the installed jar its md5 no longer matches the patch's source, so the
        // update stops with the original-file mismatch message.
        Files.write(Paths.get(JAR), "not the jar that the patch is for".getBytes());
        command(update);
        assertEquals(app.getString(R.string.lebian_MD5_of_original_file_mismatch), errorShown());
    }

    @Test
    public void updateIsStagedWhileTheGameRunsThenConveyed() throws Exception {
        command(updateRequest(true));
        notification(98);
        // While the game runs, the installed jar keeps the old md5 and the new jar waits under
        // ready/.
        assertEquals(UpdateService.components.getJSONObject(0).getString("oldMd5"), md5(JAR));
        String ready = Device.DATA + "game_res/3rd/ready/jar/game.jar";
        assertEquals(UpdateService.components.getJSONObject(0).getString("md5"), md5(ready));
        // A game-plugin process with pid 4242 is made to look like it is running, so that
        // conveying the update has a process to kill.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(
                new RunningAppProcessInfo(Device.PKG + ":platform.gameplugin", 4242, null)));

        // The fw action with type 1 kills the game process, moves the ready jar over the installed
        // one, and removes the ready copy.
        command(new Intent("com.galtenor.open.action.fw").putExtra("type", 1));
        assertTrue(ShadowProcess.wasKilled(4242));
        assertEquals(UpdateService.components.getJSONObject(0).getString("md5"), md5(JAR));
        assertFalse(new File(ready).exists());
        // After a second of looper time the service starts the game again with the installed jar's
        // path.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Await.until(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(JAR, shadowOf(app).getNextStartedService().getStringExtra("extra.apk.path"));
    }

    @Test
    public void gameLeftInTheBackgroundIsStoppedAfterThreeChecks() {
        command(updateRequest(true));
        notification(98);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Arrays.asList(new RunningAppProcessInfo(Device.PKG + ":platform.gameplugin", 4242, null)));
        RunningTaskInfo top = new RunningTaskInfo();
        top.topActivity = new ComponentName(Device.PKG, "com.renvanex.HLShiSanShui.AppActivity");
        shadowOf(am).setTasks(Arrays.asList(top));
        // While the game's activity is the top task, 16 minutes pass and the game process is still
        // alive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        assertFalse(ShadowProcess.wasKilled(4242));

        shadowOf(am).setTasks(Arrays.asList());
        // Once no task is on top, another 16 minutes are enough for the process to be killed.
        // runningGameId is cleared and selfKill is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        assertTrue(ShadowProcess.wasKilled(4242));
        assertEquals(null, prefs("excl_lb_gameInfo").getString("runningGameId", null));
        assertTrue(prefs("excl_lb_gameInfo").getBoolean("selfKill", false));
    }

    @Test
    public void newApkGoesToTheInstallerAndShellIntoThePlatformCache() throws Exception {
        // An apkverchk command downloads the new package and opens the installer with the
        // package-archive type. It also ends with shell version "3" and platform.cfg in the
        // platform cache.
        command("apkverchk");
        Await.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/app-2.apk")),
                Files.readAllBytes(Paths.get(install.getData().getPath())));
        Await.until(() -> "3".equals(GameUtil.getIntance().getShellVersion()));
        assertTrue(new File(Device.DATA + ".platformcache/platform.cfg").exists());
    }

    /**
     * Returns the permission string, for example "rwxr-xr-x". IOException is wrapped so that the
     * call can sit inside an Await.until condition.
     */
    private static String mode(String path) {
        try {
            return PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get(path)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void unfinishedApkDownloadResumesAndOthersCannotWriteIt() throws Exception {
        byte[] apk = Files.readAllBytes(Paths.get("stubs/files/app-2.apk"));
        new File(Device.DATA + "apk").mkdirs();
        // Only the first 100 bytes of the package are present, and both the directory and the file
        // are writable by everyone.
        Files.write(Paths.get(Device.DATA + "apk/apk-2.apk"), Arrays.copyOf(apk, 100));
        Files.setPosixFilePermissions(Paths.get(Device.DATA + "apk"), PosixFilePermissions.fromString("rwxrwxrwx"));
        Files.setPosixFilePermissions(Paths.get(Device.DATA + "apk/apk-2.apk"), PosixFilePermissions.fromString("rw-rw-rw-"));
        // The preferences describe an unfinished download of version 2 from the first package URL,
        // which dmchk picks up.
        prefs("excl_lb_kxqp").edit().putString("apkDownloadStatusOpen", "downloading")
                .putString("apkUrl", UpdateService.packages.getJSONObject(0).getString("url"))
                .putString("apkVersion", "2").commit();
        command("dmchk");
        Await.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertArrayEquals(apk, Files.readAllBytes(Paths.get(Device.DATA + "apk/apk-2.apk")));
        assertEquals("done", prefs("excl_lb_kxqp").getString("apkDownloadStatusOpen", null));
        // After resuming, the directory becomes rwxr-xr-x and the file rw-r--r--, so group and
        // others lose write access.
        Await.until(() -> mode(Device.DATA + "apk").equals("rwxr-xr-x") && mode(Device.DATA + "apk/apk-2.apk").equals("rw-r--r--"));
    }

    @Test
    public void versionCheckWaitsForTheNetwork() {
        // A network type of -1 gives no connection, so the check is held as pendingCheck and no
        // version is stored.
        Device.network(-1);
        command("gameverchk");
        Await.until(() -> controller.get().pendingCheck && !BGService.isBusy());
        assertEquals(-1, prefs("excl_lb_updateInfo").getInt("version", -1));

        Device.network(ConnectivityManager.TYPE_WIFI);
        // The connectivity broadcast, with Wi-Fi now available, runs the held check, which stores
        // version 2 at level 1.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Await.until(() -> prefs("excl_lb_updateInfo").getInt("version", -1) == 2);
        assertEquals(1, prefs("excl_lb_updateInfo").getInt("level", -1));
    }

    /**
     * Moves the main looper one second ahead and returns true, so each poll of a condition also
     * advances time.
     */
    private boolean afterASecond() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return true;
    }

    @Test
    public void idleServiceStopsItself() {
        command("gameverchk");
        Await.until(() -> prefs("excl_lb_updateInfo").getInt("version", -1) == 2);
        // After its check the service stops itself, and then the process with the current pid is
        // killed.
        Await.until(() -> afterASecond() && shadowOf(controller.get()).isStoppedBySelf());
        Await.until(() -> afterASecond() && ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
