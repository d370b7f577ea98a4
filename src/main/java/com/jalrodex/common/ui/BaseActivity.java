/*
 * Makes subclass layouts load inside a shared frame. onCreate installs the base layout and finds
 * contentLayout before the superclass onCreate runs. The setContentView overrides then add views
 * into that frame instead of replacing the window content.
 */
package com.jalrodex.common.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalrodex.common.R;
import com.jalrodex.common.ui.annotation.activity.AnnotationActivity;

public class BaseActivity extends AnnotationActivity {
    protected FrameLayout contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Calls super.setContentView, the only call that replaces the whole window content; the
        // overrides below only add children to contentLayout.
        super.setContentView(R.layout.layout_base_activity);
        contentLayout = getViewById(R.id.base_root_layout);
        // The hook runs with contentLayout already found but before the superclass onCreate, so a
        // subclass can point contentLayout elsewhere first, as ToolbarActivity does.
        beforeSuperOnCreate();
        super.onCreate(savedInstanceState);
    }

    protected void beforeSuperOnCreate() {

    }

    @Override
    public void setContentView(int layoutResID) {
        LayoutInflater.from(this).inflate(layoutResID, contentLayout, true);
    }

    @Override
    public void setContentView(View view) {
        contentLayout.addView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        contentLayout.addView(view, params);
    }

}
