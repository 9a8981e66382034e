package androidx.appcompat.widget;

import com.meldadex.shortdrama.MainActivity;

/** A task that MainActivity posts; action 3 shows the personalization prompt. */
public final class a implements Runnable {
    private final MainActivity activity;
    private final int action;

    public a(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void run() {
        if (action == 3) {
            activity.showPersonalizationDialog();
        }
    }
}
