/*
 * Injects the view with the annotated id from the fragment's root into the field and caches it for
 * the click handlers.
 */
package com.jalrodex.common.ui.annotation.fragment.handler.impl;

import android.support.v4.app.Fragment;
import android.view.View;

import com.jalrodex.common.ui.annotation.common.ReflectionUtil;
import com.jalrodex.common.ui.annotation.common.ViewCache;
import com.jalrodex.common.ui.annotation.common.annotations.ViewById;
import com.jalrodex.common.ui.annotation.common.exception.LighterReflectionException;
import com.jalrodex.common.ui.annotation.fragment.handler.IFieldAnnotationHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

public class ViewByIdHandler implements IFieldAnnotationHandler {

    @Override
    public void handle(Fragment fragment, View v, Field field, Annotation annotation) {
        ViewById viewById = (ViewById) annotation;
        int id = viewById.value();
        // Requires a non-null root; an id missing from the layout yields null, which is then
        // written to the field.
        View view = v.findViewById(id);
        try {
            ReflectionUtil.setValue(field, fragment, view);
            // Reached only if the write succeeded, so a failed injection leaves the cache
            // untouched.
            ViewCache.put(id, view);
        } catch (LighterReflectionException e) {
            e.printStackTrace();
        }
    }
}
