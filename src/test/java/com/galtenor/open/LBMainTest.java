/*
 * Launches LBMain and checks the Intent it ends with, and what the first start leaves on disk and
 * in preferences. The choices seen are starting the installed jar, requesting a download from
 * BGService with the fw action, or opening the game activity directly. Which one happens depends
 * on the network type, the offer's forceFlag, the prompt flag and whether a component was
 * extracted. UpdateService supplies the offered component for each launch.
 */
package com.galtenor.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvanex.HLShiSanShui.R;

import java.io.File;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.UpdateService;
import testutil.Await;
import testutil.Device;

@RunWith(RobolectricTestRunner.class)
public class LBMainTest {
    private static final String JAR = Device.DATA + "game_res/3rd/jar/game.jar";
    private Application app;
    private LBMain main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        UpdateService.start();
        Device.network(ConnectivityManager.TYPE_WIFI);
        // The application's start-up service requests are drained, so that launch() returns
        // LBMain's own Intent.
        while (shadowOf(app).getNextStartedService() != null) {
            // the application's own start-up requests
        }
    }

    @After
    public void tearDown() {
        Device.delete(new File(Device.DATA));
    }

    /** Launches LBMain as the home screen does and returns the Intent that it ends with. */
    private Intent launch() {
        main = Robolectric.buildActivity(LBMain.class).setup().get();
        return Await.nextStarted(app);
    }

    /** A second start, after gameverchk has found version 2 of the installed component. */
    private Intent launchWithUpdate(int network, String forceFlag, boolean promptFlag) throws Exception {
        // Mode 4 is Context.MODE_MULTI_PROCESS. Version 2 at level 1 is what gameverchk stores
        // when it finds an update.
        app.getSharedPreferences("excl_lb_updateInfo", 4).edit().putInt("version", 2).putInt("level", 1).commit();
        app.getSharedPreferences("excl_lb_prompt", 0).edit().putBoolean("gameUpdate", promptFlag).commit();
        UpdateService.components.getJSONObject(0).put("forceFlag", forceFlag);
        Device.network(network);
        return launch();
    }

    @Test
    public void firstStartExtractsAndStartsTheJar() throws Exception {
        Intent start = launch();
        assertEquals(LBMain.ACTION_START_GAME, start.getAction());
        assertEquals(JAR, start.getStringExtra("extra.apk.path"));
        Await.until(main::isFinishing);
        // On the first start the jar comes from the package, so its md5 matches the offer's oldMd5
        // and not the new md5.
        assertEquals(UpdateService.components.getJSONObject(0).getString("oldMd5"),
                GameUtil.getIntance().computeFileMd5(JAR));
        assertTrue(new File(Device.DATA + "gameplugins/game/lib/libgame.so").exists());
        assertEquals("20000", VersionManager.loadConfig(Device.DATA + "game_res/3rd/config/game.cfg").gid);
        assertEquals("20000", app.getSharedPreferences("excl_lb_gameInfo", 4).getString("runningGameId", null));
        assertEquals("10001", GameUtil.getIntance().getClientChId());
        // The overlay archive takes game assets such as notice.txt but leaves out bfts.properties.
        try (ZipFile overlay = new ZipFile(Device.DATA + "game_res/overlay/overlay_res.zip")) {
            assertNotNull(overlay.getEntry("assets/game/notice.txt"));
            assertEquals(null, overlay.getEntry("assets/bfts.properties"));
        }
        assertEquals(100, ((ProgressBar) main.findViewById(R.id.lebian_progress)).getProgress());
    }

    @Test
    public void updateWaitsForWifiUnlessForced() throws Exception {
        launch();
        // On a mobile network with forceFlag "0" the update waits, and the installed jar starts.
        assertEquals(LBMain.ACTION_START_GAME, launchWithUpdate(ConnectivityManager.TYPE_MOBILE, "0", false).getAction());

        // With forceFlag "1" the update is requested even on a mobile network. It is a patch from
        // patchUrl, checked against patchMd5, and nmd5 is the md5 the patched jar must reach.
        Intent update = launchWithUpdate(ConnectivityManager.TYPE_MOBILE, "1", false);
        JSONObject offer = UpdateService.components.getJSONObject(0);
        assertEquals("com.galtenor.open.action.fw", update.getAction());
        assertEquals(0, update.getIntExtra("type", -1));
        assertTrue(update.getBooleanExtra("patch", false));
        assertEquals(offer.getString("patchUrl"), update.getStringExtra("url"));
        assertEquals(offer.getString("patchMd5"), update.getStringExtra("md5"));
        assertEquals(offer.getString("md5"), update.getStringExtra("nmd5"));
        assertEquals("game", update.getStringExtra("lib"));
        // During a download LBMain stays open and shows the downloading status and does not
        // finish.
        assertFalse(main.isFinishing());
        Await.until(() -> main.getString(R.string.lebian_downloading)
                .equals(((TextView) main.findViewById(R.id.lebian_status)).getText().toString()));

        // On Wi-Fi the update is requested even when it is not forced.
        assertEquals("com.galtenor.open.action.fw", launchWithUpdate(ConnectivityManager.TYPE_WIFI, "0", false).getAction());
    }

    @Test
    public void promptFlagOrNoNetworkStartsTheInstalledJar() throws Exception {
        launch();
        // A true prompt flag, or having no network, overrides forceFlag "1", and the installed jar
        // starts.
        assertEquals(LBMain.ACTION_START_GAME, launchWithUpdate(ConnectivityManager.TYPE_WIFI, "1", true).getAction());
        assertEquals(LBMain.ACTION_START_GAME, launchWithUpdate(-1, "1", false).getAction());
    }

    @Test
    public void withoutComponentTheGameIsDownloadedOrItsActivityStarts() throws Exception {
        launch();
        // Once the extraction record is gone, a download on Wi-Fi fetches the whole jar from url,
        // and without network the game activity starts directly.
        app.getSharedPreferences("excl_lb_extractInfo", 4).edit().remove("components").commit();
        Intent download = launchWithUpdate(ConnectivityManager.TYPE_WIFI, "0", false);
        assertFalse(download.getBooleanExtra("patch", true));
        assertEquals(UpdateService.components.getJSONObject(0).getString("url"), download.getStringExtra("url"));

        Intent activity = launchWithUpdate(-1, "0", false);
        assertEquals("com.renvanex.HLShiSanShui.AppActivity", activity.getComponent().getClassName());
    }

    @Test
    public void componentIsStartedFromExternalStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        // When external storage is mounted, the component lives under a hidden folder named after
        // the package there and not in the device data directory.
        assertEquals(Environment.getExternalStorageDirectory() + "/." + Device.PKG + "/game_res/3rd/jar/game.jar",
                launch().getStringExtra("extra.apk.path"));
    }

    @Test
    public void lackOfSpaceIsShownAndFailedExtractionsReleaseTheirWaiters() throws Exception {
        launch();
        GameUtil util = GameUtil.getIntance();
        // These flags mark both extractions as running, so the asserts below show that failing
        // threads clear them.
        util.extracting = true;
        util.assetsing = true;
        // The destinations lie under a regular file, so no directory can be created there and both
        // extractions fail.
        File notADir = File.createTempFile("full", "");
        ExtractThread extract = new ExtractThread(util, "components", app.getPackageResourcePath(),
                notADir.getPath() + "/game_res/");
        ExtractThread overlay = new ExtractThread(util, "overlay", app.getPackageResourcePath(),
                notADir.getPath() + "/game_res/overlay/");
        extract.start();
        overlay.start();
        extract.join();
        overlay.join();
        notADir.delete();
        assertFalse(util.extracting);
        assertFalse(util.isAssetsing());
        // The failure reaches LBMain's status text as a message that starts with "Not enough".
        Await.until(() -> ((TextView) main.findViewById(R.id.lebian_status)).getText().toString().startsWith("Not enough"));
    }
}
