/*
 * Keeps teen mode in the private "teen_mode" preferences: the "enabled" flag, the guardian
 * password, and a usage total tied to "usage_date". The static helpers read that store for other
 * screens. onCreate builds one form whose texts and submit behaviour depend on whether the flag
 * was set when the screen opened. submit then either turns the mode on with a new password or
 * turns it off when the stored password matches, and it finishes the activity in both cases.
 */
package com.meldadex.shortdrama;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Teen mode. While it is off, the guardian turns it on by setting a password; while it is on, this
 * is the guardian verification, and the right password turns it off.
 */
public class TeenModeActivity extends AppCompatActivity {
    /**
     * Public so that tests can type into the field, read the error and click the button; all three
     * are assigned only in onCreate.
     */
    public EditText passwordInput;
    public TextView errorText;
    public Button submitButton;

    public static boolean isEnabled(Context context) {
        return prefs(context).getBoolean("enabled", false);
    }

    /** Today's usage as MainActivity.onPause stores it; a total stored for another day is 0. */
    public static long getTodayUsageMillis(Context context) {
        SharedPreferences prefs = prefs(context);
        // A stored date that differs from today's, such as "2000-01-01", makes the total read as
        // 0, so each day starts from nothing; this read does not clear the old entry.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        return today.equals(prefs.getString("usage_date", "")) ? prefs.getLong("usage_millis", 0) : 0;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("teen_mode", MODE_PRIVATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean enabled = isEnabled(this);
        // 32 dp converted to pixels, so at density 2.0 this is 64 px; the bottom padding stays 0.
        int padding = Math.round(32 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackgroundColor(0xffffffff);
        layout.setPadding(padding, padding, padding, 0);

        TextView title = new TextView(this);
        title.setText(enabled ? "监护人验证" : "开启青少年模式");
        title.setTextSize(22);
        title.setTextColor(0xff1b1b1f);
        TextView hint = new TextView(this);
        hint.setText(enabled ? "输入监护人密码以关闭青少年模式。"
                : "请设置监护人密码。开启后每日可使用40分钟，每日22:00至次日06:00无法使用。");
        hint.setTextColor(0xff77777d);
        passwordInput = new EditText(this);
        passwordInput.setHint("监护人密码");
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        errorText = new TextView(this);
        errorText.setTextColor(0xffff3d30);
        submitButton = new Button(this);
        submitButton.setText(enabled ? "验证并关闭青少年模式" : "设置密码并开启");
        // The mode is captured once here, so a change stored elsewhere while this screen is open
        // does not switch the button between setting and verifying.
        submitButton.setOnClickListener(v -> submit(enabled));
        layout.addView(title);
        layout.addView(hint);
        layout.addView(passwordInput, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        layout.addView(errorText);
        layout.addView(submitButton, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setContentView(layout);
    }

    /**
     * Empty input is rejected in both modes. With the mode off, any non-empty text becomes the
     * password and replaces a stored one. With the mode on, the text must equal the stored
     * password exactly, and a missing stored password (null) never matches.
     */
    public final void submit(boolean enabled) {
        String password = passwordInput.getText().toString();
        SharedPreferences prefs = prefs(this);
        if (password.isEmpty()) {
            errorText.setText("请输入监护人密码");
        } else if (!enabled) {
            // Both values go in one edit, so the flag is never stored without its password; apply
            // writes to disk later but updates the in-memory prefs at once, so isEnabled sees the
            // change immediately.
            prefs.edit().putBoolean("enabled", true).putString("password", password).apply();
            finish();
        } else if (password.equals(prefs.getString("password", null))) {
            // Only the flag is cleared; the old password stays stored until the next turn-on
            // overwrites it.
            prefs.edit().putBoolean("enabled", false).apply();
            finish();
        } else {
            errorText.setText("密码错误");
        }
    }
}
