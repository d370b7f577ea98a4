package com.jalrodex.common.logic.callback;

/**
 * Runner calls onPreExecute, then either onPostExecute or onFailed, all on the main thread; it
 * never calls onProgressUpdate.
 */
public interface NotifyListener<T> {
    /**
     * 任务执行前
     */
    void onPreExecute();

    /**
     * 任务执行中更新进度
     * @param progress
     */
    void onProgressUpdate(Object progress);

    /**
     * 任务执行成功
     * @param result
     */
    void onPostExecute(T result);

    /**
     * 任务执行失败
     * @param result
     */
    void onFailed(Object result);
}
