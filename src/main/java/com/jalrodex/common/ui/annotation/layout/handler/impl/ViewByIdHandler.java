/*
 * Writes the child view with the annotation's id into the annotated field and records it in the
 * view cache for the click handlers.
 */
package com.jalrodex.common.ui.annotation.layout.handler.impl;

import android.view.View;
import android.view.ViewGroup;

import com.jalrodex.common.ui.annotation.common.ReflectionUtil;
import com.jalrodex.common.ui.annotation.common.ViewCache;
import com.jalrodex.common.ui.annotation.common.annotations.ViewById;
import com.jalrodex.common.ui.annotation.common.exception.LighterReflectionException;
import com.jalrodex.common.ui.annotation.layout.handler.IFieldAnnotationHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

public class ViewByIdHandler implements IFieldAnnotationHandler {

    @Override
    public void handle(ViewGroup parent, Field field, Annotation annotation) {
        ViewById viewById = (ViewById) annotation;
        int viewId = viewById.value();

        // findViewById returns null when no child has the id, and that null is still written to
        // the field and passed to the cache.
        View view = parent.findViewById(viewId);
        try {
            ReflectionUtil.setValue(field, parent, view);
            //添加View至Cache
            ViewCache.put(viewId, view);
        } catch (LighterReflectionException e) {
            // A reflection failure is only printed; since put follows setValue, the field stays
            // unset and the view is not cached.
            e.printStackTrace();
        }
    }
}
