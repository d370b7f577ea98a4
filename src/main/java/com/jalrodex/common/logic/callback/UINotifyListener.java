package com.jalrodex.common.logic.callback;

/**
 * No-op base for NotifyListener; override only the callbacks needed. Runner calls them on the main
 * thread.
 */
public class UINotifyListener<T> implements NotifyListener<T>{
    /**
     * 任务执行前
     */
    public void onPreExecute() {

    }

    /**
     * 任务执行成功
     * @param result
     */
    public void onPostExecute(T result) {
    }

    /**
     * 任务执行失败
     * @param result
     */
    public void onFailed(Object result) {

    }

    /**
     * 任务执行中更新进度
     * @param progress
     */
    public void onProgressUpdate(Object progress) {

    }
}
