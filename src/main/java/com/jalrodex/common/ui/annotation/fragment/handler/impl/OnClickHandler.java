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
        // A cached view is preferred. The root view is searched only on a miss.
        View view = ViewCache.get(id);
        if(view==null){
            view = v.findViewById(id);
        }
        // A missing view throws and aborts onCreateView.
        if (view == null) {
            throw new NullPointerException("OnClickHandler has an Exception: input view is Empty");
        }
        // Cached so that later bindings for the same id skip findViewById.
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
