/*
 * Background thread that deletes files by age, judged by each file's last-modified time: entries
 * older than one day in the cache folder and older than 30 days in the thumbnails folder.
 */
package com.draravel.fm.core;

import java.io.File;

public class CacheCleanerThread extends Thread {
	
	public CacheCleanerThread() {
		super("Cache Cleaner Thread");
		// Runs one step below normal priority, so cleanup yields to foreground work.
		setPriority(Thread.NORM_PRIORITY - 1);
	}

	public void run() {
		// remove cache of the files older than 1 day
		File cacheFolder = FileHelper.getCacheFolder();
		if (cacheFolder.exists() && cacheFolder.isDirectory()) {
			File[] cacheFiles = cacheFolder.listFiles();
			// listFiles returns null on an I/O error, in which case that folder is skipped.
			if (cacheFiles != null) {
				long current = System.currentTimeMillis();
				// One day is 86,400,000 ms.
				long day = 24 * 60 * 60 * 1000;

				for (File cacheFile : cacheFiles) {
					long fileTime = cacheFile.lastModified();
					// File.delete fails on a non-empty subfolder, and the result is ignored.
					if (current - fileTime > day)
						cacheFile.delete();
				}
			}
		}

		// remove the thumbnails older than 30 days
		File thumbnailFolder = FileHelper.getThumbnailsFolder();
		if (thumbnailFolder.exists() && thumbnailFolder.isDirectory()) {
			File[] thumbnailFiles = thumbnailFolder.listFiles();
			if (thumbnailFiles != null) {
				long current = System.currentTimeMillis();
				// 30 days is 2,592,000,000 ms, which is above Integer.MAX_VALUE, so the L suffix
				// keeps the product from overflowing int.
				long days = 30L * 24 * 60 * 60 * 1000;

				for (File thumbnailFile : thumbnailFiles) {
					long fileTime = thumbnailFile.lastModified();
					if (current - fileTime > days)
						thumbnailFile.delete();
				}
			}
		}
	}

}
