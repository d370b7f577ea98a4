package com.jalrodex.common.ui.annotation.fragment.handler.impl;

import android.support.v4.app.Fragment;
import android.view.View;

import com.jalrodex.common.ui.annotation.common.ReflectionUtil;
import com.jalrodex.common.ui.annotation.common.ViewCache;
import com.jalrodex.common.ui.annotation.common.annotations.OnClick;
import com.jalrodex.common.ui.annotation.fragment.handler.IMethodAnnotationHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public class OnClickHandler implements IMethodAnnotationHandler {
    @Override
    public void handler(final Fragment fragment, View v, final Method method, Annotation annotation) {
        final OnClick onClick = (OnClick) annotation;
        int id = onClick.value();
        // This fragment's own view is taken first: the shared cache may still hold a view of an
        // earlier or another fragment with the same id, so it is used only when the root lacks it.
        View view = v != null ? v.findViewById(id) : null;
        if(view==null){
            view = ViewCache.get(id);
        }
        // A missing view throws and aborts onCreateView.
        if (view == null) {
            throw new NullPointerException("OnClickHandler has an Exception: input view is Empty");
        }
        // Cached, so that a later cache lookup of this id finds this view.
        ViewCache.put(id, view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ReflectionUtil.invoke(method, fragment);
                } catch (Exception e) {
                    // Exceptions from the invoked method are printed, not rethrown.
                    e.printStackTrace();
                }
            }
        });
    }
}
