/*
 * Contract for applying annotation-driven setup to a given activity.
 */
package com.jalrodex.common.ui.annotation.activity.core;

import android.app.Activity;

public interface ILighterProcessor {

    public void process(Activity activity);
}
