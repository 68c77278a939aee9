/*
 * Opens a zip archive with zip4j and turns its flat entry list into a tree of ZipEntryWrapper
 * folders and files below this wrapper. testPassword is the entry point that checks a password and
 * hands back an opened ZipFile. initialize(ZipFile) then builds the tree, creating folder wrappers
 * through the memoised mkDirs. getFile looks up or creates entries at the top level only.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.util.Log;

import com.draravel.fm.core.Constants;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.exception.ZipExceptionConstants;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

/**
 * A zip archive browsed as a folder through zip4j. Entries are ZipEntryWrapper objects, which also
 * write into the archive; this class is the root of their parent chain.
 */
public class ZipFileWrapper extends CompressFileWrapper {

	/**
	 * Only this much of an entry is read to test a password. A smaller entry is read to its end,
	 * so its CRC is checked too.
	 */
	private static final int MAX_TEST_LENGTH = 1024 * 1024;

	/**
	 * Null until initialize(ZipFile) runs; getFile and isEncrypted read it.
	 */
	private ZipFile zipFile;

	ZipFileWrapper(File file, boolean root) {
		super(file, root);
	}

	/**
	 * Returns WRONG_PASSWORD when the archive holds an encrypted entry and the password is null or
	 * does not open the smallest such entry. Returns OK with the opened archive otherwise, and
	 * ERROR when the file cannot be read as a zip.
	 */
	public static CompressStatus<ZipFile> testPassword(File file, String pass) {
		CompressStatus<ZipFile> result = null;

		try {
			// Any exception here, or any from checkPassword other than the cases it maps to false,
			// ends in the catch below as ERROR.
			ZipFile zip = new ZipFile(file);

			// isEncrypted is true when any entry is encrypted.
			if (zip.isEncrypted()) {
				if (pass != null) {
					zip.setPassword(pass);
				}

				if (pass != null && checkPassword(zip)) {
					// register the correct password
					registerPasswordForFile(file, pass);
					result = new CompressStatus<ZipFile>(zip, Status.OK);
				} else {
					if (pass == null) {
						Log.e("com.draravel.fm", "Need password for zip file: " + file.getPath());
					} else {
						Log.e("com.draravel.fm", "Password is wrong for zip file: " + file.getPath());
					}

					// A missing password is reported the same as a wrong one.
					result = new CompressStatus<ZipFile>(Status.WRONG_PASSWORD);
				}
			} else {
				result = new CompressStatus<ZipFile>(zip, Status.OK);
			}

		} catch (Throwable t) {
			Log.e("com.draravel.fm", "Error when parsing zip file: " + file.getPath(), t);
			// Every failure, out-of-memory included, ends as ERROR, so the result is never null.
			if (t instanceof OutOfMemoryError) {
				// After an out-of-memory error, a collection is requested before ERROR is
				// returned.
				System.gc();
			}

			result = new CompressStatus<ZipFile>(Status.ERROR);
		}

		return result;
	}

	/**
	 * zip4j checks the password when the entry stream is opened, and a password that passes that
	 * check can still fail while inflating or at the CRC check on close. Both count as wrong.
	 */
	private static boolean checkPassword(ZipFile zip) throws ZipException {
		// Picks the smallest encrypted file entry, so the test reads as little as possible.
		// Example: encrypted entries of 300 and 20 bytes give the 20-byte one.
		FileHeader smallest = null;
		for (Object header : zip.getFileHeaders()) {
			FileHeader fileHeader = (FileHeader) header;
			if (fileHeader.isEncrypted() && !fileHeader.isDirectory()
					&& (smallest == null || fileHeader.getUncompressedSize() < smallest.getUncompressedSize())) {
				smallest = fileHeader;
			}
		}

		if (smallest == null) {
			// With no encrypted file entry there is nothing to read, so the password is accepted.
			return true;
		}

		ZipInputStream in = null;
		try {
			in = zip.getInputStream(smallest);
			byte[] buf = new byte[Constants.BSIZE];
			int len;
			long total = 0;
			// Whole buffers are read, so total may pass MAX_TEST_LENGTH by up to one buffer before
			// the loop stops.
			while (total < MAX_TEST_LENGTH && (len = in.read(buf)) != -1) {
				total += len;
			}
			// The CRC only matches when the whole entry was read.
			in.close(total >= MAX_TEST_LENGTH);
			in = null;
			return true;
		} catch (ZipException e) {
			if (e.getCode() == ZipExceptionConstants.WRONG_PASSWORD) {
				return false;
			}
			// Other zip errors are not about the password. They go up to testPassword, which
			// reports ERROR.
			throw e;
		} catch (IOException e) {
			// A read failure while decrypting counts as a wrong password.
			return false;
		} finally {
			if (in != null) {
				try {
					// true skips the CRC check on this early close.
					in.close(true);
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	protected void initialize() {
		try {
			ZipFile zip = new ZipFile(file);
			// A password found for this file is only applied to an encrypted archive.
			String pass = getPasswordFromFile(file);
			if (pass != null && zip.isEncrypted()) {
				zip.setPassword(pass);
			}
			initialize(zip);
		} catch (Throwable t) {
			Log.e("com.draravel.fm", "Error when parsing zip file: " + file.getPath(), t);
			// An archive that cannot be read lists as empty.
			super.initialize();
		}
	}

	/**
	 * Builds the entry tree. Directory entries get a wrapper even when nothing is under them, so a
	 * folder made by ZipEntryWrapper.mkdir shows after the archive is read again.
	 */
	void initialize(ZipFile zip) {
		super.initialize();
		this.zipFile = zip;
		try {
			List<?> headers = zip.getFileHeaders();
			// Held weakly, so this reference alone does not keep the wrapper and its archive in
			// memory.
			cachedZipFile = new WeakReference<CompressFileWrapper>(this);

			// zipFolders maps each directory entry's path to its header; readyFolders maps a
			// folder path to the wrapper already made for it.
			Map<String, FileHeader> zipFolders = new HashMap<String, FileHeader>();
			Map<String, IZipEntryContainer> readyFolders = new HashMap<String, IZipEntryContainer>();

			// The first pass collects every directory header, so a folder's wrapper gets its
			// header even when a file under it comes earlier in the archive.
			for (Object header : headers) {
				FileHeader entry = (FileHeader) header;
				if (entry.isDirectory()) {
					zipFolders.put(getName(entry), entry);
				}
			}

			for (Object header : headers) {
				FileHeader entry = (FileHeader) header;
				String fullPath = getName(entry);

				if (entry.isDirectory()) {
					mkDirs(zip, fullPath, zipFolders, readyFolders);
					continue;
				}

				ZipEntryWrapper entryWrapper = new ZipEntryWrapper(zip, entry);

				int parentEnd = fullPath.lastIndexOf('/');
				IZipEntryContainer parent;
				// The parent path keeps its trailing slash, so "a/b/c.txt" gives the name "c.txt"
				// and the parent "a/b/", the same key as the directory entry "a/b/".
				if (parentEnd > 0) {
					entryWrapper.name = fullPath.substring(parentEnd + 1);
					parent = mkDirs(zip, fullPath.substring(0, parentEnd + 1), zipFolders, readyFolders);
				} else {
					// No slash means a top-level entry, for example "c.txt", whose parent is this
					// archive.
					entryWrapper.name = fullPath;
					parent = this;
				}
				entryWrapper.setParent(parent);
			}
		} catch (Throwable t) {
			Log.e("com.draravel.fm", "Error when parsing zip file: " + file.getPath(), t);
		}
	}

	private static String getName(FileHeader entry) {
		// Backslash separators become '/' so all paths split the same way.
		return entry.getFileName().replace('\\', '/');
	}

	private IZipEntryContainer mkDirs(ZipFile zip, String fullPath, Map<String, FileHeader> zipFolders,
			Map<String, IZipEntryContainer> readyFolders) {
		// Memoised by the untrimmed path, so entries that share a folder get the same wrapper.
		if (readyFolders.containsKey(fullPath))
			return readyFolders.get(fullPath);

		// A folder with no directory entry of its own gets a wrapper without a header.
		FileHeader fileHeader = zipFolders.get(fullPath);
		ZipEntryWrapper folder = fileHeader != null ? new ZipEntryWrapper(zip, fileHeader) : new ZipEntryWrapper(zip);
		String trimmedFullPath = fullPath;
		if (trimmedFullPath.endsWith("/"))
			trimmedFullPath = trimmedFullPath.substring(0, trimmedFullPath.length() - 1);

		int parentEnd = trimmedFullPath.lastIndexOf('/');
		IZipEntryContainer parent;
		if (parentEnd > 0) {
			folder.name = trimmedFullPath.substring(parentEnd + 1);
			// Example: "a/b/" trims to "a/b", takes the name "b" and recurses with "a/", which
			// trims to "a" and hangs from this archive.
			parent = mkDirs(zip, trimmedFullPath.substring(0, parentEnd + 1), zipFolders, readyFolders);
		} else {
			folder.name = trimmedFullPath;
			parent = this;
		}
		folder.setParent(parent);

		// Stored under the untrimmed path once the parents exist, so "a/b/" reached from a file
		// path or from a directory entry meets the same wrapper.
		readyFolders.put(fullPath, folder);

		return folder;
	}

	/**
	 * True when any entry is encrypted, and also when that cannot be read.
	 */
	public boolean isEncrypted() {
		boolean encrypted = true;

		try {
			if (zipFile == null) {
				// If zipFile is still null afterwards, the exception from reading it is caught and
				// the result stays true.
				getChildren();
			}
			encrypted = zipFile.isEncrypted();
		} catch (Throwable e) {
		}

		return encrypted;
	}

	/**
	 * Returns the entry with this name at the top of the archive, or a new entry with no header
	 * that saveFile or mkdir writes into the archive. The new entry is not added to the children.
	 */
	@Override
	public IFileWrapper getFile(Context context, String fileName) {
		// Only direct children of the archive root are searched.
		for (CompressEntryWrapper wrapper : getChildren()) {
			if (fileName.equals(wrapper.getName())) {
				return wrapper;
			}
		}

		ZipEntryWrapper wrapper = new ZipEntryWrapper(zipFile);
		wrapper.name = fileName;
		wrapper.parent = this;
		return wrapper;
	}
}
