/*
 * Dispatches runtime annotations on a support-library Fragment to registered handlers by
 * reflection. initContentView lets the ContentView handler inflate the root view, and process then
 * walks the class's own declared methods and then its declared fields, passing every annotation
 * whose type has a handler along with the fragment and that root. Annotations with no registered
 * handler are ignored. The three maps are filled once in the constructor and only read afterwards.
 */
package com.jalrodex.common.ui.annotation.fragment.core;

import android.support.v4.app.Fragment;
import android.view.View;

import com.jalrodex.common.ui.annotation.common.annotations.ContentView;
import com.jalrodex.common.ui.annotation.common.annotations.FragmentById;
import com.jalrodex.common.ui.annotation.common.annotations.OnClick;
import com.jalrodex.common.ui.annotation.common.annotations.OnClickForward;
import com.jalrodex.common.ui.annotation.common.annotations.OnLongClick;
import com.jalrodex.common.ui.annotation.common.annotations.RunOnUIThread;
import com.jalrodex.common.ui.annotation.common.annotations.ViewById;
import com.jalrodex.common.ui.annotation.fragment.handler.IClassAnnotationHandler;
import com.jalrodex.common.ui.annotation.fragment.handler.IFieldAnnotationHandler;
import com.jalrodex.common.ui.annotation.fragment.handler.IMethodAnnotationHandler;
import com.jalrodex.common.ui.annotation.fragment.handler.impl.ContentViewHandler;
import com.jalrodex.common.ui.annotation.fragment.handler.impl.FragmentByIdHandler;
import com.jalrodex.common.ui.annotation.fragment.handler.impl.OnClickForwardHandler;
import com.jalrodex.common.ui.annotation.fragment.handler.impl.OnClickHandler;
import com.jalrodex.common.ui.annotation.fragment.handler.impl.OnLongClickHandler;
import com.jalrodex.common.ui.annotation.fragment.handler.impl.RunOnUIThreadHandler;
import com.jalrodex.common.ui.annotation.fragment.handler.impl.ViewByIdHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class FragmentAnnotationProcessor implements ILighterProcessor {

    /**
     * Keyed by annotation interface, which is what annotationType() returns, so lookups match the
     * registered .class keys exactly.
     */
    private Map<Class<?>, IMethodAnnotationHandler> methodAnnotationHandlerMap;
    private Map<Class<?>, IFieldAnnotationHandler> fieldAnnotationHandlerMap;
    private Map<Class<?>, IClassAnnotationHandler> classAnnotationHandlerMap;


    /**
     * Supporting another annotation means one more put here; a second put with the same key
     * replaces the earlier handler.
     */
    public FragmentAnnotationProcessor() {
        this.methodAnnotationHandlerMap = new HashMap<Class<?>, IMethodAnnotationHandler>();
        this.fieldAnnotationHandlerMap = new HashMap<Class<?>, IFieldAnnotationHandler>();
        this.classAnnotationHandlerMap = new HashMap<Class<?>, IClassAnnotationHandler>();
        /*
         * Register field Annotation Handler
		 * */
        this.fieldAnnotationHandlerMap.put(ViewById.class, new ViewByIdHandler());
        this.fieldAnnotationHandlerMap.put(FragmentById.class,new FragmentByIdHandler());
		/*
		 * Register Method Annotation Handler
		 * */
        this.methodAnnotationHandlerMap.put(OnClick.class, new OnClickHandler());
        this.methodAnnotationHandlerMap.put(OnClickForward.class,new OnClickForwardHandler());
        this.methodAnnotationHandlerMap.put(OnLongClick.class, new OnLongClickHandler());
        this.methodAnnotationHandlerMap.put(RunOnUIThread.class,new RunOnUIThreadHandler());
        /*
         * Register Class Annotation Handler
		 * */
        this.classAnnotationHandlerMap.put(ContentView.class, new ContentViewHandler());
    }

    @Override
    public void process(Fragment fragment, View parent) {
        // Methods go before fields, so click handlers run before ViewByIdHandler caches this
        // layout's views, and, when called on the UI thread, a RunOnUIThread method runs at once,
        // before ViewById fields are set.
        processMethodHandler(fragment, parent);
        processFieldHandler(fragment, parent);
    }

    @Override
    public View initContentView(Fragment fragment) {
        // getAnnotations includes a superclass's annotation only if it is marked Inherited, which
        // ContentView is not, so a subclass needs its own ContentView.
        Annotation[] clsAnnotations = fragment.getClass().getAnnotations();
        for (Annotation annotation : clsAnnotations) {
            IClassAnnotationHandler handler = this.classAnnotationHandlerMap.get(annotation.annotationType());
            // An unregistered annotation type gives a null handler, which fails instanceof and is
            // skipped.
            if (handler instanceof ContentViewHandler) {
                return handler.handle(fragment, annotation);
            }
        }
        // Without ContentView, null is returned and AnnotationFragment passes it on as the
        // fragment's view.
        return null;
    }

    /**
     * Handle the fieldAnnotation found in the field.
     * @param fragment
     * @param parent
     */
    private void processFieldHandler(Fragment fragment, View parent) {
        // getDeclaredFields lists every field of this exact class, private ones included, but none
        // inherited from superclasses.
        Field[] fields = fragment.getClass().getDeclaredFields();
        for (Field field : fields) {
            Annotation[] annotations = field.getAnnotations();
            for (Annotation annotation : annotations) {
                // A field may carry several annotations; each one with a handler is applied, in
                // the order getAnnotations returns them.
                IFieldAnnotationHandler handler = this.fieldAnnotationHandlerMap.get(annotation.annotationType());
                if (handler != null) {
                    handler.handle(fragment, parent, field, annotation);
                }
            }
        }
    }

    /**
     * Handle the methodAnnotation found in the methods.
     * @param fragment
     * @param parent
     */
    private void processMethodHandler(Fragment fragment, View parent) {
        // Same scope as the fields: only methods declared by the concrete fragment class are
        // scanned, in no guaranteed order.
        Method[] methods = fragment.getClass().getDeclaredMethods();
        if (methods != null && methods.length > 0) {
            for (Method method : methods) {
                Annotation[] annotations = method.getAnnotations();
                if (annotations != null && annotations.length > 0) {
                    for (Annotation annotation : annotations) {
                        Class<? extends Annotation> type = annotation.annotationType();
                        IMethodAnnotationHandler handler = this.methodAnnotationHandlerMap.get(type);
                        if (handler != null) {
                            // A handler exception, such as the NullPointerException from a click
                            // handler, is not caught here, so it stops the remaining methods and
                            // fields.
                            handler.handler(fragment, parent, method, annotation);
                        }
                    }
                }
            }
        }
    }


}
