/*
 * Represents one file or folder of a remote storage account reached through a REST API, addressed
 * by its metadata path. Metadata (kind, size, parent path, content path, change time) is fetched
 * lazily with a GET and copied into the fields by the static initialize, which listing and mkdir
 * also reuse for the JSON they get back. Downloads and uploads go to a separate content host,
 * using content_path or, for an item not created yet, the parent's content path plus the name.
 * Children listed by doListFiles are cached and answer checkExist, getFile and getChildrenSize
 * without another request.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.draravel.fm.core.Constants;
import com.draravel.fm.core.ProgressListener;
import com.draravel.fm.network.NetworkHelper;
import com.draravel.fm.network.UbuntuHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;

public class UbuntuWrapper extends NetworkFileWrapper implements IFolderDeletion, InputStreamSkipper {

	/**
	 * Metadata path of the item, such as the root path or a path below it; getName takes its last
	 * segment.
	 */
	private String path;
	/**
	 * Null until metadata is loaded; isDirectory() then treats null as a folder.
	 */
	private Boolean isDirectory;
	/**
	 * Boxed so that null means not loaded yet; folders get 0.
	 */
	private Long length;
	private long lastModified;
	private UbuntuHelper helper;
	/**
	 * Path on the content host used to read and upload the bytes, taken from the content_path key
	 * of the metadata JSON when present.
	 */
	private String content_path;
	/**
	 * Set by getFile and doListFiles; saveFile uses it to build the upload path for an item that
	 * has no content_path yet.
	 */
	private String parent_content_path;
	private String parent_path;
	/**
	 * Filled by the last doListFiles call and null before any listing.
	 */
	private List<IFileWrapper> children;

	/**
	 * True once metadata was loaded, or for wrappers from getFile, whose item may not exist yet;
	 * the lazy getters skip the request when it is set.
	 */
	private boolean initialized = false;

	public UbuntuWrapper(UbuntuHelper helper, String path) {
		this.helper = helper;
		this.path = path;
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		throw new IOException("OutputStream is not supported by Ubuntu One API");
	}

	@Override
	public InputStream openInputStream() throws IOException {
		return openInputStream(0);
	}

	@Override
	public InputStream openInputStream(long start) throws IOException {
		// The content path is only known after a metadata request.
		if (content_path == null) {
			initialize();
		}

		if (content_path == null) {
			throw new IOException("Error when retrieve stream from Ubuntu One file, content path is null.");
		}

		Map<String, String> headers = null;

		// A resume offset asks for bytes from start on; for example start 100 on a 500-byte file
		// gives bytes=100-500. With start 0 no headers are sent and the whole file is requested.
		if (start > 0) {
			headers = new HashMap<String, String>();
			StringBuilder builder = new StringBuilder();
			builder.append("bytes=").append(start).append("-").append(length());
			headers.put("Range", builder.toString());
		}

		// Uri.encode keeps the slashes so the path segments stay intact while spaces and other
		// characters are percent-encoded.
		return helper.openURLConnection("https://files.one.ubuntu.com" + Uri.encode(content_path, "/"), headers);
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
	public boolean checkExist(Context context, String fileName) {
		// Only the cached listing is searched; before doListFiles has run this returns false
		// without asking the server.
		if (children != null) {
			for (IFileWrapper child : children) {
				if (fileName.equals(child.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public IFileWrapper getFile(Context context, String fileName) {
		if (fileName == null) {
			return null;
		}

		if (children != null) {
			for (IFileWrapper child : children) {
				if (fileName.equals(child.getName())) {
					return child;
				}
			}
		}

		// No cached child matched, so a wrapper for a new child path is built; path /a or /a/ with
		// name b.txt both give /a/b.txt.
		StringBuilder builder = new StringBuilder();
		builder.append(path);
		if (!path.endsWith("/")) {
			builder.append("/");
		}
		builder.append(fileName);
		
		UbuntuWrapper wrapper = new UbuntuWrapper(helper, builder.toString());
		wrapper.parent_path = path;
		wrapper.parent_content_path = content_path;
		// Marked initialized so its getters send no request for an item that may not exist; the
		// parent's content path lets saveFile create it.
		wrapper.initialized = true;
		return wrapper;
	}

	@Override
	public boolean createNewFile() {
		// A file or folder that is already there is left as it is.
		if (exists()) {
			return false;
		}
		try {
			// A zero-byte upload creates the file; saveFile throws on failure, which becomes
			// false.
			saveFile(new ByteArrayInputStream(new byte[0]), 0, 1, null);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean delete() {
		// The same DELETE serves files and folders, so deleteDir reuses it.
		String url = "https://one.ubuntu.com/api/file_storage/v1" + Uri.encode(path, "/");
		NetworkHelper.DeleteMethod delete = new NetworkHelper.DeleteMethod();
		int status = helper.execMethodAsStatus(url, delete, null, null);
		return NetworkHelper.isSuccessCode(status);
	}

	@Override
	public boolean deleteDir() {
		return delete();
	}

	@Override
	public boolean exists() {
		if ("/~/Ubuntu One".equals(path)) {
			return true;
		}

		// Any other item exists when its metadata GET returns JSON; this also refreshes the cached
		// fields.
		return initialize();
	}

	@Override
	public String getName() {
		// Trailing slashes are dropped before taking the last segment, so /a/b/ gives b; a path
		// without a slash is returned whole.
		String name = path;
		while (name.endsWith("/")) {
			name = name.substring(0, name.length() - 1);
		}
		int index = name.lastIndexOf('/');
		if (index >= 0) {
			name = name.substring(index + 1);
		}
		return name;
	}

	@Override
	public boolean isDirectory() {
		if ("/~/Ubuntu One".equals(path)) {
			return true;
		}

		// Metadata is loaded only while not initialized; after that, a kind that is still unknown
		// counts as a folder.
		if (isDirectory == null && !initialized) {
			initialize();
		}

		return isDirectory == null ? true : isDirectory;
	}

	private boolean initialize() {
		String url = "https://one.ubuntu.com/api/file_storage/v1" + Uri.encode(path, "/");
		NetworkHelper.GetMethod get = new NetworkHelper.GetMethod();
		JsonObject result = helper.execMethodAsJson(url, get, null, null);
		// When no JSON comes back, the fields stay as they were and false is returned.
		if (result != null) {
			initialize(result, this);
			return true;
		}
		return false;
	}

	/**
	 * Copies metadata JSON into the given wrapper, for this item or for each child entry of a
	 * listing. The JSON must carry parent_path, kind and when_changed; Gson's get returns null for
	 * a missing key and the call then throws.
	 */
	private static void initialize(JsonObject result, UbuntuWrapper wrapper) {
		// A JSON null parent maps to a null parent_path, which hasParent reports as no parent.
		wrapper.parent_path = result.get("parent_path") instanceof JsonNull ? null : result.get("parent_path")
				.getAsString();

		JsonElement jsonElement = result.get("content_path");
		// content_path is optional; when it is absent the previous value is kept.
		if (jsonElement != null) {
			wrapper.content_path = jsonElement.getAsString();
		}

		wrapper.isDirectory = "directory".equals(result.get("kind").getAsString());

		// Files take size, with JSON null meaning 0; folders get 0.
		if (!wrapper.isDirectory) {
			wrapper.length = result.get("size") instanceof JsonNull ? 0 : result.get("size").getAsLong();
		} else {
			wrapper.length = 0l;
		}

		// The when_changed string is parsed as an RFC 3339 timestamp into the value lastModified
		// returns.
		wrapper.lastModified = NetworkHelper.parseRfc3339Timestamp(result.get("when_changed").getAsString());
		wrapper.initialized = true;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public long lastModified() {
		return lastModified;
	}

	@Override
	public long length() {
		if ("/~/Ubuntu One".equals(path)) {
			return 0;
		}

		// An unloaded size triggers one metadata request; if that fails, 0 is returned.
		if (length == null && !initialized) {
			initialize();
		}

		return length == null ? 0 : length;
	}

	@Override
	public boolean mkdir() {
		try {
			String url = "https://one.ubuntu.com/api/file_storage/v1" + Uri.encode(path, "/");
			// The PUT body asks the server to create the path as a folder; the metadata returned
			// fills this wrapper.
			StringEntity entity = new StringEntity("{\"kind\":\"directory\"}", Constants.ENCODING);
			NetworkHelper.PutMethod put = new NetworkHelper.PutMethod(entity);
			JsonObject result = helper.execMethodAsJson(url, put, null, null);
			if (result != null) {
				initialize(result, this);
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}

	@Override
	public boolean mkdirs() {
		// Delegates to the single PUT of mkdir, with no separate step for missing parents.
		return mkdir();
	}

	@Override
	public String getPath() {
		String prefix = path.startsWith("/") ? "" : "/";
		StringBuilder builder = new StringBuilder();
		builder.append("ubuntu://").append(helper.info.token).append("%40").append(prefix + path);
		return builder.toString();
	}

	@Override
	public Object getContent() {
		return this;
	}

	@Override
	public IFileWrapper getParentFile() {
		if ("/~/Ubuntu One".equals(path)) {
			return null;
		}

		if (parent_path == null && !initialized) {
			initialize();
		}

		// The parent is a new wrapper that loads its own metadata on demand.
		return parent_path == null ? null : new UbuntuWrapper(helper, parent_path);
	}

	@Override
	public boolean hasParent() {
		if ("/~/Ubuntu One".equals(path)) {
			return false;
		}

		if (parent_path == null && !initialized) {
			initialize();
		}

		return parent_path != null;
	}

	@Override
	public boolean renameTo(IFileWrapper target) {
		// Only a target on the same account, judged by an equal token, can be renamed to; anything
		// else returns false.
		if (!(target instanceof UbuntuWrapper) || !helper.info.token.equals(((UbuntuWrapper) target).helper.info.token)) {
			return false;
		}

		try {
			String url = "https://one.ubuntu.com/api/file_storage/v1" + Uri.encode(path, "/");
			// The quotes in the pattern escape the braces, so the body is {"path":"..."}, the path
			// written as a JSON string. The first "/~/Ubuntu One" is removed from the target, so
			// "/~/Ubuntu One/a/b.txt" becomes "/a/b.txt".
			String body = MessageFormat.format("'{'\"path\":{0}'}'",
					new JsonPrimitive(((UbuntuWrapper) target).path.replaceFirst("/~/Ubuntu One", "")).toString());
			StringEntity entity = new StringEntity(body, Constants.ENCODING);
			NetworkHelper.PutMethod put = new NetworkHelper.PutMethod(entity);
			// The PUT goes to this item's metadata path; this wrapper's own path field is not
			// updated afterwards.
			int status = helper.execMethodAsStatus(url, put, null, null);
			return NetworkHelper.isSuccessCode(status);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected IFileWrapper[] doListFiles() {
		// The cache is replaced before the request, so a failed listing leaves it empty rather
		// than holding the old children.
		children = new ArrayList<IFileWrapper>();

		String url = "https://one.ubuntu.com/api/file_storage/v1" + Uri.encode(path, "/");
		Map<String, String> params = new HashMap<String, String>();
		// include_children returns the children array together with the folder's own metadata,
		// which refreshes this wrapper too.
		params.put("include_children", "true");
		NetworkHelper.GetMethod get = new NetworkHelper.GetMethod();
		JsonObject result = helper.execMethodAsJson(url, get, null, params);
		if (result != null) {
			initialize(result, this);
			boolean hasChildren = result.get("has_children").getAsBoolean();
			// The array is read only when has_children is true, and entries that are not JSON
			// objects are skipped.
			if (hasChildren) {
				JsonArray array = result.get("children").getAsJsonArray();

				for (JsonElement element : array) {
					if (element instanceof JsonObject) {
						JsonObject json = (JsonObject) element;
						String child_path = json.get("resource_path").getAsString();
						UbuntuWrapper wrapper = new UbuntuWrapper(helper, child_path);
						initialize(json, wrapper);
						// Each child keeps this folder's content path so saveFile can build an
						// upload path for it.
						wrapper.parent_content_path = content_path;
						children.add(wrapper);
					}
				}
			}
		}

		return children.toArray(new IFileWrapper[children.size()]);
	}

	@Override
	public void saveFile(InputStream in, long length, int refreshInterval, ProgressListener listener) throws IOException {
		// Wrappers from getFile are already marked initialized and skip this request.
		if (!initialized) {
			initialize();
		}

		String url = null;

		// An existing item uploads to its own content path, a new one to the parent content path
		// plus its name, e.g. /dir and b.txt give /dir/b.txt.
		if (content_path == null && parent_content_path == null) {
			throw new IOException("parent path and content path are both empty when upload file to Ubuntu One.");
		} else if (content_path != null) {
			url = "https://files.one.ubuntu.com" + Uri.encode(content_path, "/");
		} else { // content_path == null && parent_content_path != null
			StringBuilder builder = new StringBuilder();
			builder.append(parent_content_path).append("/").append(getName());
			url = "https://files.one.ubuntu.com" + Uri.encode(builder.toString(), "/");
		}

		// The stream becomes the PUT body and reports progress to the listener; refreshInterval is
		// not used here.
		InputStreamEntity entity = new InputStreamEntity(in, length, listener);
		entity.setContentType("application/octet-stream");
		NetworkHelper.PutMethod method = new NetworkHelper.PutMethod(entity);
		int resultCode = helper.execMethodAsStatus(url, method, null, null);
		// Any non-success status becomes an IOException, which createNewFile turns into false.
		if (!NetworkHelper.isSuccessCode(resultCode)) {
			throw new IOException("Error when uploading file to Ubuntu One with status code: " + resultCode);
		}
	}

	@Override
	public int getChildrenSize() {
		// Before any listing the superclass count is returned.
		return children == null ? super.getChildrenSize() : children.size();
	}
}
