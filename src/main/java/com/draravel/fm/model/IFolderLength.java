/*
 * Declares one operation that reports a folder's total length.
 */
package com.draravel.fm.model;

public interface IFolderLength {
	
	long getFolderLength();
	
}
