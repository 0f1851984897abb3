/*
 * A process-wide holder for a list of media nuggets and one media type. It is created on the first
 * getInstance call. freeInstance drops it, so the next getInstance starts with an empty list and a
 * null type.
 */
package com.ixdevio.model;

import com.ixdevio.mediagetters.MediaNugget;
import com.ixdevio.mediagetters.MediaType;

import java.util.ArrayList;
import java.util.List;

public class ImagePathStore {

	private static ImagePathStore _instance = null;

	List<MediaNugget> imageNuggets = new ArrayList<MediaNugget>();

	MediaType mediaType = null;

	private ImagePathStore() {

	}

	public static ImagePathStore getInstance() {
		if (_instance == null) {
			_instance = new ImagePathStore();
		}
		return _instance;

	}

	public static void freeInstance() {
		_instance = null;
	}

	public void setMediaType(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	/**
	 * Null nuggets are rejected with NullPointerException, so the list holds only non-null
	 * entries.
	 */
	public void add(MediaNugget path) {
		if (path == null)
			throw new NullPointerException();

		imageNuggets.add(path);
	}

	public int size() {
		return imageNuggets.size();
	}

	public void clear() {
		imageNuggets.clear();
	}

	/**
	 * remove and get take list indices and throw IndexOutOfBoundsException outside the range 0 to
	 * size()-1.
	 */
	public void remove(int Index) {
		imageNuggets.remove(Index);
	}
	public MediaNugget get(int Index) {
        return imageNuggets.get(Index);
	}
}
