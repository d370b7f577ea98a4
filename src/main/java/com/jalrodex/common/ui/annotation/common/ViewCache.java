/*
 * App-wide map from view id to a weakly held view, shared by every fragment and emptied whenever
 * one detaches.
 */
package com.jalrodex.common.ui.annotation.common;

import android.util.SparseArray;
import android.view.View;

import java.lang.ref.WeakReference;

public class ViewCache {
    public static SparseArray<WeakReference<View>> viewCacheMap = new SparseArray<WeakReference<View>>(30);

    public static void put(int viewId, View v){
        viewCacheMap.put(viewId,new WeakReference<View>(v));
    }

    /**
     * Returns null both when the id was never put and when the view has since been garbage
     * collected.
     */
    public static View get(int viewId){
        WeakReference<View> v = viewCacheMap.get(viewId);
        if(v==null){
            return null;
        }else{
            return v.get();
        }
    }

    public static void clear(){
        viewCacheMap.clear();
    }
}
