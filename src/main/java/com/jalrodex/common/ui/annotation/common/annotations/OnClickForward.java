/*
 * Runtime method annotation pairing a view id with an activity class that is started when that
 * view is clicked.
 */
package com.jalrodex.common.ui.annotation.common.annotations;

import android.app.Activity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnClickForward {
    int value();

    Class<? extends Activity> target();
}
