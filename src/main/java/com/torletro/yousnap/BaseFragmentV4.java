package com.torletro.yousnap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the app's support fragments. A fragment with no content view (the retained, headless
 * ones) looks its views up in its activity.
 */
public class BaseFragmentV4 extends Fragment {

    /**
     * The layout to inflate, or 0 for a fragment without a view.
     */
    protected int getContentViewId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int id = getContentViewId();
        return id == 0 ? null : inflater.inflate(id, container, false);
    }

    public View findViewById(int id) {
        View root = getView();
        View view = root == null ? null : root.findViewById(id);
        if (view == null && getActivity() != null)
            view = getActivity().findViewById(id);
        return view;
    }

    public void runOnUiThread(Runnable runnable) {
        if (getActivity() != null)
            getActivity().runOnUiThread(runnable);
    }

    public void finish() {
        if (getActivity() != null)
            getActivity().finish();
    }
}
