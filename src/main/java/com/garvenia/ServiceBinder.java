/*
 * Wraps a service object in a Binder, so a client bound in the same process can get it back with
 * getService and call it directly.
 */
package com.garvenia;

import android.os.Binder;

/**
 * Hands the local service it holds to a client that binds to it.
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
