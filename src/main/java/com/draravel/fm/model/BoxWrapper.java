/*
 * Presents one Box cloud file or folder through the app's file-wrapper interface, turning each
 * file operation into a Box API request. The Box library reports results through listener
 * callbacks. Each method here registers a listener and then blocks on the shared lock monitor
 * until that listener moves a Status away from INIT. So every method returns only after its
 * request has ended. Metadata comes from getBoxEntry, which caches the fetched entry in boxEntry,
 * and listings build child wrappers from that entry's children. A wrapper's identity travels in
 * the path string built by toPath: auth token, box id and display path.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.box.androidlib.Box;
import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.DAO.BoxFolder;
import com.box.androidlib.ResponseListeners.CopyListener;
import com.box.androidlib.ResponseListeners.CreateFolderListener;
import com.box.androidlib.ResponseListeners.DeleteListener;
import com.box.androidlib.ResponseListeners.FileUploadListener;
import com.box.androidlib.ResponseListeners.GetAccountTreeListener;
import com.box.androidlib.ResponseListeners.GetFileInfoListener;
import com.box.androidlib.ResponseListeners.MoveListener;
import com.box.androidlib.ResponseListeners.RenameListener;
import com.box.androidlib.Utils.Cancelable;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.ProgressListener;
import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.network.NetworkHelper;
import com.draravel.fm.network.Status;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Folder deletion reuses delete, and folder length is the size reported by the cached folder
 * entry.
 */
@SuppressWarnings("null")
public class BoxWrapper extends NetworkFileWrapper implements IFolderDeletion, IFolderLength {

	private static final String TAG = "com.draravel.fm";

	/**
	 * Passed to Box.getInstance before every request in this class.
	 */
	private static final String BOX_API_KEY = "YOUR_BOX_API_KEY";

	/**
	 * Cached remote metadata. It is null until the first fetch, after a failed fetch or after a
	 * failed create or upload. Listener callbacks write it, so it can change while a caller waits
	 * on lock.
	 */
	private BoxEntry boxEntry;
	/**
	 * Sent with every request and embedded in the path built by toPath and in download URLs.
	 */
	private String authToken;

	// box id for this file or folder
	private long boxId = -1;
	// box id of parent folder, -1 if not exist, 0 for root
	private long parentId = -1;

	/**
	 * Slash-separated display path; "/" or an empty string means the root, and names are taken
	 * from the last segment.
	 */
	private String path;
	/**
	 * Chooses the folder or file variant of every request (fetch, delete, rename, move).
	 */
	private boolean isDirectory = false;
	
	/**
	 * Child count from the last folder fetch; while it is null, getChildrenSize defers to the
	 * superclass.
	 */
	private Integer childrenSize = null;

	/**
	 * Marks a folder id inside the path string: toPath writes it and the public constructor strips
	 * it.
	 */
	private static final String DIR_PREFIX = "*";

	/**
	 * Monitor for every blocking call: the caller waits on it until the matching listener has set
	 * the call's status, and the listener notifies it.
	 */
	private Object lock = new Object();

	/**
	 * Common view over the library's file and folder objects, so the outer class can treat both
	 * alike.
	 */
	private static interface BoxEntry {

		public String getName();

		public long getId();

		public boolean isDirectory();

		public List<BoxEntry> getChildren();

		/**
		 * The outer lastModified multiplies this value by 1000.
		 */
		public long lastModified();

		public long length();

		/**
		 * A negative value means the entry has no parent.
		 */
		public long getParentId();

	}

	/**
	 * Wrapper for a child that may not exist yet: boxId stays -1, so getBoxEntry returns null
	 * until mkdir, createNewFile or saveFile stores a real id.
	 */
	private BoxWrapper(String authToken, long parentId, String path) {

		this.authToken = authToken;
		this.parentId = parentId;
		this.path = path;
	}

	private BoxWrapper(String authToken, BoxEntry entry, long parentId, String parentPath) {
		this.authToken = authToken;
		this.boxEntry = entry;

		// For example, parent path "/docs" with name "a.txt" gives "/docs/a.txt", while parent "/"
		// gives "/a.txt" without a doubled slash.
		this.path = parentPath + (parentPath.endsWith("/") ? "" : "/") + entry.getName();
		this.isDirectory = entry.isDirectory();
		this.boxId = entry.getId();

		this.parentId = parentId;
	}

	/**
	 * Rebuilds a wrapper from the id part of a path string. A null id means the root folder with
	 * id 0. The id "*123" gives folder 123 and "456" gives file 456. An id that does not parse
	 * leaves boxId at -1, so entry lookups return null.
	 */
	public BoxWrapper(String authToken, String id, String boxPath) {
		this.authToken = authToken;
		this.path = boxPath;
		
		if (id == null) {
			// this is the root
			boxId = 0;
			isDirectory = true;
		} else {
			if (id.startsWith(DIR_PREFIX)) {
				this.isDirectory = true;
				id = id.substring(1);
			}
			
			try {
				boxId = Long.parseLong(id);
			} catch (NumberFormatException e) {
				Log.e(TAG, "Parse box id error: " + id);
			}
		}
	}

	/**
	 * Uses the cached entry when one exists.
	 */
	private BoxEntry getBoxEntry() {
		return getBoxEntry(false);
	}

	/**
	 * With reload false, a cached entry is returned without a request. A negative id returns null
	 * at once. Folders are fetched one level deep with getAccountTree and files with getFileInfo.
	 */
	private BoxEntry getBoxEntry(boolean reload) {

		if (boxId < 0) {
			return null;
		}

		if (boxEntry != null && !reload) {
			return boxEntry;
		}

		final Status done = new Status();
		if (isDirectory) {
			Box box = Box.getInstance(BOX_API_KEY);

			// The "show_path_ids" option supplies the folder path ids parsed below to find the
			// parent id.
			box.getAccountTree(authToken, boxId, new String[] { "onelevel", "show_path_ids", "web_links" },
					new GetAccountTreeListener() {

						@Override
						public void onIOException(IOException e) {
							Log.e(TAG, "Error when retreive box folder with id: " + boxId, e);
							boxEntry = null;
							synchronized (lock) {
								done.status = Status.ERROR;
								lock.notify();
							}
						}

						@Override
						public void onComplete(BoxFolder result, String status) {

							// A null result leaves boxEntry unchanged but still reports SUCCESS,
							// so callers judge the outcome by boxEntry alone.
							if (result != null) {
								String folderPathIds = result.getFolderPathIds();
								int lastIndex = folderPathIds.lastIndexOf('/');
								long parentFolderId = 0l;
								if (lastIndex >= 0) {
									// The text after the last slash becomes the parent id, e.g. a
									// value ending in "/57" gives 57.
									parentFolderId = Long.valueOf(folderPathIds.substring(lastIndex + 1));
								} else if ("/".equals(path)) {
									// With no slash, the parent is 0, except for the root path
									// "/", which gets -1 so it reports no parent.
									parentFolderId = -1;
								}
								result.setParentFolderId(parentFolderId);

								boxEntry = new BoxFolderEntry(result);
								childrenSize = result.getFilesInFolder().size() + result.getFoldersInFolder().size();
							}

							synchronized (lock) {
								done.status = Status.SUCCESS;
								lock.notify();
							}
						}
					});

		} else {

			Box box = Box.getInstance(BOX_API_KEY);

			box.getFileInfo(authToken, boxId, new GetFileInfoListener() {

				@Override
				public void onIOException(IOException e) {
					Log.e(TAG, "Error when retreive box file with id: " + boxId, e);
					boxEntry = null;
					synchronized (lock) {
						done.status = Status.ERROR;
						lock.notify();
					}
				}

				@Override
				public void onComplete(BoxFile result, String status) {

					if (result != null) {
						boxEntry = new BoxFileEntry(result);
					}

					synchronized (lock) {
						done.status = Status.SUCCESS;
						lock.notify();
					}
				}

			});
		}

		// Blocks the calling thread until one of the listener callbacks above has set done, so
		// this method returns only once the request has finished. The result is whatever those
		// callbacks left in boxEntry. An interrupt ends the wait and is kept for the caller.
		synchronized (lock) {
			try {
				while (done.status == Status.INIT)
					lock.wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		return boxEntry;

	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		// Content is written through saveFile's upload instead.
		throw new IOException("OutputStream is not supported by box API");
	}

	@Override
	public String getName() {
		// For example, "/docs/a.txt" gives "a.txt", while "" and "/" both give "/".
		return (path.length() == 0 || "/".equals(path)) ? "/" : path.substring(path.lastIndexOf('/') + 1);
	}

	@Override
	public long length() {
		// Folders report 0 without any request; their size is available from getFolderLength.
		if (isDirectory()) {
			return 0;
		}
		BoxEntry entry = getBoxEntry();
		return entry == null ? 0 : entry.length();
	}

	@Override
	public long getFolderLength() {
		// The first call on a wrapper makes a blocking request; later calls use the cache.
		BoxEntry entry = getBoxEntry();
		return entry == null ? 0 : entry.length();
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public boolean canWrite() {
		return true;
	}

	@Override
	public boolean exists() {
		// True once an entry has been cached. A cached entry keeps this true until a reload
		// replaces it.
		return getBoxEntry() != null;
	}

	@Override
	public boolean isDirectory() {
		return isDirectory;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public long lastModified() {
		BoxEntry entry = getBoxEntry();
		// For example, 1300000000 becomes 1300000000000; a missing entry gives 0.
		return entry == null ? 0 : entry.lastModified() * 1000L;
	}

	@Override
	protected IFileWrapper[] doListFiles() {

		// Always reloads, so a listing reflects the current remote state and also refreshes
		// childrenSize.
		BoxEntry entry = getBoxEntry(true);

		if (entry == null) {
			return new IFileWrapper[0];
		}

		List<IFileWrapper> wrappers = new ArrayList<IFileWrapper>();

		List<BoxEntry> children = entry.getChildren();
		for (BoxEntry child : children) {
			// Each child records this folder's id as its parent and this path as its path prefix.
			BoxWrapper wrapper = new BoxWrapper(authToken, child, boxId, getBoxPath());
			wrappers.add(wrapper);
		}

		return wrappers.toArray(new IFileWrapper[wrappers.size()]);
	}

	private String getBoxPath() {
		return path;
	}
	
	/**
	 * Returns the text after the last slash, or the whole path when it has no slash.
	 */
	private String getBoxName() {
		String path = getBoxPath();
		int lastIndex = path.lastIndexOf('/');
		String name = path;
		if (lastIndex >= 0) {
			name = path.substring(lastIndex + 1);
		}
		return name;
	}

	@Override
	public String getPath() {
		return toPath(authToken, getBoxPath(), boxId, this.isDirectory());
	}

	private static String toPath(String authToken, String boxPath, long boxId, boolean isDirectory) {
		StringBuilder sb = new StringBuilder();
		sb.append("box://");
		sb.append(authToken);
		if (boxId != 0) {
			sb.append("%3A");
			if(isDirectory) {
				sb.append(DIR_PREFIX);
			}
			sb.append(boxId);
		}
		sb.append("%40");
		sb.append(boxPath);
		return sb.toString();
	}

	@Override
	public Object getContent() {
		// May make a blocking fetch; the caller receives the BoxEntry itself.
		return this.getBoxEntry();
	}

	@Override
	public IFileWrapper getParentFile() {
		BoxEntry entry = getBoxEntry();

		if (entry == null) {
			return null;
		}

		long parent = entry.getParentId();

		if (parent < 0) {
			return null;
		}

		String path = getBoxPath();
		int lastIndex = path.lastIndexOf('/');
		if (lastIndex < 0) {
			return null;
		}

		// The parent path drops the last segment, e.g. "/docs/a.txt" gives "/docs". The parent is
		// rebuilt from a path string marked as a folder.
		String parentPath = path.substring(0, lastIndex);
		return FileHelper.toFile(null, toPath(authToken, parentPath, parent, true));
	}

	@Override
	public boolean hasParent() {
		BoxEntry entry = getBoxEntry();

		if (entry == null) {
			return false;
		} else if (path == null || (path.length() != 0 && !"/".equals(path))) {
			return entry.getParentId() >= 0;
		}

		return false;
	}

	@Override
	public int getChildrenSize() {
		// Uses the count saved by the last folder fetch when there is one.
		if(childrenSize == null) {
			return super.getChildrenSize();
		} else {
			return childrenSize;
		}
	}

	/**
	 * Adapts a library file; it never has children.
	 */
	private static class BoxFileEntry implements BoxEntry {

		BoxFile file;

		private BoxFileEntry(BoxFile file) {
			this.file = file;
		}

		@Override
		public String getName() {
			return file.getFileName();
		}

		@Override
		public long getId() {
			return file.getId();
		}

		@Override
		public boolean isDirectory() {
			return false;
		}

		@Override
		public List<BoxEntry> getChildren() {
			return Collections.emptyList();
		}

		@Override
		public long lastModified() {
			return file.getUpdated();
		}

		@Override
		public long length() {
			return file.getSize();
		}

		@Override
		public long getParentId() {
			return file.getFolderId();
		}

	}

	/**
	 * Adapts a library folder, whose children come from the data returned with the folder fetch.
	 */
	private static class BoxFolderEntry implements BoxEntry {

		BoxFolder folder;

		private BoxFolderEntry(BoxFolder folder) {
			this.folder = folder;
		}

		@Override
		public String getName() {
			return folder.getFolderName();
		}

		@Override
		public long getId() {
			return folder.getId();
		}

		@Override
		public boolean isDirectory() {
			return true;
		}

		@Override
		public List<BoxEntry> getChildren() {
			// Builds a new list on each call, subfolders first and then files.
			List<BoxEntry> entries = new ArrayList<BoxEntry>();

			List<? extends BoxFolder> subFolders = folder.getFoldersInFolder();
			for (BoxFolder subFolder : subFolders) {
				entries.add(new BoxFolderEntry(subFolder));
			}

			List<? extends BoxFile> subFiles = folder.getFilesInFolder();
			for (BoxFile subFile : subFiles) {
				entries.add(new BoxFileEntry(subFile));
			}

			return entries;
		}

		@Override
		public long lastModified() {
			return folder.getUpdated();
		}

		@Override
		public long length() {
			return folder.getSize();
		}

		@Override
		public long getParentId() {
			return folder.getParentFolderId();
		}

	}

	@Override
	public boolean mkdir() {
		// A parent id is needed. Wrappers built by the public constructor keep -1 and cannot
		// create anything.
		if (parentId < 0) {
			return false;
		}

		Box box = Box.getInstance(BOX_API_KEY);
		final Status done = new Status();

		box.createFolder(authToken, parentId, getName(), false, new CreateFolderListener() {

			@Override
			public void onIOException(IOException e) {
				Log.e(TAG, "Error when create box folder with name: " + BoxWrapper.this.getName(), e);
				boxEntry = null;
				synchronized (lock) {
					done.status = Status.ERROR;
					lock.notify();
				}
			}

			@Override
			public void onComplete(BoxFolder result, String status) {

				if (result != null) {
					boxEntry = new BoxFolderEntry(result);
					// On success this wrapper now stands for the new folder and its id.
					boxId = result.getId();
					isDirectory = true;
				}

				synchronized (lock) {
					done.status = Status.SUCCESS;
					lock.notify();
				}
			}

		});

		// An interrupt ends the wait early, and the result depends on whatever boxEntry holds at
		// that moment.
		synchronized (lock) {
			try {
				while (done.status == Status.INIT)
					lock.wait();
			} catch (InterruptedException e) {
			}
		}

		return boxEntry != null;
	}

	@Override
	public boolean mkdirs() {
		// Creates only this one folder under parentId; no intermediate folders are made.
		return mkdir();
	}

	@Override
	public boolean createNewFile() {
		if (parentId < 0) {
			return false;
		}

		Box box = Box.getInstance(BOX_API_KEY);

		String name = getBoxName();
		final Status done = new Status();

		// Uploading an empty stream under parentId creates a zero-byte file with this wrapper's
		// name.
		box.upload(authToken, "upload", new ByteArrayInputStream(new byte[0]), name, parentId,
				new FileUploadListener() {

					@Override
					public void onIOException(IOException e) {
						handleError(e);
					}

					@Override
					public void onProgress(long bytesTransferredCumulative) {
						Log.i(TAG, "On Progress: " + bytesTransferredCumulative);
					}

					@Override
					public void onMalformedURLException(MalformedURLException e) {
						handleError(e);
					}

					@Override
					public void onFileNotFoundException(FileNotFoundException e) {
						handleError(e);
					}

					private void handleError(Exception e) {
						Log.e(TAG, "Error when create box file under folder id: " + boxId, e);
						boxEntry = null;
						synchronized (lock) {
							done.status = Status.ERROR;
							lock.notify();
						}
					}

					@Override
					public void onComplete(BoxFile result, String status) {
						if (result != null) {
							boxEntry = new BoxFileEntry(result);
							isDirectory = false;
							boxId = result.getId();
						}

						synchronized (lock) {
							done.status = Status.SUCCESS;
							lock.notify();
						}
					}

				});

		synchronized (lock) {
			try {
				while (done.status == Status.INIT)
					lock.wait();
			} catch (InterruptedException e) {
			}
		}

		// Success means a file object came back; an error callback has cleared boxEntry.
		return boxEntry != null;

	}

	@Override
	public boolean delete() {

		final Status result = new Status();

		Box box = Box.getInstance(BOX_API_KEY);
		// Deletes by id; the type string follows isDirectory.
		box.delete(authToken, isDirectory() ? "folder" : "file", boxId, new DeleteListener() {

			@Override
			public void onIOException(IOException e) {
				Log.e(TAG, "Error when delete box file with id: " + boxId, e);
				result.status = Status.ERROR;
				synchronized (lock) {
					lock.notify();
				}
			}

			@Override
			public void onComplete(String status) {
				// Only "s_delete_node" counts as SUCCESS. Every other reply becomes ERROR.
				result.status = "s_delete_node".equals(status) ? Status.SUCCESS : Status.ERROR;

				synchronized (lock) {
					lock.notify();
				}
			}
		});

		synchronized (lock) {
			try {
				while (result.status == Status.INIT)
					lock.wait();
			} catch (InterruptedException e) {
			}
		}

		return result.status == Status.SUCCESS;
	}

	@Override
	public boolean deleteDir() {
		return delete();
	}

	@Override
	public boolean renameTo(IFileWrapper dest) {
		// Only Box-to-Box renames and moves are handled.
		if (!(dest instanceof BoxWrapper)) {
			return false;
		}

		BoxWrapper boxFile = (BoxWrapper) dest;
		String destName = boxFile.getName();

		// A different name means an in-place rename, e.g. /a/x.txt to /a/y.txt. The same name
		// means a move into dest's parent folder, e.g. /a/x.txt to /b/x.txt. When both name and
		// folder differ, this branch renames and does not move.
		if (!(getName().equals(destName))) {

			final Status result = new Status();

			Box box = Box.getInstance(BOX_API_KEY);
			box.rename(authToken, isDirectory() ? "folder" : "file", boxId, destName, new RenameListener() {

				@Override
				public void onIOException(IOException e) {
					Log.e(TAG, "Error when rename box file with id: " + boxId, e);
					result.status = Status.ERROR;
					synchronized (lock) {
						lock.notify();
					}
				}

				@Override
				public void onComplete(String status) {
					result.status = "s_rename_node".equals(status) ? Status.SUCCESS : Status.ERROR;

					synchronized (lock) {
						lock.notify();
					}
				}
			});

			synchronized (lock) {
				try {
					while (result.status == Status.INIT)
						lock.wait();
				} catch (InterruptedException e) {
				}
			}

			return result.status == Status.SUCCESS;
		} else {
			// The destination's parent id is known only for wrappers made by getFile or by a
			// listing.
			if (boxFile.parentId >= 0) {

				final Status result = new Status();

				Box box = Box.getInstance(BOX_API_KEY);
				box.move(authToken, isDirectory() ? "folder" : "file", boxId, boxFile.parentId, new MoveListener() {

					@Override
					public void onIOException(IOException e) {
						Log.e(TAG, "Error when move box file with id: " + boxId, e);
						synchronized (lock) {
							result.status = Status.ERROR;
							lock.notify();
						}
					}

					@Override
					public void onComplete(String status) {
						result.status = "s_move_node".equals(status) ? Status.SUCCESS : Status.ERROR;
						synchronized (lock) {
							lock.notify();
						}
					}
				});
				
				synchronized (lock) {
					try {
						while (result.status == Status.INIT)
							lock.wait();
					} catch (InterruptedException e) {
					}
				}

				return result.status == Status.SUCCESS;
			}
		}

		// Reached when the names match and the destination has no known parent id.
		return false;
	}

	@Override
	public InputStream openInputStream() throws IOException {
		// A zero length, which includes every folder, gives an empty stream without a network
		// request; length may itself fetch the entry.
		if (length() == 0) {
			return new ByteArrayInputStream(new byte[0]);
		} else {
			// The download URL is the token's download base followed by the box id.
			return NetworkHelper.openURLConnection(MessageFormat.format("https://www.box.net/api/1.0/download/{0}/", authToken) + boxId, null);
		}
	}

	@Override
	public boolean checkExist(Context context, String dirName) {
		// Looks only at the cached entry and never fetches, so it returns false before the first
		// fetch.
		if (boxEntry == null || dirName == null) {
			return false;
		} else {
			List<BoxEntry> children = boxEntry.getChildren();
			if (children != null) {
				for (BoxEntry child : children) {
					if (dirName.equals(child.getName())) {
						return true;
					}
				}
			}
		}

		return false;
	}

	@Override
	public IFileWrapper getFile(Context context, String name) {

		BoxEntry entry = getBoxEntry();

		if (entry != null) {
			List<BoxEntry> children = entry.getChildren();
			for (BoxEntry child : children) {
				if (name.equals(child.getName())) {
					// An existing child is wrapped with its real id and with this folder as its
					// parent.
					return new BoxWrapper(authToken, child, boxId, getBoxPath());
				}
			}
		}

		// not found, construct new File
		StringBuilder sb = new StringBuilder();
		String path = getBoxPath();
		sb.append(path);
		if (!path.endsWith("/")) {
			sb.append("/");
		}
		sb.append(name);
		// Otherwise the new wrapper has this folder as parent and no id, e.g. "/docs" plus "b.txt"
		// gives "/docs/b.txt", ready for mkdir, createNewFile or saveFile.
		return new BoxWrapper(authToken, boxId, sb.toString());
	}

	@Override
	protected Uri getStreamingUri(Context context) {

		// The MIME type is looked up from the file extension.
		String mimeType = PropertiesHelper.getMimeTypeFromExtension(PropertiesHelper.getFileExtension(this));
		// only video can be streamed
		if (mimeType != null && mimeType.startsWith("video")) {
			// Video is streamed straight from the download URL.
			String uriStr = MessageFormat.format("https://www.box.net/api/1.0/download/{0}/", authToken) + boxId;
			return Uri.parse(uriStr);
		}

		// Every other type uses the superclass streaming URI.
		return super.getStreamingUri(context);
	}

	@Override
	protected boolean fastCopyFile(IFileWrapper src) {
		// Needs a Box source and a known parent id. The source is copied by id into parentId,
		// always as type "file".
		if (!(src instanceof BoxWrapper) || parentId < 0) {
			return false;
		}

		final Status result = new Status();

		Box box = Box.getInstance(BOX_API_KEY);
		box.copy(authToken, "file", ((BoxWrapper) src).boxId, parentId, new CopyListener() {

			@Override
			public void onIOException(IOException e) {
				Log.e(TAG, "Error when copy box file: " + getBoxName(), e);
				result.status = Status.ERROR;
				synchronized (lock) {
					lock.notify();
				}
			}

			@Override
			public void onComplete(String status) {
				result.status = "s_copy_node".equals(status) ? Status.SUCCESS : Status.ERROR;

				synchronized (lock) {
					lock.notify();
				}
			}
		});

		synchronized (lock) {
			try {
				while (result.status == Status.INIT)
					lock.wait();
			} catch (InterruptedException e) {
			}
		}

		return result.status == Status.SUCCESS;
	}

	@Override
	public void saveFile(InputStream in, long length, int refreshInterval, final ProgressListener listener) throws IOException {
		String operation;
		// With a known parent, a new file is uploaded into that folder. Otherwise the existing
		// file with boxId is overwritten, and boxId is passed as the target id.
		if (parentId >= 0) {
			operation = "upload";
		} else {
			operation = "overwrite";
		}

		long folderId = parentId >= 0 ? parentId : boxId;
		
		final Status result = new Status();

		
		final Cancelable cancelable = Box.getInstance(BOX_API_KEY).upload(authToken, operation, in, getBoxName(), folderId, new FileUploadListener() {
			// The previous cumulative count, so the listener receives deltas; cumulative counts
			// 4096 and then 10000 report 4096 and then 5904.
			private long lastMark = 0;

			@Override
			public void onIOException(IOException e) {
				handleException(e);
			}

			private void handleException(IOException e) {
				Log.e(TAG, "Error when save box file: " + getBoxName(), e);
				boxEntry = null;
				// Stored before the status changes, so the waiting thread finds it when it wakes
				// and rethrows it.
				result.exception = e;
				synchronized (lock) {
					result.status = Status.ERROR;
					lock.notify();
				}
			}

			@Override
			public void onProgress(long bytesTransferredCumulative) {
				long size = bytesTransferredCumulative - lastMark;
				if (listener != null) {
					listener.onProgress(size);
				}
				lastMark = bytesTransferredCumulative;
			}

			@Override
			public void onMalformedURLException(MalformedURLException e) {
				handleException(e);
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e) {
				handleException(e);
			}

			@Override
			public void onComplete(BoxFile boxFile, String status) {
				if (boxFile != null) {
					boxEntry = new BoxFileEntry(boxFile);
					isDirectory = false;
					boxId = boxFile.getId();
				}

				// Only "upload_ok" counts as success. Any other reply becomes an IOException that
				// saveFile throws.
				boolean uploaded = "upload_ok".equals(status);
				if(!uploaded) {
					Log.i(TAG, "Status when save box file " + getBoxName() + " with status: " + status);
					result.exception = new IOException("Error when save box file " + getBoxName() + " with status: " + status);
				}
				
				synchronized (lock) {
					result.status = uploaded ? Status.SUCCESS : Status.ERROR;
					lock.notify();
				}
			}

		});
		
		if(listener != null) {
			// Aborting cancels the upload and releases the waiter with ERROR. If no callback has
			// stored an exception, saveFile then returns without throwing.
			listener.setOnAbortListener(new ProgressListener.OnAbortListener() {
				
				@Override
				public void onAbort() {
					if(cancelable != null) {
						cancelable.cancel();
					}
					
					synchronized (lock) {
						result.status = Status.ERROR;
						lock.notify();
					}
				}
			});
		}
		
		synchronized (lock) {
			try {
				while (result.status == Status.INIT)
					lock.wait();
			} catch (InterruptedException e) {
			}
		}

		// Errors that callbacks recorded on the listener thread are rethrown to the caller here.
		if(result.exception != null) {
			throw result.exception;
		}

	}

	@Override
	public InputStream openThumbnailStream(boolean large) throws IOException {

		BoxEntry entry = getBoxEntry();

		// Only files have thumbnail URLs; folders and missing entries give null.
		if (entry instanceof BoxFileEntry) {
			BoxFile file = ((BoxFileEntry) entry).file;
			String url;
			// Passing true selects getLargerThumbnail; passing false selects getLargeThumbnail.
			if (large) {
				url = file.getLargerThumbnail();
			} else {
				url = file.getLargeThumbnail();
			}
			if (url != null) {
				return new URL(url).openStream();
			}
		}

		return null;
	}

}
