/*
 * Inflates the ContentView layout into a new root view with no parent.
 */
package com.jalrodex.common.ui.annotation.fragment.handler.impl;

import android.support.v4.app.Fragment;
import android.view.View;

import com.jalrodex.common.ui.annotation.common.annotations.ContentView;
import com.jalrodex.common.ui.annotation.fragment.handler.IClassAnnotationHandler;

import java.lang.annotation.Annotation;

public class ContentViewHandler implements IClassAnnotationHandler {
    @Override
    public View handle(Fragment fragment, Annotation annotation) {
        ContentView contentView = (ContentView) annotation;
        int res = contentView.value();
        // Uses the attached activity as context and a null root, so the layout's top-level layout
        // params are not resolved against any container.
        return View.inflate(fragment.getActivity(), res, null);
    }
}
