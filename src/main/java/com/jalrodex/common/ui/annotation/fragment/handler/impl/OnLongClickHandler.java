package com.jalrodex.common.ui.annotation.fragment.handler.impl;

import android.support.v4.app.Fragment;
import android.view.View;

import com.jalrodex.common.ui.annotation.common.ReflectionUtil;
import com.jalrodex.common.ui.annotation.common.ViewCache;
import com.jalrodex.common.ui.annotation.common.annotations.OnLongClick;
import com.jalrodex.common.ui.annotation.fragment.handler.IMethodAnnotationHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public class OnLongClickHandler implements IMethodAnnotationHandler {
    @Override
    public void handler(final Fragment fragment, View v, final Method method, Annotation annotation) {
        OnLongClick onLongClick = (OnLongClick) annotation;
        int id = onLongClick.value();
        // This fragment's own view is taken first: the shared cache may still hold a view of an
        // earlier or another fragment with the same id, so it is used only when the root lacks it.
        View view = v != null ? v.findViewById(id) : null;
        if(view==null){
            view = ViewCache.get(id);
        }
        if(view==null){
            // A missing view throws and aborts onCreateView.
            throw new NullPointerException("OnLongClickHandler has an empty exception: view is empty");
        }
        // Cached, so that a later cache lookup of this id finds this view.
        ViewCache.put(id,view);
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    ReflectionUtil.invoke(method, fragment);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // False leaves the event unconsumed, so a normal click can still fire on release.
                return false;
            }
        });
    }
}
