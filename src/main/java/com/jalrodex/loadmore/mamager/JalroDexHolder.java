/*
 * Base row holder: the adapter calls inflateAndFindView once per new view, keeps the holder as
 * that view's tag, and calls bindData each time a data row is shown.
 */
package com.jalrodex.loadmore.mamager;

import android.view.View;

public abstract class JalroDexHolder<T> {
    public static final int TYPE_NORMAL_HOLDER = -1;

    /**
     * 该方法用于加载布局，和对象单一绑定，用于获取该对象的view
     *
     * @param position
     * @return
     */
    public abstract View inflateAndFindView(int position);

    /**
     * 用于View的绑定，和inflateAndFindView互不干涉，但是有先后顺序，在inflateAndFindView方法执行之后执行
     *
     * @param position
     * @param data
     */
    public abstract void bindData(int position, T data);

    protected int getType() {
        return TYPE_NORMAL_HOLDER;
    }

}
