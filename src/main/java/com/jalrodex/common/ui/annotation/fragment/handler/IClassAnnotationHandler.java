/*
 * Turns a class-level annotation on a fragment into the root view that initContentView returns.
 */
package com.jalrodex.common.ui.annotation.fragment.handler;

import android.support.v4.app.Fragment;
import android.view.View;

import java.lang.annotation.Annotation;

public interface IClassAnnotationHandler {
    View handle(Fragment fragment, Annotation annotation);
}
