/*
 * Binds a click listener that starts the annotation's target activity; the annotated method itself
 * is never invoked.
 */
package com.jalrodex.common.ui.annotation.fragment.handler.impl;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.jalrodex.common.ui.annotation.common.ViewCache;
import com.jalrodex.common.ui.annotation.common.annotations.OnClickForward;
import com.jalrodex.common.ui.annotation.fragment.handler.IMethodAnnotationHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public class OnClickForwardHandler implements IMethodAnnotationHandler {
    @Override
    public void handler(final Fragment fragment, View v, Method method, Annotation annotation) {
        final OnClickForward onClickForward = (OnClickForward) annotation;
        int id = onClickForward.value();
        // Searches this fragment's root first; the cache is used only for ids the root lacks. The
        // found view is not cached here.
        View view = v != null ? v.findViewById(id) : null;
        if (view == null) {
            view = ViewCache.get(id);
        }
        // A missing view throws, and since neither the processor nor AnnotationFragment catches
        // it, onCreateView fails for the fragment.
        if (view == null || onClickForward.target()==null) {
            throw new NullPointerException("OnClickForwardHandler has an nullException: view is null");
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity is read at click time, so the intent uses whichever activity the
                // fragment is attached to then; a fresh intent is built per click.
                Intent intent = new Intent(fragment.getActivity(), onClickForward.target());
                fragment.getActivity().startActivity(intent);
            }
        });
    }

}
