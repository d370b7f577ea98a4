/*
 * Binds an OnLongClick-annotated method as a long-click listener, reusing the parent's structure
 * but overriding both the annotation read and the bind step.
 */
package com.jalrodex.common.ui.annotation.activity.handler.impl;

import android.app.Activity;
import android.view.View;

import com.jalrodex.common.ui.annotation.common.ReflectionUtil;
import com.jalrodex.common.ui.annotation.common.ViewCache;
import com.jalrodex.common.ui.annotation.common.annotations.OnLongClick;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public class OnViewLongClickHandler extends OnViewClickHandler {

    @Override
    public void handle(Activity activity, Method method, Annotation annotation) {
        // The cast relies on registration under OnLongClick.class, and a plain OnClick annotation
        // here would throw ClassCastException.
        OnLongClick onLongClick = (OnLongClick) annotation;
        int id = onLongClick.value();
        handleEachView(activity, method, id);
    }

    @Override
    protected void handleEachView(final Activity activity, final Method method, int id) {
        // The lookup order is the same as the parent's: cached view first, then findViewById.
        View view = ViewCache.get(id);

        if (null == view) {
            view = activity.findViewById(id);
        }

        if (view != null) {
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        ReflectionUtil.invoke(method, activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Returning false marks the long click as not consumed, so a click listener on
                    // the same view may also fire when the touch ends.
                    return false;
                }
            });
        }
    }

}
