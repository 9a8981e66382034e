/*
 * Builds each tab's view from two static providers, which must be assigned before any fragment
 * creates its view, or onCreateView fails on null. Subclasses change only which widget kind is
 * asked for, as TheaterFragment does from its arguments.
 */
package com.meldadex.shortdrama;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import callbacks.ActivityWidgetProvider;

/** Hosts one content widget, chosen by the "kind" argument, in the provider's container. */
public class WidgetHostFragment extends Fragment {
    public static ActivityWidgetProvider widgetProvider;
    public static ContainerProvider containerProvider;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        FrameLayout container = containerProvider.createContainer(requireContext());
        container.addView(widgetProvider.createWidget(widgetKind()), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        return container;
    }

    /**
     * Needs arguments holding "kind"; TheaterFragment overrides this to read "library" instead.
     */
    public String widgetKind() {
        return getArguments().getString("kind");
    }
}
