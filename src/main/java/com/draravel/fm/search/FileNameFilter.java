/*
 * Matches files by name, ignoring case: a file passes when its name contains the keyword or, if
 * the keyword holds ? or *, when WildcardMatcher.wildcardMatch accepts it.
 */
package com.draravel.fm.search;

import android.util.Log;

import com.draravel.fm.model.IFileWrapper;

/**
 * Filter to match file name
 * 
 */
public class FileNameFilter implements IFilter {
	private String keyword;
	private boolean wildcard = false;

	public FileNameFilter(String keyword) {
		// A null keyword throws here.
		this.keyword = keyword.toLowerCase();
		wildcard = keyword.contains("?") || keyword.contains("*");
	}

	public boolean filter(IFileWrapper file) {
		boolean pass = true;

		if (file == null || file.getName() == null) {
			return false;
		}

		try {
			String fileName = file.getName().toLowerCase();
			if (fileName.contains(keyword) || (wildcard && WildcardMatcher.wildcardMatch(fileName, keyword))) {
				// match
			} else {
				pass = false;
			}
		} catch (Throwable e) {
			// Any error rejects just this file and is logged.
			pass = false;
			Log.e("com.draravel.fm", "Error when searching file with keyword [" + keyword + "]", e);
		}

		return pass;
	}
}
