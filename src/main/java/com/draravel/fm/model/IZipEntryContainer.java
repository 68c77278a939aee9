package com.draravel.fm.model;

import java.util.List;

/**
 * This interface indicate a zip entry that contain child.
 * 
 */
public interface IZipEntryContainer extends IFileWrapper {
	/**
	 * Entries held by this container, as compress entry wrappers.
	 */
	public List<CompressEntryWrapper> getChildren();
}
