/*
 * Robolectric tests of how DeviceInfoManager finds, caches and stores the device id, and of what
 * DeviceInfo gathers. Each test starts with external storage mounted, no /tmp id file,
 * READ_PHONE_STATE granted, a fake IMEI and a fresh init, and tearDown calls release. The
 * assertions expect a stored id to be looked up first in preferences, then in /tmp/.tidbf, then in
 * the sdcard file. The IMEI is expected to be used, and saved, only when none of them holds an id.
 */
package com.renvanex.bfts.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoManagerTest {
    /**
     * A real file on the machine running the tests, so it is deleted in setUp and tearDown to keep
     * one test's id out of the next.
     */
    private static final File TMP_ID = new File("/tmp/.tidbf");
    private Application app;
    private File sdcardId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sdcardId = new File(ResourceUtil.getSdcardPath() + ".tidbf");
        TMP_ID.delete();
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        // The 15-digit id every test expects when no stored id is found.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        DeviceInfoManager.init(app);
    }

    @After
    public void tearDown() {
        DeviceInfoManager.release();
        TMP_ID.delete();
    }

    @Test
    public void newIdIsSavedToPreferencesAndSdcard() throws Exception {
        assertEquals("860000000000001", DeviceInfoManager.getDeviceId(app));
        // Expected true when the id had to be newly made, and false when a stored one was found.
        assertTrue(DeviceInfoManager.isNeedUpdateDeviceInfo());
        assertEquals("860000000000001", ResourceUtil.getPreferences(app, "pref.deviceid.key.bf"));
        assertEquals("860000000000001", new String(Files.readAllBytes(sdcardId.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void storedIdComesFirstAndStaysUntilRelease() throws Exception {
        Files.write(TMP_ID.toPath(), "id-from-tmp".getBytes(StandardCharsets.UTF_8));
        Files.write(sdcardId.toPath(), "id-from-sdcard".getBytes(StandardCharsets.UTF_8));
        // Preferences are still empty, so the /tmp file wins over the sdcard file.
        assertEquals("id-from-tmp", DeviceInfoManager.getDeviceId(app));
        assertFalse(DeviceInfoManager.isNeedUpdateDeviceInfo());

        ResourceUtil.savePreferences(app, "pref.deviceid.key.bf", "id-from-prefs");
        // The found id stays cached, so the new preference only counts after release and a new
        // init, and then it wins over /tmp.
        assertEquals("id-from-tmp", DeviceInfoManager.getDeviceId(app));
        DeviceInfoManager.release();
        DeviceInfoManager.init(app);
        assertEquals("id-from-prefs", DeviceInfoManager.getDeviceId(app));

        TMP_ID.delete();
        // An empty preference value must count as no value, or the sdcard file would never be
        // reached.
        ResourceUtil.savePreferences(app, "pref.deviceid.key.bf", "");
        DeviceInfoManager.release();
        DeviceInfoManager.init(app);
        assertEquals("id-from-sdcard", DeviceInfoManager.getDeviceId(app));
    }

    @Test
    public void emptyIdFileGivesANewId() throws Exception {
        // Files.write does not create missing folders, so the parent is made first.
        sdcardId.getParentFile().mkdirs();
        Files.write(sdcardId.toPath(), new byte[0]);
        assertEquals("860000000000001", DeviceInfoManager.getDeviceId(app));
        assertTrue(DeviceInfoManager.isNeedUpdateDeviceInfo());
        // The empty file is expected to be rewritten with the new id: 15 bytes, the UTF-8 length
        // of 860000000000001.
        assertEquals(15, sdcardId.length());
    }

    @Test
    public void writtenIdIsReadBackAndStoredMixed() throws Exception {
        assertNull(DeviceInfoManager.read(app));
        String id = DeviceInfoManager.getDeviceId(app);
        DeviceInfoManager.write(app);
        assertEquals(id, DeviceInfoManager.read(app));
        // The "device" data must not hold the id as plain text, yet read must turn it back into
        // the same id.
        assertFalse(ResourceUtil.readStringData(app, "device").contains(id));
    }

    @Test
    public void deviceInfoIsGathered() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        DeviceInfo info = new DeviceInfo(app);
        assertEquals(0, info.netChannel);
        assertEquals("860000000000001", info.imei);
        assertEquals("0", info.phoneNumber);
        assertEquals("35", info.osVerInt);
        assertEquals("", info.imsi);
        assertTrue(info.cpuCoresNum > 0);

        // Robolectric's TelephonyManager keeps its own permission switch, separate from the app's,
        // so both are turned off before update rereads and the IMEI is expected to become "".
        shadowOf(app).denyPermissions("android.permission.READ_PHONE_STATE");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        info.update(app);
        assertEquals("", info.imei);
    }
}
