package com.LanvoTor.LaguDJButuhKasihSayang;

import android.os.Binder;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients: it holds only a reference to the service itself.
 */
public class ServiceBinder<T> extends Binder {
    public final Reference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
