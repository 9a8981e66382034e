package android.support.v4.media;

import android.content.Context;
import android.widget.FrameLayout;

/** The container provider: gives a hosting fragment the layout that its content widget goes into. */
public final class a {
    public static final a a = new a();

    public FrameLayout createContainer(Context context) {
        return new FrameLayout(context);
    }
}
