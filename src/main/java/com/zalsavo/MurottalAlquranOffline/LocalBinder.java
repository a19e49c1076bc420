/*
 * Gives a client bound in the same process the service object passed to the constructor.
 */
package com.zalsavo.MurottalAlquranOffline;

import android.os.Binder;

public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
