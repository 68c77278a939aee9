/*
 * Pairs a tab's current path with the navigator object that is stored with it.
 */
package com.draravel.fm.model;

import com.draravel.fm.core.NavigateHelper;

public class TabInfo {

	public String path;
	public NavigateHelper navigator;

	public TabInfo(String path, NavigateHelper navigator) {
		this.path = path;
		this.navigator = navigator;
	}

}
