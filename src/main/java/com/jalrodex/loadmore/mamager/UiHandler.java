/*
 * Hook with empty methods that the adapter calls once each time it inflates a footer, passing each
 * state container so that a subclass can add its own views for loading, retry, complete, empty,
 * error, timeout, network-error and custom states.
 */
package com.jalrodex.loadmore.mamager;

import android.view.ViewGroup;

public class UiHandler {
    public void getRetryItem(ViewGroup retryContainer) {
        //更新加载失败的item布局界面
    }

    public void getLoadingItem(ViewGroup loadingContainer) {
        //更新加载中的item布局界面
    }

    public void getCompleteItem(ViewGroup completeContainer) {
        //更新加载完成的item布局界面
    }

    public void getDataEmptyItem(ViewGroup dataEmptyContainer) {
        //更新数据为空情况的item布局界面
    }

    public void getDataErrorItem(ViewGroup dataErrorItemContainer) {
        //更新数据错误的item布局界面
    }

    public void getTimeOutItem(ViewGroup timeOutContainer) {
        //更新时间超时的item布局界面
    }

    public void getNetworkErrorItem(ViewGroup errorItemContainer){
        //更新网络不可用的item布局界面
    }

    public void getCustomItem(ViewGroup customContainer) {
        //更新自定义异常item布局界面
    }
}
