/*
 * Passes files whose extension, from PropertiesHelper.getFileExtension, appears in the list
 * registered for one type constant. The constructor picks the list once, and filter then scans it
 * in order.
 */
package com.draravel.fm.search;

import android.util.SparseArray;

import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.model.IFileWrapper;

/**
 * Filter by file type
 * 
 */
public class FileTypeFilter implements IFilter {
	public static final int AUDIO = 1;
	public static final int VIDEO = 2;
	public static final int IMAGE = 3;
	public static final int TEXT = 4;
	public static final int APK = 5;
	public static final int ZIP = 6;

	/**
	 * Keyed by the type constants above.
	 */
	public static final SparseArray<String[]> REGISTRY = new SparseArray<String[]>();
	static {
		// Entries are compared by exact, case-sensitive equality with the extension, so they must
		// match its form.
		REGISTRY.put(AUDIO,
				new String[] { "aac", "mp3", "wma", "ogg", "ape", "wav", "mpa", "ra", "rma", "mid", "midi", "aif", "aifc", "aiff", "cda" });
		REGISTRY.put(VIDEO,
				new String[] { "3gp", "asf", "avi", "divx", "flv", "mkv", "mov", "mp4", "mpeg", "mpg", "rm", "rmvb", "swf", "wmv" });
		REGISTRY.put(IMAGE, new String[] { "bmp", "gif", "ico", "jpg", "jpeg", "png", "psd", "raw", "tif", "tiff" });
		REGISTRY.put(TEXT, new String[] { "ini", "log", "txt", "xml" });
		REGISTRY.put(APK, new String[] { "apk" });
		REGISTRY.put(ZIP, new String[] { "zip" });
	}

	private String[] types;

	public FileTypeFilter(int index) {
		types = REGISTRY.get(index);
		// An unregistered index, such as 0 or 7, leaves an empty list, so every file is rejected.
		if (types == null) {
			types = new String[0];
		}
	}

	public boolean filter(IFileWrapper file) {

		String ext = PropertiesHelper.getFileExtension(file);

		// Files without an extension never match any type.
		if (ext == null || ext.length() == 0) {
			return false;
		}

		// For ZIP the list is {"zip"}, so an extension of "zip" returns true and "rar" falls
		// through to false.
		for (String t : types) {
			if (ext.equals(t)) {
				return true;
			}
		}

		return false;
	}

}
