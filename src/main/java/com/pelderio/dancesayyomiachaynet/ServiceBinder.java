package com.pelderio.dancesayyomiachaynet;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder of the app's local services: hands the bound service to its clients, under each name they read. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;
    public final WeakReference<T> serviceReference;
    public final WeakReference<T> reference;
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
        this.serviceReference = this.serviceRef;
        this.reference = this.serviceRef;
        this.service = this.serviceRef;
    }
}
