package com.jalrodex.common.ui.annotation.activity.handler.impl;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.jalrodex.common.ui.annotation.activity.handler.IMethodAnnotationHandler;
import com.jalrodex.common.ui.annotation.common.ViewCache;
import com.jalrodex.common.ui.annotation.common.annotations.OnClickForward;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * Activity side of OnClickForward: a click on the view starts the target activity. The annotated
 * method is never invoked.
 */
public class ClickForwardHandler implements IMethodAnnotationHandler {

    @Override
    public void handle(final Activity activity, Method method, Annotation annotation) {
        final OnClickForward onClickForward = (OnClickForward) annotation;
        int id = onClickForward.value();
        // Prefers the view that ViewById cached and falls back to findViewById.
        View view = ViewCache.get(id);
        if (view == null) {
            view = activity.findViewById(id);
        }
        // Like OnViewClickHandler, a missing view is silently left unbound.
        if (view != null && onClickForward.target() != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(new Intent(activity, onClickForward.target()));
                }
            });
        }
    }
}
