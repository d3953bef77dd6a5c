package com.mivorio.dev468896.app468606;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients. It holds only a weak reference, so a bound screen never keeps
 * a destroyed service alive.
 */
public class ServiceBinder extends Binder {
    /**
     * get() returns null once the service is collected, so every caller must check for null.
     */
    public final WeakReference<Service> serviceReference;

    public ServiceBinder(Service service) {
        serviceReference = new WeakReference<Service>(service);
    }
}
