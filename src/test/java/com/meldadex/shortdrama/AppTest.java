/*
 * Base for the app's Robolectric tests. Before each test, a local HTTP server on a free port
 * starts answering /config.json, and RemoteConfig.url is pointed at it, so the start-up config
 * fetch runs against it; after each test the server stops. The helpers launch MainActivity, seed
 * shared preferences, drive the main looper until work posted from the fetch thread lands, and
 * search view trees by predicate or by text.
 */
package com.meldadex.shortdrama;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Launches MainActivity against a local config server that answers only_icp_number false. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public HttpServer server;
    public ActivityController<MainActivity> controller;

    @Before
    public void startConfigServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config.json", exchange -> {
            byte[] body = "{\"only_icp_number\": false}".getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 body, which equals the character count
            // here because the JSON is plain ASCII.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // RemoteConfig.url is static, so it must be set before launch; it keeps this port after
        // stopConfigServer until the next test's setup replaces it.
        RemoteConfig.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/config.json";
    }

    @After
    public void stopConfigServer() {
        server.stop(0);
    }

    public MainActivity launch() {
        // setup() drives the activity through create, start and resume; the controller is kept so
        // that tests can pause and resume it later.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Launches with consent stored and waits for the main screen. */
    public MainActivity launchConsented() {
        // Version 10 is what the first-launch test finds stored after agreeing, so storing it here
        // makes the launch skip the consent dialog; commit writes synchronously, so the value is
        // in place before launch.
        prefs("privacy_consent").edit().putInt("version", 10).commit();
        MainActivity activity = launch();
        idleUntil(() -> activity.mainReady);
        return activity;
    }

    public static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, for work posted from other threads. */
    public static void idleUntil(BooleanSupplier condition) {
        // At most 500 rounds of a 10 ms sleep plus an idle, about five seconds in all; if the
        // condition is still false, the loop simply returns and leaves the caller's assertions to
        // fail.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void click(View view) {
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Depth-first, testing a parent before its children, and returning the first match or null.
     */
    public static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static View findText(View view, String text) {
        return find(view, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** What the content SDK stand-in's widget in the fragment shows. */
    public static String widgetText(Fragment fragment) {
        // Expects the fragment's root to be the container with the widget as its first child, as
        // WidgetHostFragment builds it.
        return ((TextView) ((ViewGroup) fragment.getView()).getChildAt(0)).getText().toString();
    }
}
