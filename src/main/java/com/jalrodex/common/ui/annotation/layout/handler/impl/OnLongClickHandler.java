/*
 * Binds a method annotated with OnLongClick to the long-click event of the view whose id the
 * annotation gives, calling the method reflectively on the ViewGroup.
 */
package com.jalrodex.common.ui.annotation.layout.handler.impl;

import android.view.View;
import android.view.ViewGroup;

import com.jalrodex.common.ui.annotation.common.ReflectionUtil;
import com.jalrodex.common.ui.annotation.common.ViewCache;
import com.jalrodex.common.ui.annotation.common.annotations.OnLongClick;
import com.jalrodex.common.ui.annotation.layout.handler.IMethodAnnotationHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public class OnLongClickHandler implements IMethodAnnotationHandler {
    @Override
    public void handle(final ViewGroup parent, final Method method, Annotation annotation) {
        OnLongClick onLongClick = (OnLongClick) annotation;
        int value = onLongClick.value();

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

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                try {
                    // Only the method and the ViewGroup are passed, and any failure is printed and
                    // swallowed, so a throwing handler never crashes the event.
                    ReflectionUtil.invoke(method, parent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning false reports the long click as not consumed, so the view's other
                // long-click handling still runs.
                return false;
            }
        });
    }
}
