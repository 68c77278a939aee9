/*
 * Builds a browsable tree from a RAR file. testPassword decides whether the archive is encrypted
 * and, if so, checks the password with archive.test(). It returns a CompressStatus that holds
 * either a freshly opened archive with OK, or WRONG_PASSWORD or ERROR. A correct non-null password
 * is registered for the file. initialize opens the archive with that stored password and hands it
 * to initialize(Archive), which places each file entry under a parent folder that mkDirs creates
 * lazily and reuses. Failures are logged rather than thrown.
 */
package com.draravel.fm.model;

import android.util.Log;

import de.brirovio.unrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RarFileWrapper extends CompressFileWrapper {

	RarFileWrapper(File file, boolean root) {
		super(file, root);
	}

	public static CompressStatus<Archive> testPassword(File file, String pass) {
		CompressStatus<Archive> result = null;

		try {
			// Opened with true as the third argument only for this check; any archive given back
			// to callers is reopened with false.
			Archive archive = new Archive(file, pass, true);
			boolean isEncrypted = archive.isEncrypted();

			// check some file header on the top of 3 entries except for directory
			if (!isEncrypted) {
				// Only up to three non-directory entries are sampled. For entries dir/, a, b, c,
				// d, the loop checks a, b and c, then stops.
				int count = 0;
				for (FileHeader fileHeader : archive.getFileHeaders()) {
					if (fileHeader.isDirectory())
						continue;
					if (fileHeader.isEncrypted()) {
						isEncrypted = true;
						break;
					}

					count++;
					if (count == 3)
						break;
				}
			}

			if (isEncrypted) {
				if (archive.test()) {
					// register the correct password
					if (pass != null) {
						registerPasswordForFile(file, pass);
					}
					// create a real archive
					result = new CompressStatus<Archive>(
							new Archive(file, pass, false),
							Status.OK);
				} else {
					// A null pass means no password has been supplied yet. Both cases report
					// WRONG_PASSWORD and differ only in the log message.
					if (pass == null) {
						Log.e("com.draravel.fm",
								"Need password for rar file: " + file.getPath());
					} else {
						Log.e("com.draravel.fm", "Password is wrong for rar file: "
								+ file.getPath());
					}

					result = new CompressStatus<Archive>(Status.WRONG_PASSWORD);
				}
			} else {
				// An unencrypted archive is returned as OK only when isPass holds; otherwise it
				// reports ERROR.
				if (archive.isPass()) {
					result = new CompressStatus<Archive>(
							new Archive(file, pass, false),
							Status.OK);
				} else {
					result = new CompressStatus<Archive>(
							Status.ERROR);
				}
			}

		} catch (Throwable t) {
			Log.e("com.draravel.fm", "Error when parsing rar file: " + file.getPath(),
					t);
			// Every Throwable, including OutOfMemoryError, ends as ERROR, and garbage collection
			// is requested for memory failures.
			if (t instanceof OutOfMemoryError) {
				System.gc();
			}

			result = new RarFileWrapper.CompressStatus<Archive>(Status.ERROR);
		}

		return result;
	}

	@Override
	protected void initialize() {
		try {
			// Uses the password registered earlier by testPassword, if there is one.
			String pass = getPasswordFromFile(file);
			Archive archive = new Archive(file, pass, false);
			initialize(archive);
		} catch (Throwable t) {
			// Base initialization still runs when opening the archive fails.
			super.initialize();
			Log.e("com.draravel.fm", "Error when parsing rar file: " + file.getPath(),
					t);
		}
	}

	void initialize(Archive archive) {
		// Base initialization runs first, and the tree is built only when isPass holds.
		super.initialize();
		try {
			if (archive.isPass()) {
				cachedZipFile = new WeakReference<>(this);

				Map<String, FileHeader> zipFolders = new HashMap<String, FileHeader>();
				Map<String, IZipEntryContainer> readyFolders = new HashMap<String, IZipEntryContainer>();

				List<FileHeader> fileHeaders = archive.getFileHeaders();

				Iterator<FileHeader> iterator = fileHeaders.iterator();

				List<FileHeader> files = new ArrayList<FileHeader>();

				// Directory headers are collected first so that mkDirs can find a folder's own
				// header while files are placed.
				while (iterator.hasNext()) {
					FileHeader entry = iterator.next();
					if (entry.isDirectory()) {
						String fullPath = getName(entry);
						zipFolders.put(fullPath, entry);
					} else
						files.add(entry);
				}

				for (FileHeader entry : files) {
					String fullPath = getName(entry);

					RarEntryWrapper entryWrapper = new RarEntryWrapper(archive, entry);

					// For "a/b/c.txt", parentEnd is 3, so the name is "c.txt" and the parent is
					// "a/b/". A position of 0 or -1 puts the entry directly under the archive
					// root.
					int parentEnd = fullPath.lastIndexOf('/');
					IZipEntryContainer parent;
					if (parentEnd > 0) {
						entryWrapper.name = fullPath.substring(parentEnd + 1);
						String parentPath = fullPath.substring(0, parentEnd + 1);
						parent = mkDirs(archive, parentPath, zipFolders, readyFolders);
					} else {
						entryWrapper.name = fullPath;
						parent = this;
					}
					entryWrapper.setParent(parent);
				}
			}
		} catch (Throwable t) {
			Log.e("com.draravel.fm", "Error when parsing rar file: " + file.getPath(),
					t);
		}

	}

	public static String getName(FileHeader entry) {
		String name = entry.getFileNameW();
		if (name == null || name.length() == 0)
			name = entry.getFileNameString();

		// Backslash separators become "/", so "a\b" becomes "a/b". The regex "\\\\" matches a
		// single backslash.
		return name.replaceAll("\\\\", "/");
	}

	private IZipEntryContainer mkDirs(Archive archive, String fullPath,
			Map<String, FileHeader> zipFolders,
			Map<String, IZipEntryContainer> readyFolders) {
		// Memoizing by path gives each folder exactly one wrapper, so siblings share their parent.
		if (readyFolders.containsKey(fullPath))
			return readyFolders.get(fullPath);

		// With no directory header under this path, the folder gets a null header, which
		// RarEntryWrapper treats as a directory.
		FileHeader fileHeader = zipFolders.get(fullPath);
		RarEntryWrapper folder = new RarEntryWrapper(archive, fileHeader);
		String trimmedFullPath = fullPath;
		// The trailing slash is trimmed so lastIndexOf finds the parent's separator. For "a/b/",
		// trimming gives "a/b", parentEnd is 1, the name is "b" and the parent is "a/".
		if (trimmedFullPath.endsWith("/"))
			trimmedFullPath = trimmedFullPath.substring(0, trimmedFullPath.length() - 1);

		int parentEnd = trimmedFullPath.lastIndexOf('/');
		IZipEntryContainer parent;
		if (parentEnd > 0) {
			folder.name = trimmedFullPath.substring(parentEnd + 1);
			String parentPath = trimmedFullPath.substring(0, parentEnd + 1);

			// The recursion climbs one level per call until it reaches a top-level folder attached
			// to this wrapper.
			parent = mkDirs(archive, parentPath, zipFolders, readyFolders);
		} else {
			folder.name = trimmedFullPath;
			parent = this;
		}
		folder.setParent(parent);

		// Stored under the untrimmed path, which is the form callers pass as parentPath.
		readyFolders.put(fullPath, folder);

		return folder;
	}
}
