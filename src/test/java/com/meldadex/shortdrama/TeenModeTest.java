/*
 * Tests teen mode both through TeenModeActivity's form and through MainActivity's use of the same
 * teen_mode prefs. Each test starts from the prefs it seeds itself. storeTeenMode turns the mode
 * on with password 1234 and records a usage total for today.
 */
package com.meldadex.shortdrama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TeenModeTest extends AppTest {
    /**
     * Formatted with the same pattern and locale as getTodayUsageMillis, so seeded totals count as
     * today's.
     */
    static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());

    /**
     * Each call builds a new activity, which reads the stored mode in onCreate, so it sets or
     * verifies according to what earlier calls stored.
     */
    static TeenModeActivity submit(String password) {
        TeenModeActivity activity = Robolectric.buildActivity(TeenModeActivity.class).setup().get();
        activity.passwordInput.setText(password);
        click(activity.submitButton);
        return activity;
    }

    static void storeTeenMode(long usedToday) {
        prefs("teen_mode").edit().putBoolean("enabled", true).putString("password", "1234")
                .putString("usage_date", TODAY).putLong("usage_millis", usedToday).commit();
    }

    @Test
    public void turningOnNeedsAPassword() {
        TeenModeActivity empty = submit("");
        assertEquals("请输入监护人密码", empty.errorText.getText().toString());
        // isEnabled needs only a Context, so the finished or failed activity still serves to read
        // the shared store.
        assertFalse(TeenModeActivity.isEnabled(empty));
        assertTrue(submit("1234").isFinishing());
        assertTrue(TeenModeActivity.isEnabled(empty));
    }

    @Test
    public void onlyTheRightPasswordTurnsItOff() {
        storeTeenMode(0);
        TeenModeActivity wrong = submit("9999");
        assertEquals("密码错误", wrong.errorText.getText().toString());
        assertTrue(TeenModeActivity.isEnabled(wrong));
        assertTrue(submit("1234").isFinishing());
        assertFalse(TeenModeActivity.isEnabled(wrong));
    }

    @Test
    public void limitDialogLeadsToGuardianVerification() {
        // 2,400,000 ms is 40 minutes, the daily allowance that the hint text names, so the launch
        // is expected to show the limit dialog.
        storeTeenMode(2400000L);
        MainActivity activity = launchConsented();
        assertTrue(activity.teenLimitDialog.isShowing());
        click(activity.teenLimitDialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(TeenModeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pauseAddsTheSessionToTodayOnly() {
        storeTeenMode(1000);
        MainActivity activity = launchConsented();
        // Moving the session start back by 60 s makes pause add at least 60,000 ms to the seeded
        // 1,000, giving at least 61,000.
        activity.usageStartMillis = System.currentTimeMillis() - 60000;
        controller.pause();
        assertTrue(TeenModeActivity.getTodayUsageMillis(activity) >= 61000);

        // An old date carrying a full day's total must read as 0 today. The next pause must then
        // start from 0, so the result is one session, not 2,400,000 plus that session.
        prefs("teen_mode").edit().putString("usage_date", "2000-01-01").putLong("usage_millis", 2400000L).commit();
        assertEquals(0, TeenModeActivity.getTodayUsageMillis(activity));
        controller.resume();
        activity.usageStartMillis = System.currentTimeMillis() - 60000;
        controller.pause();
        long used = TeenModeActivity.getTodayUsageMillis(activity);
        assertTrue(used >= 60000 && used < 2400000L);
    }

    @Test
    public void comingBackAfterTheGuardianTurnedItOff() {
        // Starts over the limit with the mode on, then turns the mode off while the activity is
        // paused; on resume, the limit dialog must be gone and the header must show the normal
        // profile text.
        storeTeenMode(2400000L);
        MainActivity activity = launchConsented();
        assertNotNull(findText(activity.profileHeader, "青少年模式已开启"));
        controller.pause();
        prefs("teen_mode").edit().putBoolean("enabled", false).commit();
        controller.resume();
        shadowOf(activity.getMainLooper()).idle();
        assertNull(activity.teenLimitDialog);
        assertNotNull(findText(activity.profileHeader, "短剧观众 · 本机用户"));
    }
}
