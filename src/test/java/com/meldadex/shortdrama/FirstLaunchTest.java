/*
 * Covers start-up: the consent dialog on a fresh install, what agreeing and disagreeing do,
 * skipping the dialog when consent is stored, and falling back to the stored remote config when
 * the config server cannot be reached.
 */
package com.meldadex.shortdrama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;

public class FirstLaunchTest extends AppTest {
    @Test
    public void agreeingStoresConsentFetchesConfigAndShowsMainScreen() {
        MainActivity activity = launch();
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        idleUntil(() -> activity.mainReady);
        // Agreeing stores consent version 10, and the fetch from the local server stores
        // only_icp_number false in both the prefs and RemoteConfig; the defaults of 0 and true
        // make a missing write fail.
        assertEquals(10, prefs("privacy_consent").getInt("version", 0));
        assertFalse(prefs("remote_config").getBoolean("only_icp_number", true));
        assertFalse(RemoteConfig.onlyIcpNumber);
        assertEquals(View.GONE, activity.splashView.getVisibility());
        assertEquals(View.VISIBLE, activity.tabBar.getVisibility());
    }

    @Test
    public void disagreeingFinishes() {
        MainActivity activity = launch();
        click(latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedConsentSkipsTheDialog() {
        // Personalization stored too, so that the personalization prompt stays away as well.
        prefs("privacy_consent").edit().putBoolean("personalized_recommendations", true).commit();
        MainActivity activity = launchConsented();
        assertNull(latestDialog());
        assertEquals(View.VISIBLE, activity.tabBar.getVisibility());
    }

    @Test
    public void serverDownKeepsStoredConfigAndShowsMainScreen() {
        // True is stored first and the server is then stopped, so finding true after launch shows
        // that the failed fetch left the stored value in place, and that the main screen still
        // appears.
        prefs("remote_config").edit().putBoolean("only_icp_number", true).commit();
        server.stop(0);
        MainActivity activity = launchConsented();
        assertTrue(prefs("remote_config").getBoolean("only_icp_number", false));
        assertTrue(RemoteConfig.onlyIcpNumber);
        assertEquals(View.VISIBLE, activity.tabBar.getVisibility());
    }
}
