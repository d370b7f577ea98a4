/*
 * Applies handlers for class, field and method annotations to a ViewGroup by reflecting on its
 * runtime class. Each annotation found is looked up by its exact annotation type, and annotations
 * with no registered handler are skipped. Fields and methods come from getDeclared*, so members
 * declared on a superclass of the runtime class are not scanned.
 */
package com.jalrodex.common.ui.annotation.layout.core;

import android.view.ViewGroup;

import com.jalrodex.common.ui.annotation.common.annotations.ContentView;
import com.jalrodex.common.ui.annotation.common.annotations.OnClick;
import com.jalrodex.common.ui.annotation.common.annotations.OnLongClick;
import com.jalrodex.common.ui.annotation.common.annotations.ViewById;
import com.jalrodex.common.ui.annotation.layout.handler.IClassAnnotationHandler;
import com.jalrodex.common.ui.annotation.layout.handler.IFieldAnnotationHandler;
import com.jalrodex.common.ui.annotation.layout.handler.IMethodAnnotationHandler;
import com.jalrodex.common.ui.annotation.layout.handler.impl.ContentViewHandler;
import com.jalrodex.common.ui.annotation.layout.handler.impl.OnLongClickHandler;
import com.jalrodex.common.ui.annotation.layout.handler.impl.OnViewClickHandler;
import com.jalrodex.common.ui.annotation.layout.handler.impl.ViewByIdHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * 默认注解处理器
 */
public class LayoutAnnotationProcessor implements ILayoutProcessor{

    /**
     * Keyed by annotation type, one handler per type; putting the same type again replaces the
     * earlier handler.
     */
    private Map<Class<?>, IMethodAnnotationHandler> methodRegisteredHandlers = new HashMap<>();
    private Map<Class<?>, IFieldAnnotationHandler> fieldRegisteredHandlers = new HashMap<>();
    private Map<Class<?>, IClassAnnotationHandler> classRegisteredHandlers = new HashMap<>();

    /**
     * Registers the built-in handlers; adding support for a new annotation means adding a put to
     * the matching map here.
     */
    public LayoutAnnotationProcessor(){
        //注册方法注解执行器
        methodRegisteredHandlers.put(OnClick.class, new OnViewClickHandler());
        methodRegisteredHandlers.put(OnLongClick.class, new OnLongClickHandler());

        //注册变量注解执行器
        fieldRegisteredHandlers.put(ViewById.class, new ViewByIdHandler());

        //注册类注解执行器
        classRegisteredHandlers.put(ContentView.class, new ContentViewHandler());
    }

    /**
     * Order matters: ContentView inflation must add the children before ViewById can find them,
     * and field binding fills the view cache that the click handlers read first.
     */
    @Override
    public void process(ViewGroup parent) {
        //执行类注解
        processClassAnnotations(parent);
        //执行变量注解
        processFieldAnnotations(parent);
        //执行方法注解
        processMethodAnnotations(parent);
    }

    /**
     * Every annotation on every method is dispatched, so one method carrying both OnClick and
     * OnLongClick gets both listeners.
     */
    private void processMethodAnnotations(ViewGroup parent){
        Method[] methods = parent.getClass().getDeclaredMethods();
        for (Method method : methods) {
            Annotation[] annotations = method.getAnnotations();
            for (Annotation annotation : annotations) {
                IMethodAnnotationHandler handler = methodRegisteredHandlers.get(annotation.annotationType());
                if (handler != null) {
                    handler.handle(parent, method, annotation);
                }
            }
        }
    }

    /**
     * getDeclaredFields includes private fields, so handlers receive fields of any visibility.
     */
    private void processFieldAnnotations(ViewGroup parent){
        Field[] fields = parent.getClass().getDeclaredFields();
        for (Field field : fields) {
            Annotation[] annotations = field.getAnnotations();
            for (Annotation annotation : annotations) {
                IFieldAnnotationHandler handler = fieldRegisteredHandlers.get(annotation.annotationType());
                if (handler != null) {
                    handler.handle(parent, field, annotation);
                }
            }
        }
    }

    private void processClassAnnotations(ViewGroup parent){
        Annotation[] clsAnnotations = parent.getClass().getAnnotations();
        for(Annotation annotation : clsAnnotations){
            IClassAnnotationHandler handler = classRegisteredHandlers.get(annotation.annotationType());
            if (handler != null) {
                handler.handle(parent, annotation);
            }
        }
    }
}
