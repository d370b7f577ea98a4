/*
 * Relays connectivity broadcasts to listeners held in one static, lazily created list that every
 * receiver instance shares. Listeners join and leave through the static methods. For each
 * broadcast, onReceive asks the connectivity service for the active network and tells every
 * registered listener whether one exists.
 */
package com.jalrodex.business.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class NetworkReceiver extends BroadcastReceiver {

    protected Context mContext;
    /**
     * Stays null until the first non-null listener is added, and onReceive treats null as nobody
     * to notify.
     */
    private static List<OnNetworkStateChangeListener> networkStateChangeListener;


    public static void addOnNetworkStateChangeListener(OnNetworkStateChangeListener l) {
        if (l != null){
           if(networkStateChangeListener == null){
               networkStateChangeListener = new ArrayList<>();
           }
           // A listener equal to one already in the list is not added again, so it is called once
           // per broadcast however often it registers.
           if(!networkStateChangeListener.contains(l)){
               networkStateChangeListener.add(l);
           }

        }
    }

    public static void removeOnNetworkStateChangeListener(OnNetworkStateChangeListener l) {
       if(networkStateChangeListener != null){
           networkStateChangeListener.remove(l);
       }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        // Returning here also skips the system service lookup. A list that exists but is empty
        // still reaches the lookup and notifies nobody.
        if (networkStateChangeListener == null) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo == null) {
            //没有网络
            for (OnNetworkStateChangeListener listener : networkStateChangeListener){
                listener.onNetworkStateChange(false);
            }
        }else {
            for (OnNetworkStateChangeListener listener : networkStateChangeListener){
                listener.onNetworkStateChange(true);
            }
        }
    }




    public interface OnNetworkStateChangeListener {
        void onNetworkStateChange(boolean isConnection);
    }
}
