package com.brarevio.vf7myapp;

import android.os.Binder;

/**
 * The Binder a bound caller gets, holding the service it was bound to.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Fixed at construction; getService returns this same instance to every caller.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
