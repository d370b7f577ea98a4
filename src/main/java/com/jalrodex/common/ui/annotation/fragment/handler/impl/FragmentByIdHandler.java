/*
 * Fills a FragmentById field with the fragment found under that id in the same FragmentManager.
 */
package com.jalrodex.common.ui.annotation.fragment.handler.impl;

import android.support.v4.app.Fragment;
import android.view.View;

import com.jalrodex.common.ui.annotation.common.ReflectionUtil;
import com.jalrodex.common.ui.annotation.common.annotations.FragmentById;
import com.jalrodex.common.ui.annotation.common.exception.LighterReflectionException;
import com.jalrodex.common.ui.annotation.fragment.handler.IFieldAnnotationHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

public class FragmentByIdHandler implements IFieldAnnotationHandler {

    @Override
    public void handle(Fragment fragment, View v, Field field, Annotation annotation) {
        FragmentById fragmentById = (FragmentById) annotation;
        int fragmentId = fragmentById.value();
        // findFragmentById gives null when nothing matches, and that null is written to the field.
        Fragment f = fragment.getFragmentManager().findFragmentById(fragmentId);
        try {
            ReflectionUtil.setValue(field, fragment, f);
        } catch (LighterReflectionException e) {
            e.printStackTrace();
        }
    }
}
