package androidx.core.content.res;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.meldadex.shortdrama.RemoteConfig;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** A background job on the given prefs; action 2 fetches the remote config. */
public final class a implements Runnable {
    private final SharedPreferences prefs;
    private final Runnable callback;
    private final int action;

    public a(SharedPreferences prefs, Runnable callback, int action) {
        this.prefs = prefs;
        this.callback = callback;
        this.action = action;
    }

    @Override
    public void run() {
        if (action == 2) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(RemoteConfig.url).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                try (InputStream in = connection.getInputStream()) {
                    JSONObject config = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    boolean onlyIcpNumber = config.getBoolean("only_icp_number");
                    prefs.edit().putBoolean("only_icp_number", onlyIcpNumber).apply();
                    RemoteConfig.onlyIcpNumber = onlyIcpNumber;
                }
            } catch (Exception e) {
                // Any failure keeps the stored value, which fetchRemoteConfig has already applied.
            }
        }
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
