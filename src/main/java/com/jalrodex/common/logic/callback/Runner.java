/*
 * Runs background work on one shared pool of five threads and, when given a listener, reports back
 * on the main thread. Callers reach the eagerly built singleton through getInstance. Both run
 * overloads submit to the same pool, so at most five executors run at once and the rest queue. The
 * listener overload posts onPreExecute, runs the executor, then posts one of onFailed or
 * onPostExecute. All of these callbacks arrive on the main looper in that order.
 */
package com.jalrodex.common.logic.callback;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Runner {

    private ExecutorService executorService;
    private Handler uiHandler;

    private Runner() {
        // The pool size is fixed at five, so further tasks wait in the pool's queue rather than
        // starting new threads.
        executorService = Executors.newFixedThreadPool(5);
        // Bound to the main looper, so anything posted here runs on the UI thread whatever thread
        // posts it.
        uiHandler = new Handler(Looper.getMainLooper());
    }

    public static Runner getInstance() {
        return instance;
    }

    /**
     * Created when the class initializes, so getInstance needs no locking and returns the same
     * object every time.
     */
    private static Runner instance = new Runner();

    /**
     * Fire-and-forget: the executor's return value is dropped, and anything it throws is only
     * printed, never reported back.
     */
    public void run(final Executor executor) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    executor.execute();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
    }

    public void run(final Executor executor, final UINotifyListener uiNotifyListener) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                // onPreExecute is posted, not called, so it may run after execute has started on
                // the worker thread. It still comes before the result callback because both pass
                // through the same handler queue.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        uiNotifyListener.onPreExecute();
                    }
                });
                Object result = null;
                try {
                    result = executor.execute();
                } catch (Throwable throwable) {
                    // A thrown Throwable replaces the result, so handleResult sees it as a
                    // failure.
                    result = throwable;
                    Log.d(getClass().getName(), throwable.getMessage());
                } finally {
                    // Placed in finally so a result callback is posted on the success path and the
                    // failure path alike.
                    handleResult(result);
                }
            }

            private void handleResult(final Object result) {
                // A null result counts as failure, so a successful executor must return a non-null
                // value; anything thrown (Exception or Error) is passed to onFailed.
                if (result == null || result instanceof Throwable) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            uiNotifyListener.onFailed(result);
                        }
                    });

                } else {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            uiNotifyListener.onPostExecute(result);
                        }
                    });
                }
            }
        });
    }
}
