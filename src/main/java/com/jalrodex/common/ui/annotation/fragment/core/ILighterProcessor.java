/*
 * Two-step contract: initContentView builds a fragment's root, then process binds annotations
 * against that root.
 */
package com.jalrodex.common.ui.annotation.fragment.core;

import android.support.v4.app.Fragment;
import android.view.View;

public interface ILighterProcessor {
    View initContentView(Fragment fragment);

    void process(Fragment fragment, View view);
}
