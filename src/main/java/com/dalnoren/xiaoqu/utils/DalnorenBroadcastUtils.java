/*
 * Wraps LocalBroadcastManager so that in-process messages can be sent and received by action name;
 * one instance holds at most one receiver and one listener.
 */
package com.dalnoren.xiaoqu.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * 应用内广播，以 action 名区分：sendBroadcast 发送，receiveBroadcast + setOnReceivebroadcastListener
 * 接收，unregisterBroadcast 取消接收
 */
public class DalnorenBroadcastUtils {
    private Context mContext;
    private BroadcastReceiver mReceiver;
    private OnReceiveBroadcastListener mListener;

    public interface OnReceiveBroadcastListener {
        void receiveReturn(Intent intent);
    }

    public DalnorenBroadcastUtils(Context context) {
        mContext = context;
    }

    public void sendBroadcast(String action, Bundle extras) {
        Intent intent = new Intent(action);
        if (extras != null) intent.putExtras(extras);
        // Local broadcasts stay inside this app's process and are delivered later on the main
        // thread, not within this call.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public DalnorenBroadcastUtils receiveBroadcast(String action) {
        // A second call replaces this field, and unregisterBroadcast can then remove only the
        // newest receiver, so call this once per instance.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The listener is set after registering, so it may still be missing here.
                if (mListener != null) mListener.receiveReturn(intent);
            }
        };
        // Returns this so the listener can be set in the same chain, as OpenWXPayUtils does.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, new IntentFilter(action));
        return this;
    }

    public void setOnReceivebroadcastListener(OnReceiveBroadcastListener listener) {
        mListener = listener;
    }

    public void unregisterBroadcast() {
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
            // Clearing the field makes later calls do nothing.
            mReceiver = null;
        }
    }
}
