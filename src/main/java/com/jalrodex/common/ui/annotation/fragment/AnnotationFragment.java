/*
 * Base fragment whose view comes from its ContentView annotation, with annotated fields and
 * methods bound before the view is returned.
 */
package com.jalrodex.common.ui.annotation.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrodex.common.ui.annotation.common.ViewCache;

public abstract class AnnotationFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = FragmentLighter.getAnnotationProcessor().initContentView(this);
        FragmentLighter.getAnnotationProcessor().process(this, v);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The cache is static, so this drops every fragment's cached views, not just this one's.
        ViewCache.clear();
    }
}
