/*
 * Adapts a Dropbox path to the app's file-wrapper abstraction, answering file queries from Dropbox
 * metadata and doing reads, uploads, moves and copies through the DropboxAPI client. A wrapper is
 * built either from a key, secret and path, or from an API and an already fetched Entry, as
 * doListFiles does for each child. getDropboxPath prefers the entry's path over the stored one.
 * Metadata is fetched lazily and cached: getEntry reuses a listing from getListEntry, and
 * isDirectory keeps its first answer. saveFile uploads in one request up to a size cutoff and
 * through a chunked uploader above it, reporting progress as deltas and routing aborts to the
 * active upload.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.DropboxAPI.ThumbFormat;
import com.dropbox.client2.DropboxAPI.ThumbSize;
import com.dropbox.client2.DropboxAPI.UploadRequest;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.ProgressListener;
import com.draravel.fm.core.ProgressListener.OnAbortListener;
import com.draravel.fm.network.DropboxHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DropboxWrapper extends NetworkFileWrapper implements InputStreamSkipper, IFolderDeletion {

	/**
	 * Cutoff for saveFile: 100 * 1024 * 1024 = 104,857,600 bytes; a size exactly equal to it still
	 * goes as a single request.
	 */
	private static final long MAX_SINGLE_SIZE = 100 * 1024 * 1024;

	private DropboxAPI<AndroidAuthSession> api;

	/**
	 * Metadata fetched with children listed; checkExist and getChildrenSize read its contents, and
	 * getEntry reuses it.
	 */
	private DropboxAPI.Entry listEntry;

	/**
	 * Once set, getDropboxPath and getName take the path from this entry instead of the path
	 * field.
	 */
	private DropboxAPI.Entry entry;

	private String path;

	/**
	 * Boxed so that null means not yet asked; isDirectory fills it on first call and never
	 * refreshes it.
	 */
	private Boolean isDirectory;

	public DropboxWrapper(String key, String secret, String path) {
		this.api = DropboxHelper.newAPIWithAuth(key, secret);
		this.path = path;
	}

	public DropboxWrapper(DropboxAPI<AndroidAuthSession> api, Entry entry) {
		this.api = api;
		this.entry = entry;
	}

	/**
	 * Hits the network only when neither entry nor listEntry is cached; a listing fetched earlier
	 * is adopted as the entry.
	 */
	private DropboxAPI.Entry getEntry() throws DropboxException {
		if (entry == null) {
			if (listEntry != null) {
				entry = listEntry;
			} else {
				entry = api.metadata(getDropboxPath(), 1, null, false, null);
			}
		}

		return entry;
	}

	private DropboxAPI.Entry getListEntry() throws DropboxException {
		// Each call refetches with listing on and replaces any earlier listing, but leaves a
		// cached entry untouched.
		listEntry = api.metadata(getDropboxPath(), 0, null, true, null);
		return listEntry;
	}

	public OutputStream openOutputStream() throws IOException {
		throw new IOException("OutputStream is not supported by dropbox API");
	}

	public InputStream openInputStream() throws IOException {
		try {
			return api.getFileStream(getDropboxPath(), null);
		} catch (DropboxException e) {
			throw (IOException) new IOException("Error when retrieve file from dropbox path: " + getDropboxPath()).initCause(e);
		}
	}

	/**
	 * Reads from offset up to length(), which may itself fetch metadata and yields 0 if that fetch
	 * fails.
	 */
	public InputStream openInputStream(long offset) throws IOException {
		try {
			return api.getFileStream(getDropboxPath(), null, offset, length());
		} catch (DropboxException e) {
			throw (IOException) new IOException("Error when retrieve file from dropbox path: " + getDropboxPath()).initCause(e);
		}
	}

	public boolean canRead() {
		return true;
	}

	public boolean canWrite() {
		return true;
	}

	public boolean createNewFile() {
		try {
			// An empty file is created by uploading a zero-byte stream of length 0.
			api.putFile(getDropboxPath(), new ByteArrayInputStream(new byte[0]), 0, null, null);
			return true;
		} catch (DropboxException e) {
			Log.e("com.draravel.fm", "Error when create dropbox file: " + getDropboxPath(), e);
			return false;
		}
	}

	public boolean delete() {
		try {
			api.delete(getDropboxPath());
			return true;
		} catch (DropboxException e) {
			Log.e("com.draravel.fm", "Error when delete dropbox file: " + getDropboxPath(), e);
			return false;
		}
	}

	public boolean deleteDir() {
		return delete();
	}

	/**
	 * Always asks the server, bypassing the cached entry; any failure, including a missing path,
	 * counts as absent, as does an entry flagged deleted.
	 */
	public boolean exists() {
		boolean exists = true;

		try {
			Entry entry = api.metadata(getDropboxPath(), 1, null, false, null);
			exists = !entry.isDeleted;
		} catch (DropboxException e) {
			exists = false;
		}

		return exists;
	}

	public String getName() {
		return toName(entry != null ? entry.path : path);
	}

	/**
	 * Example: "/Photos/a.jpg" gives "a.jpg", while "" and "/" give "/"; a path ending in '/'
	 * gives "".
	 */
	private static String toName(String path) {
		if (path.length() == 0 || "/".equals(path))
			return "/";

		return path.substring(path.lastIndexOf('/') + 1);
	}

	public boolean isDirectory() {
		if (isDirectory == null) {
			try {
				isDirectory = getEntry().isDir;
			} catch (DropboxException e) {
				isDirectory = false;
			}
		}

		return isDirectory;
	}

	public boolean isHidden() {
		return false;
	}

	public long lastModified() {
		long time = 0;
		try {
			// The modified field is a date string that RESTUtility parses to epoch milliseconds; a
			// failed fetch leaves 0.
			time = RESTUtility.parseDate(getEntry().modified).getTime();
		} catch (DropboxException e) {
			Log.e("com.draravel.fm", "Error when query last modified time: ", e);
		}

		return time;
	}

	public long length() {
		long length = 0;
		try {
			// Fetch errors are swallowed, so an unreachable file reports length 0.
			length = getEntry().bytes;
		} catch (DropboxException e) {

		}
		return length;
	}

	/**
	 * Children flagged deleted are skipped; each child shares this api and gets its own entry, so
	 * its name, size and type need no further fetch. Failure yields an empty array, never null.
	 */
	protected IFileWrapper[] doListFiles() {
		IFileWrapper[] files = null;

		try {
			List<DropboxWrapper> fList = new ArrayList<>();
			Entry entry = getListEntry();
			for (Entry e : entry.contents) {
				if (!e.isDeleted) {
					DropboxWrapper file = new DropboxWrapper(api, e);
					fList.add(file);
				}
			}
			files = fList.toArray(new DropboxWrapper[fList.size()]);
		} catch (DropboxException e) {
			Log.e("com.draravel.fm", "Error when retreive dropbox files: ", e);
			files = new DropboxWrapper[0];
		}

		return files;
	}

	public boolean mkdir() {
		try {
			api.createFolder(getDropboxPath());
			return true;
		} catch (DropboxException e) {
			Log.e("com.draravel.fm", "Error when create dropbox folder: " + getDropboxPath(), e);
			return false;
		}
	}

	public boolean mkdirs() {
		return mkdir();
	}

	public String getPath() {
		return toPath(getDropboxPath());
	}

	private String toPath(String path) {
		StringBuilder builder = new StringBuilder();
		builder.append("dropbox://");

		AccessTokenPair pair = api.getSession().getAccessTokenPair();
		builder.append(pair.key).append("%3A").append(pair.secret).append("%40");

		builder.append(path);
		return builder.toString();
	}

	private String getDropboxPath() {
		return entry == null ? path : entry.path;
	}

	public Object getContent() {
		return entry;
	}

	public IFileWrapper getParentFile() {
		IFileWrapper file = null;

		if (hasParent()) {
			String path = getPath();
			path = path.substring(0, path.lastIndexOf('/'));

			file = FileHelper.toFile(null, path);
		}

		return file;
	}

	public boolean hasParent() {
		// Any path longer than one character has a parent, so only "" and "/" act as the root.
		return getDropboxPath().length() > 1;
	}

	/**
	 * Looks only at the listing cached by the last doListFiles; before any listing it returns
	 * false without asking the server.
	 */
	public boolean checkExist(Context context, String fileName) {
		if (listEntry == null || fileName == null || listEntry.contents == null) {
			return false;
		}

		for (Entry en : listEntry.contents) {
			if (fileName.equals(en.fileName())) {
				return true;
			}
		}

		return false;
	}

	@Override
	public int getChildrenSize() {
		// Falls back to the superclass count until a listing is cached; a listing with null
		// contents counts as 0.
		return listEntry == null ? super.getChildrenSize() : listEntry.contents == null ? 0 : listEntry.contents.size();
	}

	public InputStream openThumbnailStream(boolean large) throws IOException {
		try {
			return api.getThumbnailStream(getDropboxPath(), large ? ThumbSize.ICON_128x128 : ThumbSize.ICON_64x64, ThumbFormat.JPEG);
		} catch (DropboxException e) {
			throw (IOException) new IOException("Error when retrieve thumbnail from dropbox path: " + getDropboxPath()).initCause(e);
		}
	}

	public boolean renameTo(IFileWrapper file) {
		// Only Dropbox-to-Dropbox moves are handled; any other target returns false.
		if (file instanceof DropboxWrapper) {
			DropboxWrapper dropboxFile = (DropboxWrapper) file;
			try {
				api.move(getDropboxPath(), dropboxFile.getDropboxPath());
				return true;
			} catch (DropboxException e) {
				Log.e("com.draravel.fm", "Error when rename dropbox file: " + getDropboxPath(), e);
			}
		}

		return false;
	}

	@Override
	protected boolean fastCopyFile(IFileWrapper file) {
		// The argument is the source and this wrapper the destination; on success the server's
		// metadata for the copy replaces entry, so later queries see the copy.
		if (file instanceof DropboxWrapper) {
			try {
				entry = api.copy(((DropboxWrapper) file).getDropboxPath(), getDropboxPath());
				if (entry != null) {
					return true;
				}
			} catch (DropboxException e) {
				Log.e("com.draravel.fm", "Error when fast copy dropbox file: " + getDropboxPath(), e);
			}
		}

		return false;
	}

	@Override
	public void saveFile(InputStream is, long size, int refreshInterval, ProgressListener progressListener) throws IOException {
		if (size <= MAX_SINGLE_SIZE) {
			try {
				// The abort hook is registered before upload starts, so aborting during the
				// transfer cancels this request.
				final UploadRequest request = api.putFileOverwriteRequest(getDropboxPath(), is, size, new DropboxListener(progressListener));
				if (progressListener != null) {
					progressListener.setOnAbortListener(new OnAbortListener() {
						@Override
						public void onAbort() {
							if (request != null) {
								request.abort();
							}
						}
					});
				}
				request.upload();
			} catch (DropboxException e) {
				throw (IOException) new IOException("Error when saving file to dropbox path: " + getDropboxPath()).initCause(e);
			}
		} else {
			final DropboxAPI<AndroidAuthSession>.ChunkedUploader uploader = api.getChunkedUploader(is, size);
			if (progressListener != null) {
				progressListener.setOnAbortListener(new OnAbortListener() {
					@Override
					public void onAbort() {
						if (uploader != null) {
							uploader.abort();
						}
					}
				});
			}

			// The counter is never reset after a good chunk, so across the whole upload six
			// failures are retried and the seventh throws; that exception carries no cause.
			int retryCounter = 0;
			int MAX_RETRIES = 5;
			DropboxListener dListener = null;

			if (progressListener != null) {
				dListener = new DropboxListener(progressListener);
			}

			// A null dListener, when no progress listener was given, runs each chunk without
			// progress callbacks.
			while (!uploader.isComplete()) {
				try {
					uploader.upload(dListener);
					continue;
				} catch (DropboxException e) {
					if (retryCounter > MAX_RETRIES) {
						throw new IOException("Exceed retry limit for chunked upload: " + getDropboxPath());
					}
					retryCounter++;
					continue;
				}
			}

			try {
				// Commits the uploaded chunks as the file at this path once every chunk is sent.
				uploader.finish(getDropboxPath(), null);
			} catch (DropboxException e) {
				throw (IOException) new IOException("Error when saving file to dropbox path: " + getDropboxPath()).initCause(e);
			}
		}
	}

	/**
	 * Turns Dropbox's cumulative byte counts into increments for the app's listener: callbacks at
	 * 100 and 250 bytes report 100, then 150. saveFile builds a new instance per upload, so
	 * lastMark starts at 0 each time.
	 */
	private class DropboxListener extends com.dropbox.client2.ProgressListener {

		private ProgressListener listener;
		private long lastMark = 0;

		public DropboxListener(ProgressListener listener) {
			this.listener = listener;
		}

		@Override
		public void onProgress(long bytes, long total) {
			long delta = bytes - lastMark;

			if (listener != null) {
				listener.onProgress(delta);
			}

			lastMark = bytes;
		}
	}
}
