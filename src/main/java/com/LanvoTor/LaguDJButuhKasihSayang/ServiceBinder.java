package com.LanvoTor.LaguDJButuhKasihSayang;

import android.os.Binder;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * The binder of a local service: clients take the service from serviceRef. The reference is weak,
 * so a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

	/**
	 * get() returns null once the service has been collected, so clients check the result before
	 * using it.
	 */
	public final Reference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
