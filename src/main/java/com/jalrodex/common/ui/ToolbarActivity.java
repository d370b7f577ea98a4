/*
 * Adds a Toolbar action bar on top of BaseActivity. Its beforeSuperOnCreate hook inflates the
 * toolbar layout into the base frame and redirects contentLayout to that layout's content area, so
 * later setContentView calls land under the toolbar. The subclass configures the toolbar before it
 * becomes the action bar, and the navigation button finishes the activity.
 */
package com.jalrodex.common.ui;

import android.support.v7.widget.Toolbar;
import android.view.View;

import com.jalrodex.common.R;

public abstract class ToolbarActivity extends BaseActivity{
    protected Toolbar toolbar;
    @Override
    protected void beforeSuperOnCreate() {
        // Must run while contentLayout is still the base frame, so the toolbar layout is inflated
        // into it before the reassignment below.
        setContentView(R.layout.layout_tool_bar);
        toolbar = getViewById(R.id.toolbar);
        contentLayout = getViewById(R.id.toolbar_layout_content);
        setupToolbar();
        setSupportActionBar(toolbar);
        enableHomeButton();
    }

    protected abstract void setupToolbar();

    protected void enableHomeButton() {
        // getSupportActionBar is non-null only after setSupportActionBar, so enableHomeButton and
        // disableHomeButton must be called after that.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    protected void disableHomeButton() {
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }
}
