/*
 * Holds a bookmarked path with an optional display name, and works out and caches both the name
 * and a type code on first use.
 */
package com.draravel.fm.model;

import com.draravel.fm.core.FileParser;
import com.draravel.fm.network.NetType;

import java.io.File;

public class Bookmark {
	private String name;
	public String path;
	private Integer type = null;// file[-1] directory[-2] network type index[number]

	public Bookmark(String path) {
		this.path = path;
	}

	public Bookmark(String path, String name) {
		this.name = name;
		this.path = path;
	}

	public int getFileType() {
		// The type is computed once: the index of the first NetType.types entry that the
		// lowercased path starts with, or else -2 for a directory and -1 otherwise, checked
		// through a local FileWrapper.
		if (type == null) {
			for (int i = 0, j = NetType.types.size(); i < j; i++) {
				if (path.toLowerCase().startsWith(NetType.types.get(i))) {
					type = i;
					break;
				}
			}

			if (type == null) {
				IFileWrapper file = new FileWrapper(new File(path));
				if (file.isDirectory()) {
					type = -2;
				} else {
					type = -1;
				}
			}
		}

		return type;
	}

	public String getName() {
		if (null == name) {
			name = getName(path);
		}
		return name;
	}

	/**
	 * If the displayed form of the path is "/sdcard/Music/", the trailing slash is dropped and
	 * "Music" is returned; a form with no slash is returned whole.
	 */
	public static String getName(String path) {
		String name = FileParser.toDisplayedPath(path);

		if (name.endsWith("/"))
			name = name.substring(0, name.length() - 1);

		int index = name.lastIndexOf("/");
		if (index >= 0) {
			name = name.substring(index + 1);
		}

		return name;
	}
}
