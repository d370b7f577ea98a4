/*
 * Holds one lazily created processor that is shared by every caller.
 */
package com.jalrodex.common.ui.annotation.activity;

import com.jalrodex.common.ui.annotation.activity.core.AnnotationProcessor;
import com.jalrodex.common.ui.annotation.activity.core.ILighterProcessor;

public class Lighter {

    private static ILighterProcessor annotationProcessor = null;

    /**
     * Synchronized so that concurrent first calls still create only one AnnotationProcessor.
     */
    public synchronized static ILighterProcessor getAnnotationProcessor() {

        if (annotationProcessor == null) {
            annotationProcessor =
                    new AnnotationProcessor();
        }

        return annotationProcessor;
    }

    /**
     * No instances are made, and only the static getter is used.
     */
    private Lighter() {

    }
}
