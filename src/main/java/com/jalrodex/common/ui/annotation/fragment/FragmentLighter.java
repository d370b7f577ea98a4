/*
 * Holds one lazily created FragmentAnnotationProcessor that every AnnotationFragment shares.
 */
package com.jalrodex.common.ui.annotation.fragment;

import com.jalrodex.common.ui.annotation.fragment.core.FragmentAnnotationProcessor;
import com.jalrodex.common.ui.annotation.fragment.core.ILighterProcessor;

public class FragmentLighter {
    private static ILighterProcessor annotationProcessor = null;

    private FragmentLighter() {}

    /**
     * Synchronized so that concurrent first calls create only one processor; later calls return
     * the same instance.
     */
    public synchronized static ILighterProcessor getAnnotationProcessor() {
        if (annotationProcessor == null) {
            annotationProcessor = new FragmentAnnotationProcessor();
        }
        return annotationProcessor;
    }
}
