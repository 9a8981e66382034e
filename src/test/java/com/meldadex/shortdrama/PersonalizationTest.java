/*
 * Covers the personalization prompt that follows consent and the two policy links in the consent
 * dialog's message. Allowing stores personalized_recommendations true and adds the home fragment.
 * Declining stores false, leaves the fragment null and keeps the status text visible.
 */
package com.meldadex.shortdrama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;

import callbacks.PolicyLinkSpan;

public class PersonalizationTest extends AppTest {
    @Test
    public void allowingTurnsOnTheHomeTab() {
        MainActivity activity = launchConsented();
        assertTrue(activity.personalizationDialog.isShowing());
        click(activity.personalizationDialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(prefs("privacy_consent").getBoolean("personalized_recommendations", false));
        assertTrue(activity.homeFragment.isAdded());
        assertEquals(View.GONE, activity.sdkStatusText.getVisibility());
    }

    @Test
    public void decliningKeepsThePlaceholder() {
        MainActivity activity = launchConsented();
        click(activity.personalizationDialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(prefs("privacy_consent").getBoolean("personalized_recommendations", true));
        assertNull(activity.homeFragment);
        assertEquals(View.VISIBLE, activity.sdkStatusText.getVisibility());
    }

    @Test
    public void policyLinksOpenTheirDocumentsOverTheConsentDialog() {
        // A plain launch without stored consent, so the consent dialog is the latest dialog.
        MainActivity activity = launch();
        AlertDialog consent = latestDialog();
        TextView message = consent.findViewById(android.R.id.message);
        Spanned text = (Spanned) message.getText();
        // Each span is clicked directly rather than by touch, and the document dialog it opens
        // becomes the latest one. The span's own label picks which string is expected, so the test
        // checks that each link opens the document matching its label.
        for (PolicyLinkSpan span : text.getSpans(0, text.length(), PolicyLinkSpan.class)) {
            String title = text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
            span.onClick(message);
            TextView document = latestDialog().findViewById(android.R.id.message);
            int expected = title.equals("《隐私政策》") ? R.string.privacy_policy : R.string.user_agreement;
            assertEquals(activity.getString(expected), document.getText().toString());
        }
        // Exactly two links exist, and the consent dialog is still showing, because the documents
        // open over it rather than replacing it.
        assertEquals(2, text.getSpans(0, text.length(), PolicyLinkSpan.class).length);
        assertTrue(consent.isShowing());
    }
}
