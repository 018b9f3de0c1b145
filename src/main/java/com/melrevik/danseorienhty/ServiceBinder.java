package com.melrevik.danseorienhty;

import android.os.Binder;

/**
 * Hands the bound service to its client.
 */
final class ServiceBinder<T> extends Binder {
	private final T service;

	ServiceBinder(T service) {
		this.service = service;
	}

	/**
	 * Returns the same instance that was passed to the constructor.
	 */
	T getService() {
		return service;
	}
}
