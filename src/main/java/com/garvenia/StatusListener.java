/*
 * A callback keyed by the entry's key, which gets the new status with it.
 */
package com.garvenia;

/**
 * Told when the status of a cache entry changes.
 */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheStatus status);
}
