/*
 * Lazily creates a single LayoutAnnotationProcessor and hands the same instance to every caller;
 * the private constructor keeps the class from being instantiated.
 */
package com.jalrodex.common.ui.annotation.layout;

import com.jalrodex.common.ui.annotation.layout.core.ILayoutProcessor;
import com.jalrodex.common.ui.annotation.layout.core.LayoutAnnotationProcessor;

/**
 * ViewGroup自动化处理工具类
 */
public class LayoutLighter {

    private LayoutLighter(){}

    private static ILayoutProcessor annotationProcessor = null;

    /**
     * Synchronized so that two threads calling this at once cannot each create a processor.
     */
    public static synchronized ILayoutProcessor getAnnotationProcessor(){
        if(annotationProcessor == null){
            annotationProcessor = new LayoutAnnotationProcessor();
        }
        return annotationProcessor;
    }
}
