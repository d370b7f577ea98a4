/*
 * Binds a method annotated with OnClick to the click event of the view whose id the annotation
 * gives, calling the method reflectively on the ViewGroup.
 */
package com.jalrodex.common.ui.annotation.layout.handler.impl;

import android.view.View;
import android.view.ViewGroup;

import com.jalrodex.common.ui.annotation.common.ReflectionUtil;
import com.jalrodex.common.ui.annotation.common.ViewCache;
import com.jalrodex.common.ui.annotation.common.annotations.OnClick;
import com.jalrodex.common.ui.annotation.layout.handler.IMethodAnnotationHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public class OnViewClickHandler implements IMethodAnnotationHandler {
    @Override
    public void handle(final ViewGroup parent, final Method method, Annotation annotation) {
        OnClick onClick = (OnClick) annotation;
        int value = onClick.value();

        // Views cached by ViewByIdHandler during field processing are tried first; findViewById
        // covers ids that have no annotated field.
        View view = ViewCache.get(value);
        if(view == null){
            view = parent.findViewById(value);
        }

        if(view == null){
            // A missing view aborts processing, and because processing runs in the layout's
            // constructor, construction fails.
            throw new NullPointerException("OnViewClickHandler han an NullPointException");
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Any failure inside the reflective call is printed and swallowed rather than
                    // thrown to the click dispatcher.
                    ReflectionUtil.invoke(method, parent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
