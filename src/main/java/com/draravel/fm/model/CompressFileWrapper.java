/*
 * Opens zip or rar archives as read-only folders whose entries form a tree of CompressEntryWrapper
 * children. The password-taking newInstance tests the password (falling back to one stored per
 * file path) before building and initializing a ZipFileWrapper or RarFileWrapper; the other
 * factory builds one without testing. Both read the "rootExplorer" preference, which decides how
 * the parent folder is reached. clear() empties the stored passwords and releases the unrar
 * buffer.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import de.brirovio.unrar.Archive;
import de.brirovio.unrar.MemoryAllocator;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;

public abstract class CompressFileWrapper extends FileWrapper implements IZipEntryContainer {
	public static enum Status {
		OK, ERROR, WRONG_PASSWORD
	};

	/**
	 * Pairs an opened result with its Status; the status-only constructor leaves content null,
	 * which newInstance uses for every non-OK result.
	 */
	public static class CompressStatus<T> {

		public T content;
		public Status status;

		public CompressStatus(T content, Status status) {
			super();
			this.content = content;
			this.status = status;
		}

		public CompressStatus(Status status) {
			super();
			this.content = null;
			this.status = status;
		}

	};

	/**
	 * Keyed by File.getPath(), so two File objects naming the same path share one stored password.
	 */
	private static Map<String, String> passwordRegistry = new HashMap<String, String>();

	public static String getPasswordFromFile(File file) {
		if (file == null) {
			return null;
		}

		return passwordRegistry.get(file.getPath());
	}

	/**
	 * A null file or null password is ignored, so a stored password is never replaced by null.
	 */
	public static void registerPasswordForFile(File file, String password) {
		if (file != null && password != null) {
			passwordRegistry.put(file.getPath(), password);
		}
	}

	public static void clear() {
		if (passwordRegistry != null) {
			passwordRegistry.clear();
		}

		MemoryAllocator.releaseFileBuffer();
	}

	/**
	 * While the weak reference still holds a wrapper for the same file, both factories return it
	 * instead of opening the archive again.
	 */
	protected static WeakReference<CompressFileWrapper> cachedZipFile;

	public static CompressFileWrapper newInstance(Context context, File file, boolean zip) {
		CompressFileWrapper wrapper = null;

		if (cachedZipFile != null && cachedZipFile.get() != null && file.equals(cachedZipFile.get().getContent())) {
			wrapper = cachedZipFile.get();
		} else {
			boolean rootFile = false;

			if (context != null) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				rootFile = preferences.getBoolean("rootExplorer", false);
			}

			wrapper = zip ? new ZipFileWrapper(file, rootFile) : new RarFileWrapper(file, rootFile);
		}

		return wrapper;
	}

	/**
	 * Example: zip=true and a password that testPassword accepts gives OK with a ZipFileWrapper
	 * initialized from the ZipFile the test opened; any other result carries only the status. A
	 * successful test does not store the password.
	 */
	public static CompressStatus<? extends CompressFileWrapper> newInstance(Context context, File file, String password,
			boolean zip) {
		CompressStatus<? extends CompressFileWrapper> ret = null;

		if (cachedZipFile != null && cachedZipFile.get() != null && file.equals(cachedZipFile.get().getContent())) {
			CompressFileWrapper wrapper = cachedZipFile.get();
			ret = new CompressStatus<CompressFileWrapper>(wrapper, Status.OK);
		} else {
			if (password == null) {
				password = getPasswordFromFile(file);
			}

			boolean rootFile = false;
			if (context != null) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				rootFile = preferences.getBoolean("rootExplorer", false);
			}

			if (zip) {
				CompressStatus<ZipFile> status = ZipFileWrapper.testPassword(file, password);
				if (status.status == Status.OK) {
					ZipFileWrapper wrapper = new ZipFileWrapper(file, rootFile);
					wrapper.initialize(status.content);

					ret = new CompressStatus<ZipFileWrapper>(wrapper, Status.OK);
				} else {
					ret = new CompressStatus<ZipFileWrapper>(status.status);
				}

			} else {
				CompressStatus<Archive> status = RarFileWrapper.testPassword(file, password);
				if (status.status == Status.OK) {
					RarFileWrapper wrapper = new RarFileWrapper(file, rootFile);
					wrapper.initialize(status.content);

					ret = new CompressStatus<RarFileWrapper>(wrapper, Status.OK);
				} else {
					ret = new CompressStatus<RarFileWrapper>(status.status);
				}
			}
		}

		return ret;
	}

	private boolean rootEnabled = false;
	private List<CompressEntryWrapper> children;
	private boolean needInputPassword = false;

	/**
	 * root chooses how getParentFile builds the parent: a ShellWrapper on the parent path string
	 * when true, a plain FileWrapper otherwise.
	 */
	public CompressFileWrapper(File content, boolean root) {
		super(content);
		this.rootEnabled = root;
	}

	protected void initialize() {
		children = new ArrayList<CompressEntryWrapper>();
	}

	@Override
	public boolean canWrite() {
		// compress file is not writable;
		return false;
	}

	public CompressEntryWrapper getEntry(String path) {
		// Only one trailing slash is removed, so "dir/" finds "dir".
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return getEntry(this, path);
	}

	/**
	 * Splits off the first segment, finds the child with that name ignoring case and recurses on
	 * the rest. Example: "Docs/a.txt" matches child "docs", then looks up "a.txt" inside it. A
	 * leading '/' gives index 0, so the whole path is compared as one name; no match or any
	 * exception gives null.
	 */
	static CompressEntryWrapper getEntry(IZipEntryContainer folder, String path) {
		CompressEntryWrapper ret = null;
		try {
			int index = path.indexOf('/');
			if (index > 0) {
				String name = path.substring(0, index);
				String newPath = path.substring(index + 1);

				for (CompressEntryWrapper wrapper : folder.getChildren()) {
					if (name.equalsIgnoreCase(wrapper.getName())) {
						ret = getEntry(wrapper, newPath);
						break;
					}
				}
			} else {
				for (CompressEntryWrapper wrapper : folder.getChildren()) {
					if (path.equalsIgnoreCase(wrapper.getName())) {
						ret = wrapper;
						break;
					}
				}
			}

		} catch (Throwable e) {
			Log.e("com.draravel.fm", "Error when search entry from folder: " + folder.getPath() + " entry: "
					+ path);
			ret = null;
		}

		return ret;
	}

	@Override
	public List<CompressEntryWrapper> getChildren() {
		// Built on first access through initialize(), which here starts an empty list.
		if (children == null) {
			initialize();
		}

		return children;
	}

	@Override
	public IFileWrapper getParentFile() {
		if (this.rootEnabled) {
			return new ShellWrapper(this.file.getParent());
		}

		return new FileWrapper(this.file.getParentFile());
	}

	@Override
	public IFileWrapper[] listFiles() {
		return getChildren().toArray(new IFileWrapper[getChildren().size()]);
	}

	@Override
	public boolean asyncLoad() {
		return true;
	}

	@Override
	public int getChildrenSize() {
		return getChildren().size();
	}

	public boolean needInputPassword() {
		return needInputPassword;
	}

	public void setNeedInputPassword(boolean needInputPassword) {
		this.needInputPassword = needInputPassword;
	}
}
