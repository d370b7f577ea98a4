/*
 * Invokes the annotated fragment method on the activity's UI thread once, at binding time, rather
 * than in response to any event.
 */
package com.jalrodex.common.ui.annotation.fragment.handler.impl;

import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.jalrodex.common.ui.annotation.common.ReflectionUtil;
import com.jalrodex.common.ui.annotation.fragment.handler.IMethodAnnotationHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public class RunOnUIThreadHandler implements IMethodAnnotationHandler {
    private static final String TAG = "RunOnUIThreadHandler";

    @Override
    public void handler(final Fragment fragment, View v, final Method method, Annotation annotation) {
        Log.d(TAG, "handler");
        // getActivity must be non-null here; on the UI thread the runnable runs immediately,
        // otherwise it is queued.
        fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "RunOnUIThread Handler==>");
                    ReflectionUtil.invoke(method, fragment);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
