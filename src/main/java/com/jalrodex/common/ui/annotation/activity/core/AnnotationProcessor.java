/*
 * Scans an activity's class by reflection and passes each annotation it finds to the handler
 * registered for that annotation type. Three maps, filled once in the constructor, key handlers by
 * annotation class for class, field and method annotations, and annotations with no registered
 * handler are ignored. process runs the class pass first, then fields, then methods, so a layout
 * set by the class annotation is in place before fields look up views. Fields and methods come
 * from getDeclaredFields and getDeclaredMethods, so only members declared on the activity's own
 * class are scanned, not inherited ones.
 */
package com.jalrodex.common.ui.annotation.activity.core;

import android.app.Activity;

import com.jalrodex.common.ui.annotation.activity.handler.IClassAnnotationHandler;
import com.jalrodex.common.ui.annotation.activity.handler.IFieldAnnotationHandler;
import com.jalrodex.common.ui.annotation.activity.handler.IMethodAnnotationHandler;
import com.jalrodex.common.ui.annotation.activity.handler.impl.ClickForwardHandler;
import com.jalrodex.common.ui.annotation.activity.handler.impl.ContentViewHandler;
import com.jalrodex.common.ui.annotation.activity.handler.impl.FragmentByIdHandler;
import com.jalrodex.common.ui.annotation.activity.handler.impl.OnViewClickHandler;
import com.jalrodex.common.ui.annotation.activity.handler.impl.OnViewLongClickHandler;
import com.jalrodex.common.ui.annotation.activity.handler.impl.RunOnUIThreadHandler;
import com.jalrodex.common.ui.annotation.activity.handler.impl.ViewByIdHandler;
import com.jalrodex.common.ui.annotation.common.annotations.ContentView;
import com.jalrodex.common.ui.annotation.common.annotations.FragmentById;
import com.jalrodex.common.ui.annotation.common.annotations.OnClick;
import com.jalrodex.common.ui.annotation.common.annotations.OnClickForward;
import com.jalrodex.common.ui.annotation.common.annotations.OnLongClick;
import com.jalrodex.common.ui.annotation.common.annotations.RunOnUIThread;
import com.jalrodex.common.ui.annotation.common.annotations.ViewById;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class AnnotationProcessor implements ILighterProcessor {

    /**
     * Keys are annotation types, matched exactly against annotationType().
     */
    private Map<Class<?>, IClassAnnotationHandler> classRegisteredHandlers;

    private Map<Class<?>, IFieldAnnotationHandler> fieldRegisteredHandlers;

    private Map<Class<?>, IMethodAnnotationHandler> methodRegisteredHandlers;

    /**
     * Each annotation type maps to one handler, and a second put for the same key would replace
     * the first because HashMap overwrites.
     */
    public AnnotationProcessor() {
        classRegisteredHandlers = new HashMap<Class<?>, IClassAnnotationHandler>();
        fieldRegisteredHandlers = new HashMap<Class<?>, IFieldAnnotationHandler>();
        methodRegisteredHandlers = new HashMap<Class<?>, IMethodAnnotationHandler>();

        classRegisteredHandlers.put(ContentView.class, new ContentViewHandler());
        fieldRegisteredHandlers.put(ViewById.class, new ViewByIdHandler());
        fieldRegisteredHandlers.put(FragmentById.class, new FragmentByIdHandler());
        methodRegisteredHandlers.put(OnClick.class, new OnViewClickHandler());
        methodRegisteredHandlers.put(OnLongClick.class, new OnViewLongClickHandler());
        methodRegisteredHandlers.put(OnClickForward.class, new ClickForwardHandler());
        methodRegisteredHandlers.put(RunOnUIThread.class, new RunOnUIThreadHandler());
    }

    @Override
    public void process(Activity activity) {
        processClassAnnotations(activity);
        // Fields are filled before the method pass, so views ViewByIdHandler put in ViewCache are
        // there when the click handlers look them up.
        processFieldAnnotations(activity);
        processMethodAnnotations(activity);
    }

    /**
     * Private methods are included. A method carrying several registered annotations is passed to
     * each matching handler in turn.
     */
    private void processMethodAnnotations(Activity activity) {
        Method[] methods = activity.getClass().getDeclaredMethods();
        if (methods != null && methods.length > 0) {
            for (Method method : methods) {
                Annotation[] annotations = method.getAnnotations();
                if (annotations != null && annotations.length > 0) {
                    for (Annotation annotation : annotations) {
                        Class<? extends Annotation> type = annotation.annotationType();
                        IMethodAnnotationHandler handler = methodRegisteredHandlers.get(type);
                        if (handler != null) {
                            // When called from onCreate on the UI thread, RunOnUIThreadHandler's
                            // runOnUiThread runs the method immediately, during this pass.
                            handler.handle(activity, method, annotation);
                        }
                    }
                }
            }
        }
    }

    /**
     * An empty field or annotation array simply skips its loop.
     */
    private void processFieldAnnotations(Activity activity) {
        Field[] fields = activity.getClass().getDeclaredFields();
        for (Field field : fields) {
            Annotation[] annotations = field.getAnnotations();
            for (Annotation annotation : annotations) {
                IFieldAnnotationHandler handler = fieldRegisteredHandlers.get(annotation.annotationType());
                if (handler != null) {
                    handler.handle(activity, field, annotation);
                }
            }
        }
    }

    private void processClassAnnotations(Activity activity) {
        Annotation[] classAnnotations = activity.getClass().getAnnotations();
        for (Annotation annotation : classAnnotations) {
            IClassAnnotationHandler handler = classRegisteredHandlers.get(annotation.annotationType());
            if (handler != null) {
                handler.handle(activity, annotation);
            }
        }
    }
}
