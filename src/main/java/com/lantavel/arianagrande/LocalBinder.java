package com.lantavel.arianagrande;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to clients in the same process. The reference is weak, so a client that
 * outlives the service does not keep it in memory.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> reference;

    public LocalBinder(final T service) {
        reference = new WeakReference<>(service);
    }
}
