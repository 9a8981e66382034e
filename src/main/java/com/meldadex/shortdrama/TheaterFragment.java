package com.meldadex.shortdrama;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** The 剧场 tab, or with "library" the 观看历史 or 我的收藏 list inside 我的. */
public class TheaterFragment extends WidgetHostFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, parent, savedInstanceState);
        // The window draws under the status bar, so the full-screen tab keeps clear of it; a list
        // embedded in 我的 sits below the profile header already.
        if (!arguments().getBoolean("embedded")) {
            int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            view.setPadding(0, getResources().getDimensionPixelSize(id), 0, 0);
        }
        return view;
    }

    @Override
    public String widgetKind() {
        return arguments().getString("library", "theater");
    }

    private Bundle arguments() {
        return getArguments() == null ? Bundle.EMPTY : getArguments();
    }
}
