/*
 * Declares one operation that removes a folder and reports success.
 */
package com.draravel.fm.model;

public interface IFolderDeletion {
	
	boolean deleteDir();
	
}
