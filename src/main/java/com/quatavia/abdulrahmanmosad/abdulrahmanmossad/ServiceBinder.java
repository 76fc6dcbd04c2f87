package com.quatavia.abdulrahmanmosad.abdulrahmanmossad;

import android.os.Binder;

/**
 * The binder a service returns from onBind, handing bound clients the service itself.
 *
 * @param <T> the type of the service
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
