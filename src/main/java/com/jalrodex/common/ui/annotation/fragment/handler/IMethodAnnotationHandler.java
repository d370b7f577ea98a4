/*
 * Applies one method annotation, given the fragment, its root view and the reflected method.
 */
package com.jalrodex.common.ui.annotation.fragment.handler;

import android.support.v4.app.Fragment;
import android.view.View;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public interface IMethodAnnotationHandler {

    void handler(Fragment fragment, View v, Method method, Annotation annotation);
}
