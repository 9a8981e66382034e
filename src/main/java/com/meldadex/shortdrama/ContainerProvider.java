package com.meldadex.shortdrama;

import android.content.Context;
import android.widget.FrameLayout;

/** The container provider: gives a hosting fragment the layout that its content widget goes into. */
public final class ContainerProvider {
    public static final ContainerProvider INSTANCE = new ContainerProvider();

    public FrameLayout createContainer(Context context) {
        return new FrameLayout(context);
    }
}
