/*
 * Runs a RunOnUIThread-annotated method on the activity's UI thread at processing time, not in
 * response to a view event.
 */
package com.jalrodex.common.ui.annotation.activity.handler.impl;

import android.app.Activity;

import com.jalrodex.common.ui.annotation.activity.handler.IMethodAnnotationHandler;
import com.jalrodex.common.ui.annotation.common.ReflectionUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public class RunOnUIThreadHandler implements IMethodAnnotationHandler {

    @Override
    public void handle(final Activity activity, final Method method, Annotation annotation) {
        // Activity.runOnUiThread runs the action at once if called on the UI thread, and otherwise
        // posts it to that thread's queue.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception from the reflective call is printed and swallowed, so it does
                    // not escape the Runnable.
                    ReflectionUtil.invoke(method, activity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
