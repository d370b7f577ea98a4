/*
 * Fills a ViewById field with the view found under the annotation's id and records it in ViewCache
 * for the later click binding.
 */
package com.jalrodex.common.ui.annotation.activity.handler.impl;

import android.app.Activity;
import android.view.View;

import com.jalrodex.common.ui.annotation.activity.handler.IFieldAnnotationHandler;
import com.jalrodex.common.ui.annotation.common.ReflectionUtil;
import com.jalrodex.common.ui.annotation.common.ViewCache;
import com.jalrodex.common.ui.annotation.common.annotations.ViewById;
import com.jalrodex.common.ui.annotation.common.exception.LighterReflectionException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

public class ViewByIdHandler implements IFieldAnnotationHandler {

    @Override
    public void handle(Activity activity, Field field, Annotation fieldAnnotation) {
        ViewById viewById = (ViewById) fieldAnnotation;
        int id = viewById.value();
        initView(activity, field, id);
    }

    protected View initView(Activity activity, Field field, int id) {
        // findViewById returns null when no view has this id, for example before any content view
        // is set, and that null is still assigned and passed to ViewCache.put.
        View view = activity.findViewById(id);
        try {
            ReflectionUtil.setValue(field, activity, view);
            ViewCache.put(id, view);
        } catch (LighterReflectionException e) {
            e.printStackTrace();
            // On a failed assignment the view is not cached and null is returned, though handle()
            // discards the result.
            view = null;
        }
        return view;
    }
}
