/*
 * Robolectric tests of HttpHelper: how post results from the local TaskService reach an
 * HttpListener, and when getProxy uses the proxy in the http.proxyHost and http.proxyPort
 * properties.
 */
package com.renvanex.bfts.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.TaskService;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // System properties are JVM-wide, so they are cleared to keep them out of later tests.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private String post(String url) {
        // The array carries the listener's result out. It is read as soon as post returns, so null
        // comes back unless post calls the listener before returning.
        final String[] got = new String[1];
        new HttpHelper(app).post(new HttpListener() {
            public void onSuccess(int resultCode, String data) {
                got[0] = "success " + resultCode;
            }

            public void onFail(int resultCode, String message) {
                got[0] = "fail " + resultCode;
            }
        }, url, "not json");
        return got[0];
    }

    @Test
    public void serverErrorUnknownPathAndNoServerAreReportedAsFailure() throws Exception {
        TaskService.start();
        // TaskService answers the body "not json" with 500. Its server has no context for
        // /api/none, so the JDK server answers 404. Nothing listens on 7079, and the listener is
        // expected to get -1.
        assertEquals("fail 500", post("http://task-service.example:7070/api/tasks"));
        assertEquals("fail 404", post("http://task-service.example:7070/api/none"));
        assertEquals("fail -1", post("http://task-service.example:7079/api/tasks"));
    }

    private void connect(int type, String extraInfo) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(info).setExtraInfo(extraInfo);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    @Test
    public void onlyCmwapGoesThroughTheProxy() {
        System.setProperty("http.proxyHost", "10.0.0.172");
        System.setProperty("http.proxyPort", "80");
        connect(ConnectivityManager.TYPE_MOBILE, "cmwap");
        Proxy proxy = new HttpHelper(app).getProxy();
        assertEquals(new InetSocketAddress("10.0.0.172", 80), proxy.address());

        // Only mobile with cmwap gets a proxy; cmnet on mobile and cmwap on wifi both give null.
        connect(ConnectivityManager.TYPE_MOBILE, "cmnet");
        assertNull(new HttpHelper(app).getProxy());
        connect(ConnectivityManager.TYPE_WIFI, "cmwap");
        assertNull(new HttpHelper(app).getProxy());
    }
}
