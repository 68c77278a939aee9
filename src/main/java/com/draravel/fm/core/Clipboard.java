/*
 * Single app-wide holder for the files picked for copy or move, together with the mode that says
 * which. The setters replace the whole contents and the mode together while holding the instance
 * lock, and readers get the live synchronized list.
 */
package com.draravel.fm.core;

import com.draravel.fm.model.IFileWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Clipboard {
	private static Clipboard INSTANCE = new Clipboard();
	
	public static final int MODE_COPY = 0;
	public static final int MODE_MOVE = 1;

	/**
	 * Wrapped in Collections.synchronizedList so single calls from different threads don't corrupt
	 * the list.
	 */
	private List<IFileWrapper> contents;
	private int mode;

	private Clipboard() {
		contents = Collections.synchronizedList(new ArrayList<IFileWrapper>());
	}

	public static Clipboard getInstance() {
		return INSTANCE;
	}

	public void setContent(IFileWrapper file, int mode) {
		synchronized (INSTANCE) {
			contents.clear();
			contents.add(file);
			this.mode = mode;
		}
	}

	public void setContents(List<IFileWrapper> newContents, int mode) {
		synchronized (INSTANCE) {
			contents.clear();
			contents.addAll(newContents);
			this.mode = mode;
		}
	}

	/**
	 * Returns the live list, not a copy; iterating over it needs synchronizing on the list.
	 */
	public List<IFileWrapper> getContents() {
		return contents;
	}

	public int getMode() {
		return mode;
	}

	public void clear() {
		// Leaves the mode unchanged.
		contents.clear();
	}

	public boolean isEmpty() {
		return contents.isEmpty();
	}

}
