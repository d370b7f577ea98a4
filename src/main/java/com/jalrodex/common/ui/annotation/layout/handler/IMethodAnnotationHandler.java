/*
 * Handler called for each method annotation of its registered type, with the method and the
 * ViewGroup that declares it.
 */
package com.jalrodex.common.ui.annotation.layout.handler;

import android.view.ViewGroup;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public interface IMethodAnnotationHandler {

    void handle(ViewGroup parent, Method method, Annotation annotation);
}
