/*
 * Fills a FragmentById field with the fragment that the support fragment manager finds for the
 * annotation's id.
 */
package com.jalrodex.common.ui.annotation.activity.handler.impl;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jalrodex.common.ui.annotation.activity.handler.IFieldAnnotationHandler;
import com.jalrodex.common.ui.annotation.common.ReflectionUtil;
import com.jalrodex.common.ui.annotation.common.annotations.FragmentById;
import com.jalrodex.common.ui.annotation.common.exception.LighterReflectionException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

public class FragmentByIdHandler implements IFieldAnnotationHandler {

    @Override
    public void handle(Activity activity, Field field, Annotation fieldAnnotation) {
        FragmentById fragmentById = (FragmentById) fieldAnnotation;
        int id = fragmentById.value();
        initFragment(activity, field, id);
    }

    protected void initFragment(Activity activity, Field field, int id) {
        // Only FragmentActivity exposes the support manager, so a plain activity is skipped
        // silently and its field is left unchanged.
        if (activity instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            // findFragmentById returns null when no fragment with that id is found, and that null
            // is still written into the field.
            Fragment tempFragment = fragmentActivity.getSupportFragmentManager().findFragmentById(id);

            try {
                ReflectionUtil.setValue(field, activity, tempFragment);
            } catch (LighterReflectionException e) {
                // A reflection failure is printed and swallowed, so processing continues with the
                // remaining fields.
                e.printStackTrace();
            }
        }
    }
}
