/*
 * Binds an OnClick-annotated method as the click listener of the view with the annotation's id.
 */
package com.jalrodex.common.ui.annotation.activity.handler.impl;

import android.app.Activity;
import android.view.View;

import com.jalrodex.common.ui.annotation.activity.handler.IMethodAnnotationHandler;
import com.jalrodex.common.ui.annotation.common.ReflectionUtil;
import com.jalrodex.common.ui.annotation.common.ViewCache;
import com.jalrodex.common.ui.annotation.common.annotations.OnClick;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public class OnViewClickHandler implements IMethodAnnotationHandler {

    @Override
    public void handle(Activity activity, Method method, Annotation annotation) {
        OnClick onClick = (OnClick) annotation;
        int id = onClick.value();
        handleEachView(activity, method, id);
    }

    protected void handleEachView(final Activity activity, final Method method, int id) {
        // The cache is tried first, since it holds views ViewByIdHandler stored during the field
        // pass, and findViewById is the fallback.
        View view = ViewCache.get(id);

        if (null == view) {
            view = activity.findViewById(id);
        }

        // If no view is found, no listener is set and no error is raised.
        if (view != null) {
            // This replaces any click listener already set, so two OnClick methods for one id
            // leave only one bound.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // ReflectionUtil.invoke is given only the method and the activity, not the
                        // clicked view, and any exception is printed and swallowed.
                        ReflectionUtil.invoke(method, activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
