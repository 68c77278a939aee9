/*
 * Declares the operations the file manager uses on any file: querying metadata, listing and
 * looking up children, reading, writing, copying, renaming and deleting. toLocalFile hands back a
 * local copy asynchronously through the nested CallBack.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.net.Uri;

import com.draravel.fm.core.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * the interface to abstract local file and other types of files
 */
public interface IFileWrapper {

	boolean canRead();

	boolean canWrite();

	boolean checkExist(Context context, String fileName);

	boolean createNewFile();

	boolean delete();

	boolean exists();

	int getChildrenSize();

	int getRefreshInterval();

	IFileWrapper getFile(Context context, String fileName);

	String getName();

	String getPath();

	String getPermission();

	IFileWrapper getParentFile();

	boolean hasParent();

	boolean isDirectory();

	boolean isHidden();

	long lastModified();

	long length();

	boolean mkdir();

	boolean mkdirs();

	IFileWrapper[] listFiles();

	InputStream openInputStream() throws IOException;

	OutputStream openOutputStream() throws IOException;

	boolean renameTo(IFileWrapper to);

	void setLastModified(long time);

	boolean supportCompress();

	Object getContent();

	InputStream openThumbnailStream(boolean large) throws IOException;

	boolean asyncLoad();

	void copyFile(IFileWrapper src, long contentLen, ProgressListener progressListener) throws IOException;

	void saveFile(InputStream in, long length, int refreshInterval, ProgressListener progressListener) throws IOException;

	/**
	 * The result arrives through callback rather than a return value.
	 */
	void toLocalFile(Context context, CallBack callback);

	boolean validateIntegrity();

	/**
	 * Keeps the Context it was made with for subclasses; callBack receives the Uri and File of the
	 * local copy, and onCanceled does nothing unless it is overridden.
	 */
	static abstract class CallBack {
		private Context context;

		public CallBack(Context context) {
			this.context = context;
		}

		protected final Context getContext() {
			return context;
		}

		public abstract void callBack(Uri uri, File localFile);

		public void onCanceled() {

		}
	}

}
