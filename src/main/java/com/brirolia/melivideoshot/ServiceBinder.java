/*
 * A client that holds this binder reaches the service only through serviceRef.get(). It must check
 * that result for null each time, because the service can be collected while the binder lives on.
 */
package com.brirolia.melivideoshot;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder handed to the clients of a local service: it holds a weak reference to the service,
 * so a client that keeps the binder does not keep the service alive.
 *
 * @param <T> The service type
 */
public class ServiceBinder<T> extends Binder
{
    /**
     * The service this binder belongs to. get() yields null once the service is gone.
     */
    public final WeakReference<T> serviceRef;

    /**
     * Creates a binder for the specified service.
     *
     * @param service The service the clients reach through this binder
     */
    public ServiceBinder(T service)
    {
        // The reference is set once and never replaced, so every holder sees the same service or
        // null.
        serviceRef = new WeakReference<T>(service);
    }
}
