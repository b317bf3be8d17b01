/*
 * Lets a bound client record the progress, status and finished flag of cache entries, each keyed
 * by its source URI.
 */
package com.garvenia;

/**
 * What a bound client may set on the entries of the current audio cache.
 */
public interface StatusCallbackHost {
	void setProgress2(String fromUri, int progress);

	void setProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status);

	void setFinished(String fromUri, boolean finished);

	void setStatus(String fromUri, CacheItem.CacheStatus status);
}
