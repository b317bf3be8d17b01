/*
 * An immutable pair built by StreamInfoTask from one HTTP response: the redirected URL plus the
 * Content-Type header.
 */
package com.garvenia;

/**
 * What a stream URL resolves to: the final URL after redirects and its content type.
 */
public class StreamInfo {

	public final String url;
	public final String contentType;

	public StreamInfo(String url, String contentType) {
		this.url = url;
		this.contentType = contentType;
	}
}
