/*
 * Holds one playlist track as four immutable strings, which Playlist writes to and reads from JSON
 * under the same names.
 */
package com.garvenia;

/**
 * One track: its URL, title, description and type ("file" for a downloadable file with tags,
 * "stream" for a live stream).
 */
public class AudioItem {

	public final String file;
	public final String title;
	public final String description;
	public final String type;

	public AudioItem(String file, String title, String description, String type) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
