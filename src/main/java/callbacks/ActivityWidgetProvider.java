package callbacks;

import android.view.View;

import com.meldadex.shortdrama.MainActivity;

import contentsdk.ContentSdk;

/** Creates the content SDK's widgets in the activity's context. */
public final class ActivityWidgetProvider {
    private final MainActivity activity;

    public ActivityWidgetProvider(MainActivity activity) {
        this.activity = activity;
    }

    /** The widget for a kind: home, theater, history or favorites. */
    public View createWidget(String kind) {
        return ContentSdk.createWidget(activity, kind);
    }
}
