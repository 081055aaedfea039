/*
 * Sets the network state that Robolectric's ConnectivityManager reports, and deletes folders
 * recursively.
 */
package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the device does for the launcher's tests: its network and its /data/data folder. */
public final class Device {
    public static final String PKG = "com.renvanex.HLShiSanShui";
    public static final String DATA = "/data/data/" + PKG + "/";

    /** Connects wifi, mobile data, or nothing when type is -1. */
    public static void network(int type) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type leaves no active network; any other type becomes a connected network of
        // that type.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        // The wifi slot is set as well: to the active info when that is wifi, and otherwise to a
        // disconnected wifi. This way a direct TYPE_WIFI query agrees with the active network.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, type == ConnectivityManager.TYPE_WIFI ? info : wifi);
    }

    public static void delete(File file) {
        // Children are deleted first because File.delete fails on a folder that is not empty.
        // listFiles gives null for a file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
