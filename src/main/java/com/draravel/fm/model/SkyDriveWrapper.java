/*
 * Wraps one SkyDrive file or folder, reached through a LiveConnectClient, as an IFileWrapper
 * identified by a remote resource id plus a slash-separated display path. Metadata (name, type,
 * modified time, size, parent id) arrives either eagerly from listing JSON through decorateFile or
 * lazily from initialize(), which queries the id on first use. Most operations call the client
 * synchronously and treat a reply without an "error" key as success. Copy and upload run
 * asynchronously and block the caller on the shared lock until a callback sets a Status. Wrappers
 * made by getFile carry only a path and a parent id, so create, mkdir and saveFile work from
 * parentResourceId.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.util.Log;

import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;
import com.microsoft.live.LiveUploadOperationListener;
import com.microsoft.live.OverwriteOption;
import com.draravel.fm.core.ProgressListener;
import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.network.NetworkHelper;
import com.draravel.fm.network.SkyDriveHelper;
import com.draravel.fm.network.Status;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkyDriveWrapper extends NetworkFileWrapper implements InputStreamSkipper, IFolderDeletion,
		IFolderLength {
	/**
	 * The Z pattern letter expects a numeric offset such as +0000 at the end of each updated_time
	 * value.
	 */
	private static DateFormat ISO8601_FMT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	private SkyDriveHelper helper;
	/**
	 * Null until doListFiles runs; getChildrenSize, getFile and checkExist read it as a cache of
	 * the last listing.
	 */
	private List<IFileWrapper> children;

	/**
	 * Display path used for names and parent paths; resourceId is the remote key every API call
	 * uses, with "me/skydrive" as the root.
	 */
	private String skyDrivePath;
	private String resourceId;

	private String name;
	private boolean isDirectory;
	/**
	 * Stays -1 until metadata is loaded; a parse failure in decorateFile sets 0 instead.
	 */
	private long lastModified = -1;
	private long length;
	private String parentResourceId;

	/**
	 * Set only by decorateFile, so if initialize fails the accessors query the service again on
	 * each call.
	 */
	private boolean initialized = false;
	/**
	 * Monitor shared by the async copy and upload callbacks and the thread waiting for them.
	 */
	private Object lock = new Object();

	/**
	 * Leaves resourceId null, so reading, deleting or existence checks fail until createNewFile,
	 * mkdir or saveFile fills it in.
	 */
	private SkyDriveWrapper(SkyDriveHelper helper, String skyDrivePath) {
		this.helper = helper;
		this.skyDrivePath = skyDrivePath;
	}

	public SkyDriveWrapper(SkyDriveHelper helper, String resourceId, String skyDrivePath) {
		this.helper = helper;

		// me/skydrive is the id of the root folder.
		if (resourceId == null) {
			this.resourceId = "me/skydrive";
			this.isDirectory = true;
		} else {
			this.resourceId = resourceId;
			// Directory status is inferred from the id alone, e.g. "folder.x" is a folder and any
			// id without that prefix (other than the root) is not.
			this.isDirectory = resourceId.startsWith("folder.") || "me/skydrive".equals(resourceId);
		}

		// An empty path becomes "/" so the root prints as "/"; a null path stays null.
		this.skyDrivePath = skyDrivePath != null && skyDrivePath.length() == 0 ? "/" : skyDrivePath;
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		throw new IOException("OutputStream is not supported by SkyDrive API");
	}

	@Override
	public InputStream openInputStream() throws IOException {
		return openInputStream(0);
	}

	@Override
	public InputStream openInputStream(long from) throws IOException {
		LiveConnectClient client = helper.getClient();
		if (client == null || resourceId == null)
			throw new IOException(client == null ? "LiveConnectClient can not be initialized." : "Resource id is null.");

		// The access token travels in the query string and resourceId is inserted without
		// escaping.
		String urlString = MessageFormat.format("https://apis.live.net/v5.0/{0}/content?access_token={1}", resourceId,
				client.getSession().getAccessToken());

		Map<String, String> requestParams = null;
		if (from > 0) {
			requestParams = new HashMap<String, String>();
			// Traced: from = 100 and length() = 500 gives "bytes=100-500"; length() may itself
			// trigger a metadata query.
			requestParams.put("Range", "bytes=" + from + "-" + length());
		}

		return NetworkHelper.openURLConnection(urlString, requestParams);
	}

	@Override
	public InputStream openThumbnailStream(boolean large) throws IOException {
		LiveConnectClient client = helper.getClient();
		if (client == null || resourceId == null)
			throw new IOException(client == null ? "LiveConnectClient can not be initialized." : "Resource id is null.");

		try {
			// Fetches the album-sized picture for the id through the client rather than through a
			// raw URL connection.
			LiveDownloadOperation operation = client.download(resourceId + "/picture?type=album");
			InputStream is = operation.getStream();
			if (is == null)
				throw new IOException("Error when open skydrive file: " + skyDrivePath);

			return is;
		} catch (LiveOperationException e) {
			throw new IOException("Error when open skydrive file: " + skyDrivePath + "," + e.getMessage());
		}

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
	public boolean createNewFile() {
		LiveConnectClient client = helper.getClient();
		if (client != null && parentResourceId != null) {
			try {
				String name = getName();
				// Creates the file by uploading a zero-byte stream under getName() into the parent
				// folder, so parentResourceId must already be known.
				LiveOperation operation = client.upload(parentResourceId, name, new ByteArrayInputStream(new byte[0]));
				JSONObject result = operation.getResult();
				boolean ok = !hasError(result, true);
				if (ok) {
					// update the resource id
					resourceId = operation.getResult().optString("id");
				}

				return ok;
			} catch (LiveOperationException e) {
				Log.e("com.draravel.fm", "Error when delete skydrive file: " + skyDrivePath, e);
			}
		}

		return false;
	}

	@Override
	public boolean delete() {
		LiveConnectClient client = helper.getClient();
		if (client != null && resourceId != null) {
			try {
				LiveOperation operation = client.delete(resourceId);
				JSONObject result = operation.getResult();
				return !hasError(result, true);
			} catch (LiveOperationException e) {
				Log.e("com.draravel.fm", "Error when delete skydrive file: " + skyDrivePath, e);
			}
		}

		return false;
	}

	@Override
	public boolean deleteDir() {
		// Folders are deleted by id the same way as files.
		return delete();
	}

	@Override
	public boolean exists() {
		// The root always exists, so no request is made for it.
		if ("me/skydrive".equals(resourceId) || "/".equals(skyDrivePath)) {
			return true;
		}

		LiveConnectClient client = helper.getClient();
		if (client != null && resourceId != null) {
			try {
				// Query the file to check whether it exists.
				LiveOperation operation = client.get(resourceId);
				JSONObject result = operation.getResult();
				if (hasError(result, false)) {
					// error, return false
					return false;
				}

				// Ok, check if the name of the file is ended with path.
				String name = operation.getResult().optString("name");
				// The reply's name must match the tail of the path, e.g. path "/docs/a.txt" with
				// name "a.txt" is true, but a renamed remote file is not.
				return name != null && skyDrivePath.endsWith(name);
			} catch (LiveOperationException e) {
				return false;
			}
		}

		return false;
	}

	@Override
	public String getName() {
		if (name == null) {
			// Cached after first use: "/docs/a.txt" yields "a.txt" and "/" yields an empty name;
			// decorateFile overwrites it with the service's name.
			int index = skyDrivePath.lastIndexOf('/');
			if (index >= 0)
				name = skyDrivePath.substring(index + 1);
			else
				name = skyDrivePath;
		}
		return name;
	}

	@Override
	public boolean isDirectory() {
		if (!initialized)
			initialize();

		return isDirectory;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public long lastModified() {
		if (!initialized)
			initialize();

		return lastModified;
	}

	@Override
	public long length() {
		if (!initialized)
			initialize();

		// Folders report 0 here; getFolderLength returns the raw size value the service sent for
		// them.
		return isDirectory() ? 0 : length;
	}

	@Override
	public long getFolderLength() {
		if (!initialized)
			initialize();

		return length;
	}

	@Override
	protected IFileWrapper[] doListFiles() {
		LiveConnectClient client = helper.getClient();

		// Replaced on every call, so an error or a null client leaves an empty cache rather than
		// the previous listing.
		children = new ArrayList<IFileWrapper>();
		if (client != null && resourceId != null) {
			try {
				LiveOperation operation = client.get(resourceId + "/files");
				JSONObject result = operation.getResult();
				if (hasError(result, true)) {
					// skip files if error happen.
				} else {
					JSONArray files = result.optJSONArray("data");

					for (int i = 0; i < files.length(); i++) {
						JSONObject file = files.optJSONObject(i);
						String resId = file.optString("id");
						String name = file.optString("name");

						// Avoids a double slash under the root: "/" plus "a" gives "/a", "/docs"
						// plus "a" gives "/docs/a".
						String separator = skyDrivePath.endsWith("/") ? "" : "/";
						SkyDriveWrapper wrapper = new SkyDriveWrapper(helper, resId, skyDrivePath + separator + name);
						// Children are filled from the listing JSON so they need no query of their
						// own.
						decorateFile(wrapper, file);

						children.add(wrapper);
					}
				}
			} catch (LiveOperationException e) {
				Log.e("com.draravel.fm", "Error when retreive files from skydrive: ", e);
			}
		}

		return children.toArray(new IFileWrapper[children.size()]);
	}

	/**
	 * Copies a file object from the service into a wrapper and marks it initialized; a null object
	 * changes nothing.
	 */
	private static void decorateFile(SkyDriveWrapper wrapper, JSONObject json) {
		if (json != null) {
			wrapper.name = json.optString("name");

			wrapper.resourceId = json.optString("id");
			wrapper.isDirectory = wrapper.resourceId.startsWith("folder.") || "me/skydrive".equals(wrapper.resourceId);

			String time = json.optString("updated_time");
			try {
				// Parse failure yields 0 so that a loaded wrapper is told apart from one still at
				// -1.
				wrapper.lastModified = ISO8601_FMT.parse(time).getTime();
			} catch (ParseException e) {
				Log.e("com.draravel.fm", "Error when convert time " + time + " using ISO8601 format.");
				wrapper.lastModified = 0;
			}
			wrapper.length = json.optLong("size");

			// parent resource id need to be cached.
			Object parentId = json.opt("parent_id");
			// A JSON null parent_id, as the root has, maps to null, which makes hasParent return
			// false.
			wrapper.parentResourceId = (parentId == null || parentId == JSONObject.NULL) ? null : parentId.toString();
			wrapper.initialized = true;
		}
	}

	/**
	 * A reply counts as failed only by having an "error" key; errorTrace additionally logs its
	 * code and message.
	 */
	private boolean hasError(JSONObject json, boolean errorTrace) {
		boolean hasError = json.has("error");
		if (hasError && errorTrace) {
			JSONObject error = json.optJSONObject("error");
			String message = error.optString("message");
			String code = error.optString("code");
			Log.e("com.draravel.fm", "Error when parse response from skydrive, " + code + ": " + message);
		}

		return hasError;
	}

	@Override
	public boolean mkdir() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", getName());

		LiveConnectClient client = helper.getClient();
		if (client != null && parentResourceId != null) {
			try {
				// Posting a name to the parent id creates a folder there; the reply then becomes
				// this wrapper's metadata, including its new id.
				LiveOperation operation = client.post(parentResourceId, new JSONObject(params));
				JSONObject result = operation.getResult();
				boolean ok = !hasError(result, true);
				if (ok) {
					// use the result to update this wrapper
					decorateFile(this, operation.getResult());
				}

				return ok;
			} catch (LiveOperationException e) {
				Log.e("com.draravel.fm", "Error when creating skydrive folder: " + skyDrivePath, e);
			}
		}

		return false;
	}

	@Override
	public boolean mkdirs() {
		// Creates only the last level, so the parent folder must already exist with a known id.
		return mkdir();
	}

	@Override
	public String getPath() {
		return toPath(helper.getSkyDriveInfo().accountId, skyDrivePath, resourceId);
	}

	private static String toPath(String accountId, String skyDrivePath, String resourceId) {
		StringBuilder builder = new StringBuilder();
		// colon and at sign are written in encoded form.
		builder.append("skydrive://");
		builder.append(accountId);
		if (resourceId != null) {
			builder.append("%3A");
			builder.append(resourceId);
		}
		builder.append("%40");
		builder.append(skyDrivePath);

		return builder.toString();
	}

	@Override
	public Object getContent() {
		return this;
	}

	@Override
	public IFileWrapper getParentFile() {
		IFileWrapper parent = null;
		if (hasParent()) {
			String resourceId = parentResourceId;
			// Cuts at the last slash: "/docs/a.txt" becomes "/docs", and "/a.txt" becomes "",
			// which the constructor turns into "/".
			int index = skyDrivePath.lastIndexOf('/');
			String skyDrivePath = this.skyDrivePath.substring(0, index);

			parent = new SkyDriveWrapper(helper, resourceId, skyDrivePath);
		}

		return parent;
	}

	@Override
	public boolean hasParent() {
		// The root never has a parent; for others the parent id may need a metadata query first.
		if (!"me/skydrive".equals(resourceId)) {
			if (!initialized) {
				initialize();
			}

			return parentResourceId != null;
		}

		return false;
	}

	/**
	 * Loads metadata for this id; on any failure fields keep their current values and initialized
	 * stays false.
	 */
	private void initialize() {
		LiveConnectClient client = helper.getClient();
		if (client != null && resourceId != null) {
			try {
				LiveOperation operation = client.get(resourceId);

				// An error reply leaves the wrapper as it was.
				if (!hasError(operation.getResult(), true))
					decorateFile(this, operation.getResult());
			} catch (LiveOperationException e) {
				Log.e("com.draravel.fm", "Error when query file info: " + skyDrivePath, e);
			}
		}
	}

	@Override
	public int getChildrenSize() {
		// Falls back to the superclass count until a listing has been cached here.
		return children == null ? super.getChildrenSize() : children.size();
	}

	@Override
	protected boolean fastCopyFile(IFileWrapper source) {
		// Server-side copy works only between SkyDrive wrappers, placing the source's item into
		// this wrapper's parent folder; anything else returns false.
		if (source instanceof SkyDriveWrapper) {
			LiveConnectClient client = helper.getClient();
			SkyDriveWrapper file = (SkyDriveWrapper) source;
			if (client != null && file.resourceId != null && parentResourceId != null) {
				// Written by the callback thread and read by the waiting thread; INIT means no
				// callback has run yet.
				final Status status = new Status();
				client.copyAsync(file.resourceId, parentResourceId, new LiveOperationListener() {

					@Override
					public void onError(LiveOperationException exception, LiveOperation operation) {
						status.status = Status.ERROR;
						// Timeouts and SSL failures get a short log line with the cause's message
						// instead of a full stack trace.
						if (exception.getCause() instanceof SocketTimeoutException
								|| exception.getCause() instanceof SSLException) {

							Log.e("com.draravel.fm",
									"Error when copy file through skydrive API, file is too big to get response in short time. "
											+ exception.getCause().getMessage());
						} else {
							Log.e("com.draravel.fm", "Error when copy file through skydrive API: ", exception);
						}

						if (operation != null) {
							operation.cancel();
						}

						synchronized (lock) {
							lock.notify();
						}
					}

					@Override
					public void onComplete(LiveOperation operation) {
						status.status = hasError(operation.getResult(), true) ? 2 : 1;
						synchronized (lock) {
							lock.notify();
						}
					}

				});

				// wait for the asynchronous copy to finish
				synchronized (lock) {
					try {
						while (status.status == Status.INIT)
							lock.wait();
					} catch (InterruptedException e) {
						// ignored.
					}
				}

				return status.status == Status.SUCCESS;
			}
		}

		return false;
	}

	@Override
	public boolean renameTo(IFileWrapper fileWrapper) {
		LiveConnectClient client = helper.getClient();
		if (client != null && resourceId != null && fileWrapper instanceof SkyDriveWrapper) {
			SkyDriveWrapper file = (SkyDriveWrapper) fileWrapper;
			// With equal names this is a move into the target's parent folder; when names differ
			// only the new name is sent, via put on this id.
			if (getName().equals(file.getName())) {
				if (file.parentResourceId != null) {
					// if only parent id changed.
					try {
						LiveOperation operation = client.move(resourceId, file.parentResourceId);
						JSONObject result = operation.getResult();
						return !hasError(result, true);
					} catch (LiveOperationException e) {
						Log.e("com.draravel.fm", "Error when moving file: " + skyDrivePath, e);
						return false;
					}
				}
				// Same name and no known target parent leaves nothing to do, reported as failure.
				return false;
			} else {
				String name = file.getName();
				JSONObject obj = new JSONObject();
				try {
					obj.put("name", name);
				} catch (JSONException e1) {
					return false;
				}

				try {
					LiveOperation operation = client.put(resourceId, obj);
					JSONObject result = operation.getResult();
					return !hasError(result, true);
				} catch (LiveOperationException e) {
					Log.e("com.draravel.fm", "Error when renaming file: " + skyDrivePath, e);
				}
			}
		}

		return false;
	}

	@Override
	public void saveFile(InputStream is, long length, int refreshInterval, final ProgressListener listener) throws IOException {
		LiveConnectClient client = helper.getClient();
		if (client == null || parentResourceId == null)
			throw new IOException(client == null ? "LiveConnectClient can not be initialized."
					: "Parent resource id is null.");

		// SUCCESS means the upload completed without error, ERROR that it failed or was aborted.
		final Status status = new Status();
		try {
			// Image uploads add a query flag so the service keeps photos at their original size.
			String uploadPath = parentResourceId;
			String mime = PropertiesHelper
					.getMimeTypeFromExtension(PropertiesHelper.getFileExtension(this));
			if (mime != null && mime.startsWith("image/")) {
				uploadPath = parentResourceId + "?downsize_photo_uploads=false";
			}

			// Uploads under getName() into the parent folder, replacing any file of that name
			// there.
			final LiveOperation operation = client.uploadAsync(uploadPath, getName(), is, length,
					OverwriteOption.Overwrite, new LiveUploadOperationListener() {

						// Bytes already reported, so each progress call passes only the increase:
						// total 1000 with 700 remaining gives 300, then 200 remaining gives 500
						// more.
						private int lastMark = 0;

						@Override
						public void onUploadFailed(LiveOperationException exception, LiveOperation operation) {
							Log.e("com.draravel.fm", "Error when upload file to skydrive: ", exception);
							synchronized (lock) {
								status.status = Status.ERROR;
								lock.notify();
							}
						}

						@Override
						public void onUploadProgress(int totalBytes, int bytesRemaining, LiveOperation operation) {
							if (listener != null) {
								int delta = totalBytes - bytesRemaining - lastMark;
								lastMark = totalBytes - bytesRemaining;
								listener.onProgress(delta);
							}
						}

						@Override
						public void onUploadCompleted(LiveOperation operation) {
							JSONObject result = operation.getResult();
							boolean ok = !hasError(result, true);
							if (ok) {
								// The upload's id becomes this wrapper's id, so a wrapper from
								// getFile can then be read or deleted.
								resourceId = result.optString("id");
							}
							synchronized (lock) {
								status.status = ok ? Status.SUCCESS : Status.ERROR;
								lock.notify();
							}
						}

					}, null);

			if (listener != null) {
				// Aborting cancels the transfer and releases the waiting thread with ERROR.
				listener.setOnAbortListener(new ProgressListener.OnAbortListener() {
					@Override
					public void onAbort() {
						operation.cancel();
						synchronized (lock) {
							status.status = Status.ERROR;
							lock.notify();
						}
					}
				});
			}

			// Blocks until onUploadFailed, onUploadCompleted or the abort listener has set status
			// and calls notify on the shared lock. An interrupt also ends the wait, and the result
			// check below still runs.
			synchronized (lock) {
				try {
					while (status.status == Status.INIT)
						lock.wait();
				} catch (InterruptedException e) {
					// ignored.
				}
			}
		} catch (OutOfMemoryError e) {
			// Wakes any thread waiting on the lock before the error is turned into an IOException.
			synchronized (lock) {
				lock.notify();
			}

			System.gc();
			throw new IOException("File " + getName()
					+ " has not been uploaded to skydrive. File size is too big that cause out of memory error.");
		}

		// Success is judged by the upload's status, not by resourceId, so a failed, aborted or
		// interrupted upload throws also for a wrapper that already had an id.
		if (status.status != Status.SUCCESS) {
			throw new IOException("File " + getName() + " has not been uploaded to skydrive.");
		}
	}

	@Override
	public IFileWrapper getFile(Context context, String title) {
		// A null title returns null rather than a wrapper.
		if (title == null)
			return null;

		// try to get from cached children.
		if (children != null) {
			// Cached children are already decorated, so a match needs no request.
			for (IFileWrapper file : children) {
				if (title.equals(file.getName())) {
					return file;
				}
			}
		}

		StringBuilder builder = new StringBuilder();
		builder.append(skyDrivePath);
		if (skyDrivePath != null && !skyDrivePath.endsWith("/")) {
			builder.append("/");
		}

		builder.append(title);

		// Builds an unresolved child whose only id is its parent's; its accessors cannot load
		// metadata until an operation sets its own id.
		SkyDriveWrapper file = new SkyDriveWrapper(helper, builder.toString());
		file.parentResourceId = resourceId;
		file.name = title;

		return file;
	}

	/**
	 * Consults only the cached listing, so it returns false when doListFiles has not run here yet.
	 */
	@Override
	public boolean checkExist(Context context, String title) {
		// try to get from cached children.
		if (children != null) {
			for (IFileWrapper file : children) {
				if (title.equals(file.getName())) {
					return true;
				}
			}
		}

		return false;
	}

}
