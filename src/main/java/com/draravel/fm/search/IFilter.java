/*
 * Single test for search: true keeps the file, false drops it.
 */
package com.draravel.fm.search;

import com.draravel.fm.model.IFileWrapper;

/**
 * Define filter
 * 
 */
public interface IFilter {

	public boolean filter(IFileWrapper file);
}
