package net.mivorio.dev715649.app1006548;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * In-process binder handing a bound client its service. The reference is weak, so a client that
 * keeps the binder does not keep a destroyed service alive; get() then gives null.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
