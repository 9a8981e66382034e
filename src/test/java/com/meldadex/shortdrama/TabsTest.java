/*
 * Checks each bottom tab's content by the text of the widget its fragment hosts, which names the
 * kind asked for. It covers home only with personalization stored, theater below the status bar,
 * history and favorites inside the 我的 tab, and the intent sent by the settings button.
 */
package com.meldadex.shortdrama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;

public class TabsTest extends AppTest {
    @Test
    public void homeTabShowsHomeWidgetOnlyWithPersonalization() {
        // Stored before launch, so the home fragment is created, and the personalization prompt
        // and the placeholder stay away.
        prefs("privacy_consent").edit().putBoolean("personalized_recommendations", true).commit();
        MainActivity activity = launchConsented();
        assertTrue(activity.homeFragment.isVisible());
        assertEquals("内容组件：home", widgetText(activity.homeFragment));
    }

    @Test
    public void homeTabShowsPlaceholderWithoutPersonalization() {
        MainActivity activity = launchConsented();
        assertNull(activity.homeFragment);
        assertEquals(View.VISIBLE, activity.sdkStatusText.getVisibility());
        assertEquals("开启个性化推荐后观看首页内容", activity.sdkStatusText.getText().toString());
    }

    @Test
    public void theaterTabShowsTheaterWidgetBelowTheStatusBar() {
        MainActivity activity = launchConsented();
        click(activity.theaterTab);
        assertTrue(activity.theaterFragment.isVisible());
        assertEquals("内容组件：theater", widgetText(activity.theaterFragment));
        // A top padding above 0 comes from the status bar height that TheaterFragment applies when
        // the fragment is not embedded; the embedded library list below expects 0.
        assertTrue(activity.theaterFragment.getView().getPaddingTop() > 0);
    }

    @Test
    public void mineTabSwitchesBetweenHistoryAndFavorites() {
        MainActivity activity = launchConsented();
        click(activity.mineTab);
        assertEquals("内容组件：history", widgetText(activity.libraryFragment));
        assertEquals(0, activity.libraryFragment.getView().getPaddingTop());
        // The 我的收藏 entry is found by its exact text inside the profile header; after the click,
        // the same libraryFragment field shows favorites.
        click(findText(activity.profileHeader, "我的收藏"));
        assertEquals("内容组件：favorites", widgetText(activity.libraryFragment));
        assertTrue(activity.libraryFragment.isVisible());
    }

    @Test
    public void settingsButtonOpensTheAppDetails() {
        MainActivity activity = launchConsented();
        click(activity.mineTab);
        // The button carries no text, so it is found by its content description.
        click(find(activity.profileHeader, v -> "设置".equals(String.valueOf(v.getContentDescription()))));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The data URI names this app's package, so the details page opened is this app's own.
        assertEquals("package:com.meldadex.shortdrama", started.getDataString());
    }
}
