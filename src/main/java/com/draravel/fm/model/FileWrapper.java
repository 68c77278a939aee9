/*
 * Local file model that passes each operation to its java.io.File. The only state beyond the File
 * is a cached child count. getChildrenSize fills it on the first call, listFiles overwrites it,
 * and asyncLoad reads it to decide how children are loaded.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file or folder on the local file system, backed by java.io.File. getContent returns that
 * File, which is how the rest of the app tells local files from the others. The constructor does
 * no I/O and accepts null, for subclasses that have no backing file.
 */
public class FileWrapper extends BaseFileWrapper {

	/**
	 * Protected so subclasses can reach it; only exists checks it for null.
	 */
	protected File file;

	/**
	 * Null until getChildrenSize has run. -1 marks a folder that cannot be listed.
	 */
	private Integer childrenSize = null;

	public FileWrapper(File file) {
		this.file = file;
	}

	@Override
	public boolean canRead() {
		return file.canRead();
	}

	@Override
	public boolean canWrite() {
		return file.canWrite();
	}

	@Override
	public boolean createNewFile() {
		// An IOException from File.createNewFile, such as one for a missing parent folder, is
		// reported as false.
		try {
			return file.createNewFile();
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean delete() {
		return file.delete();
	}

	@Override
	public boolean exists() {
		return file != null && file.exists();
	}

	@Override
	public int getChildrenSize() {
		// Computed once. A plain file or an unreadable folder gives -1.
		if (childrenSize == null) {
			String[] names = file.list();
			// Example: a folder with 3 entries gives 3. File.list returns null for a plain file,
			// which gives -1.
			childrenSize = names != null ? names.length : -1;
		}
		return childrenSize.intValue();
	}

	@Override
	public String getName() {
		// The root "/" has an empty name, so its path is shown instead.
		String name = file.getName();
		return name.length() == 0 ? file.getPath() : name;
	}

	@Override
	public String getPath() {
		return file.getPath();
	}

	@Override
	public IFileWrapper getParentFile() {
		File parent = file.getParentFile();
		// The root has no parent File, so this gives null exactly when hasParent is false.
		return parent != null ? new FileWrapper(parent) : null;
	}

	@Override
	public boolean hasParent() {
		return file.getParentFile() != null;
	}

	@Override
	public boolean isDirectory() {
		return file.isDirectory();
	}

	@Override
	public boolean isHidden() {
		return file.isHidden();
	}

	@Override
	public long lastModified() {
		return file.lastModified();
	}

	@Override
	public long length() {
		return file.length();
	}

	@Override
	public boolean mkdir() {
		return file.mkdir();
	}

	@Override
	public boolean mkdirs() {
		return file.mkdirs();
	}

	/**
	 * Never null: a folder that cannot be listed gives an empty array.
	 */
	@Override
	public IFileWrapper[] listFiles() {
		File[] files = file.listFiles();
		if (files == null) {
			return new IFileWrapper[0];
		}

		IFileWrapper[] children = new IFileWrapper[files.length];
		for (int i = 0; i < files.length; i++) {
			// Each child starts with an unknown count of its own.
			children[i] = new FileWrapper(files[i]);
		}
		// A listing refreshes the count that getChildrenSize cached, so asyncLoad sees the current
		// size.
		childrenSize = files.length;
		return children;
	}

	@Override
	public InputStream openInputStream() throws IOException {
		return new FileInputStream(file);
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		return new FileOutputStream(file);
	}

	/**
	 * Only a local target can be renamed to.
	 */
	@Override
	public boolean renameTo(IFileWrapper to) {
		// A target such as an FTPWrapper, whose content is itself rather than a File, gives false
		// without any disk call.
		if (to.getContent() instanceof File) {
			return file.renameTo((File) to.getContent());
		}
		return false;
	}

	@Override
	public void setLastModified(long time) {
		try {
			// Failures, including a false result and any exception, are dropped silently.
			file.setLastModified(time);
		} catch (Throwable e) {

		}
	}

	@Override
	public Object getContent() {
		return file;
	}

	@Override
	public boolean asyncLoad() {
		// False until the children have been counted. Only more than 200 children switches to
		// async loading.
		return childrenSize != null && childrenSize.intValue() > 200;
	}

	@Override
	public void toLocalFile(Context context, IFileWrapper.CallBack callBack) {
		// The callback runs at once on the calling thread with a file: URI, since a local file
		// needs no copy.
		callBack.callBack(Uri.fromFile(file), file);
	}

	@Override
	public int hashCode() {
		// Hashed by path, matching toString.
		return getPath().hashCode();
	}

	@Override
	public String toString() {
		return getPath();
	}

}
