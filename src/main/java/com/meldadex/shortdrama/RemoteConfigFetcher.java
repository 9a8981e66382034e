package com.meldadex.shortdrama;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

/** Fetches the remote config into the given prefs, then posts the callback to the main thread. */
public final class RemoteConfigFetcher implements Runnable {
    private final SharedPreferences prefs;
    private final Runnable callback;

    public RemoteConfigFetcher(SharedPreferences prefs, Runnable callback) {
        this.prefs = prefs;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            URLConnection connection = new URL(RemoteConfig.url).openConnection();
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
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
