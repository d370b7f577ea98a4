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
        // A cached view is preferred. The root view is searched only on a miss.
        View view = ViewCache.get(id);
        if(view==null){
            view = v.findViewById(id);
        }
        if(view==null){
            // A missing view throws and aborts onCreateView.
            throw new NullPointerException("OnLongClickHandler has an empty exception: view is empty");
        }
        // Cached so that later bindings for the same id skip findViewById.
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
