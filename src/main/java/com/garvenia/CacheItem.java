/*
 * Holds one cache entry as plain mutable fields, which AudioCacheMap changes in place and copies
 * to and from JSON.
 */
package com.garvenia;

/**
 * One entry of an AudioCacheMap: the cached file's name and extension, its download status and
 * progress, and whether the file is on disk.
 */
public class CacheItem {

	public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String fileName = "";
	public String extension = "";
	public CacheStatus status = CacheStatus.READY;
	public int progress;
	public boolean downloaded;

	/**
	 * A fresh entry, READY and not downloaded; what the cache answers for a key it does not hold.
	 */
	public static CacheItem empty() {
		// A new object on each call, so a caller changing it affects no one else.
		return new CacheItem();
	}
}
