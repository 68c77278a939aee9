/*
 * Supplies default behaviour shared by file wrappers: a three-character permission string, child
 * lookup by joining paths, equality by path, and a copy that subclasses can bypass. copyFile first
 * asks fastCopyFile for a direct copy. When that returns false, it opens the source stream and
 * hands it to saveFile, which writes it through openOutputStream in Constants.BSIZE chunks and
 * reports progress to the listener in batches. Subclasses change writing, copying or reporting by
 * overriding saveFile, fastCopyFile and getRefreshInterval.
 */
package com.draravel.fm.model;

import android.content.Context;

import com.draravel.fm.core.Constants;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.ParamThread;
import com.draravel.fm.core.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class BaseFileWrapper implements IFileWrapper {
	@Override
	public InputStream openThumbnailStream(boolean large) throws IOException {
		// By default the thumbnail is the full content stream, whatever the large flag says.
		return openInputStream();
	}

	@Override
	public String getPermission() {
		StringBuilder builder = new StringBuilder();
		// Example: a readable directory that can't be written gives "dr-".
		builder.append(isDirectory() ? 'd' : '-').append(canRead() ? 'r' : '-').append(canWrite() ? 'w' : '-');
		return builder.toString();
	}

	@Override
	public boolean supportCompress() {
		return true;
	}

	/**
	 * Copies the source directly without streaming its content. Returns false when not supported, in which case the
	 * content is copied through streams.
	 */
	protected boolean fastCopyFile(IFileWrapper source) throws IOException {
		return false;
	}

	@Override
	public final void copyFile(IFileWrapper source, long contentLen, ProgressListener listener) throws IOException {
		// copyFile is final, so subclasses change copying only through fastCopyFile and saveFile;
		// a true result ends here without opening any stream.
		if (fastCopyFile(source))
			return;

		// Use smallest refresh interval of two files
		InputStream in = source.openInputStream();
		// Example: source interval 10 and target interval 4 give 4, so progress is reported after
		// every 4 chunks.
		int refreshInterval = Math.min(source.getRefreshInterval(), getRefreshInterval());
		try {
			saveFile(in, contentLen, refreshInterval, listener);
		} finally {
			// A stream over a local File is closed on this thread; other streams are closed on a
			// separate thread, so copyFile returns without waiting, and any error from that close
			// is swallowed.
			if (source.getContent() instanceof File) {
				in.close();
			} else {
				new ParamThread<InputStream>(in) {
					@Override
					protected void execute(InputStream param) {
						if (param != null) {
							try {
								param.close();
							} catch (Throwable e) {
							}
						}
					}
				}.start();
			}
		}
	}

	@Override
	public void saveFile(InputStream in, long contentLen, int refreshInterval, ProgressListener listener)
			throws IOException {
		if (in == null)
			throw new IOException("Error when save file to " + getName() + ", input stream is null!");

		// A missing target is created first so that openOutputStream has something to open.
		if (!exists())
			createNewFile();

		OutputStream out = openOutputStream();

		byte[] buf = new byte[Constants.BSIZE];
		int len;
		int index = 0;
		int intervalSize = 0;

		while ((len = in.read(buf)) != -1) {
			// An abort stops reading but still flushes and closes what was written, leaving a
			// partial file, and raises no exception.
			if (listener != null && listener.isAborted()) {
				break;
			}

			out.write(buf, 0, len);

			// report progress every refreshInterval chunks
			index++;
			intervalSize += len;
			// Example: with refreshInterval 3 and five full chunks, onProgress gets 3*BSIZE after
			// the third chunk and 2*BSIZE after the loop; an interval of zero or less never
			// matches, so all bytes are reported once at the end.
			if (index == refreshInterval) {
				index = 0;
				if (listener != null) {
					listener.onProgress(intervalSize);
				}
				intervalSize = 0;
			}
		}

		if (intervalSize != 0 && listener != null) {
			listener.onProgress(intervalSize);
		}

		out.flush();

		// An IOException from close passes through unchanged; any other exception is wrapped in an
		// IOException that carries its message.
		try {
			out.close();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Error when close outputstream: " + e.getMessage());
		}

	}

	@Override
	public IFileWrapper getFile(Context context, String fileName) {
		StringBuilder builder = new StringBuilder();
		String path = getPath();
		builder.append(path);
		// Both "/sdcard/" and "/sdcard" give "/sdcard/a.txt" for "a.txt".
		if (!path.endsWith("/")) {
			builder.append("/");
		}
		builder.append(fileName);
		return FileHelper.toFile(context, builder.toString());
	}

	@Override
	public boolean checkExist(Context context, String fileName) {
		IFileWrapper file = getFile(context, fileName);
		// A null from FileHelper.toFile counts as absent.
		return file != null && file.exists();
	}

	@Override
	public boolean validateIntegrity() {
		return true;
	}

	@Override
	public int getRefreshInterval() {
		return Constants.INTERVAL;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;

		if (o instanceof IFileWrapper) {
			// Only the getPath strings are compared, so wrappers of different classes with the
			// same path are equal.
			return getPath().equals(((IFileWrapper) o).getPath());
		} else {
			return false;
		}
	}

}
