/*
 * A FrameLayout base whose constructors each run the shared layout processor on the new instance,
 * so the runtime subclass's annotations inflate content, bind fields and attach listeners during
 * construction. That runs before the subclass's own field initializers, so an initializer on an
 * annotated field overwrites the injected view.
 */
package com.jalrodex.common.ui.annotation.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.jalrodex.common.ui.annotation.common.ViewCache;

public class AnnotationLayout extends FrameLayout {
    public AnnotationLayout(Context context) {
        super(context);
        LayoutLighter.getAnnotationProcessor().process(this);
    }

    public AnnotationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutLighter.getAnnotationProcessor().process(this);
    }

    public AnnotationLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutLighter.getAnnotationProcessor().process(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the view cache through a static call; the click handlers check this cache before
        // falling back to findViewById.
        ViewCache.clear();
    }
}
