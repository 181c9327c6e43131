package com.solteren.grande.songs;

import android.os.Binder;

/**
 * Binder handed to bound clients of a local service; it holds the service itself.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Lets a client in the same process call the service directly.
     */
    public final T getService() {
        return service;
    }
}
