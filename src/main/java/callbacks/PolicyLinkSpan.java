package callbacks;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.meldadex.shortdrama.R;

/** A link in the consent dialog that opens the privacy policy or the user agreement over it. */
public final class PolicyLinkSpan extends ClickableSpan {
    private final Context context;
    private final boolean privacyPolicy;

    public PolicyLinkSpan(Context context, boolean privacyPolicy) {
        this.context = context;
        this.privacyPolicy = privacyPolicy;
    }

    @Override
    public void onClick(View widget) {
        new AlertDialog.Builder(context)
                .setTitle(privacyPolicy ? "隐私政策" : "用户协议")
                .setMessage(privacyPolicy ? R.string.privacy_policy : R.string.user_agreement)
                .setPositiveButton("关闭", null)
                .show();
    }
}
