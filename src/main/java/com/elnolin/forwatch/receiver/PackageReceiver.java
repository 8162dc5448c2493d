/*
 * Forwards package install and removal broadcasts to a single listener. register stores the
 * listener and subscribes this receiver, onReceive passes each matching broadcast on by its
 * action, and unregister unsubscribes and drops the listener. A second register replaces the first
 * listener.
 */
package com.elnolin.forwatch.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells one listener about apps installed on or removed from the phone. The listener gets
 * intent.getDataString(), i.e. "package:" + package name.
 */
public class PackageReceiver extends BroadcastReceiver {

    public interface PackageListener {
        void onPackageAdded(String packageName);

        void onPackageRemoved(String packageName);
    }

    private PackageListener mListener;

    public PackageReceiver() {
    }

    public void register(Context context, PackageListener listener) {
        mListener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data Uri, and a filter with actions but no data
        // scheme does not match them.
        filter.addDataScheme("package");
        context.registerReceiver(this, filter);
    }

    public void unregister(Context context) {
        // Call only after register, since the platform throws for a receiver that is not
        // registered.
        context.unregisterReceiver(this);
        mListener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mListener == null || intent == null) {
            return;
        }
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            mListener.onPackageAdded(intent.getDataString());
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            mListener.onPackageRemoved(intent.getDataString());
        }
    }
}
