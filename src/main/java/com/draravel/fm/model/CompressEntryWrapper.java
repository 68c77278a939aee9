/*
 * Base for read-only entries of a compressed archive, arranged as a tree of parent containers and
 * child lists. Write operations return false or throw, and exists always reports true. setParent
 * links an entry both ways by adding it to the parent's children. getPath builds the path from the
 * parent's path plus the name and caches it, so the parent must be set before the first getPath
 * call. Opening an entry as a local file goes through a FetchDialog.
 */
package com.draravel.fm.model;

import android.content.Context;

import com.draravel.fm.dialog.FetchDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class CompressEntryWrapper extends BaseFileWrapper implements IZipEntryContainer {
	/**
	 * Created empty on the first getChildren call.
	 */
	protected List<CompressEntryWrapper> children;
	protected IZipEntryContainer parent;
	public String name;
	/**
	 * Set by the first getPath and not refreshed if the parent or name later change.
	 */
	private String path;

	@Override
	public List<CompressEntryWrapper> getChildren() {
		if (children == null) {
			children = new ArrayList<CompressEntryWrapper>();
		}
		return children;
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		throw new IOException("OutputStream is not supported.");
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public boolean canWrite() {
		return false;
	}

	@Override
	public boolean createNewFile() {
		return false;
	}

	@Override
	public boolean delete() {
		return false;
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public boolean mkdir() {
		return false;
	}

	@Override
	public boolean mkdirs() {
		return false;
	}

	@Override
	public boolean hasParent() {
		return true;
	}

	@Override
	public IZipEntryContainer getParentFile() {
		return parent;
	}

	@Override
	public String getPath() {
		if (path == null) {
			// Example: parent path "/sdcard/a.zip" and name "x.txt" give "/sdcard/a.zip/x.txt"
			// with a '/' separator; with no parent set this throws.
			path = getParentFile().getPath() + File.separator + getName();
		}
		return path;
	}

	@Override
	public boolean asyncLoad() {
		return true;
	}

	@Override
	public boolean renameTo(IFileWrapper f) {
		return false;
	}

	@Override
	public IFileWrapper[] listFiles() {
		// Returns a new array holding the current children.
		return getChildren().toArray(new IFileWrapper[getChildren().size()]);
	}

	@Override
	public int getChildrenSize() {
		return getChildren().size();
	}

	public abstract boolean isEncrypted();

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Only other archive entries can be equal, by path; unlike the base class, another kind of
		// wrapper with the same path is not equal.
		if (o instanceof CompressEntryWrapper) {
			return getPath().equals(((CompressEntryWrapper) o).getPath());
		} else {
			return false;
		}
	}

	public void setParent(IZipEntryContainer parent) {
		this.parent = parent;
		// Calling setParent twice with the same parent adds the entry to its children twice.
		if (this.parent != null)
			this.parent.getChildren().add(this);
	}

	@Override
	public void toLocalFile(Context context, CallBack callBack) {
		// Shows a FetchDialog for this entry, which is given callBack.
		FetchDialog dialog = new FetchDialog(context, this, callBack);
		dialog.show();
	}

}
