/*
 * Represents one file or folder in a Box account through the Box 2.0 REST API, with BoxHelper2
 * making the HTTP calls. Each instance keeps a display path plus the Box resource id and parent
 * id. Metadata (size, modification time, parent, kind) is fetched on demand by initialize and
 * cached in nullable fields, while doListFiles fills the same fields for children from one listing
 * request. Writing goes through saveFile as a multipart upload rather than an output stream, and
 * getFile makes children without an id whose first saveFile uploads into the parent folder.
 * getPath packs the account access code, a folder marker, the id and the display path into one
 * string.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.draravel.fm.core.Constants;
import com.draravel.fm.core.ProgressListener;
import com.draravel.fm.network.BoxHelper2;
import com.draravel.fm.network.NetworkHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class BoxWrapper2 extends NetworkFileWrapper implements IFolderDeletion, IFolderLength {

	/**
	 * Marks a folder id both in resName and in getPath; "*123" is folder 123.
	 */
	private static final String DIR_PREFIX = "*";

	private BoxHelper2 helper;
	private String path;
	private String name;

	private String resourceId;
	private String parentId;

	/**
	 * Null means the kind is not yet known and is resolved by initialize; isDirectory treats an
	 * unresolved kind as a folder.
	 */
	private Boolean directory = null;

	/**
	 * Cached result of the last doListFiles, also read by getFile, checkExist and getChildrenSize.
	 */
	private List<IFileWrapper> children;

	private Long lastModified;
	private Long length;

	public BoxWrapper2(BoxHelper2 helper, String resName, String path) {
		// "0" is the Box root folder; a leading DIR_PREFIX marks a folder and is stripped, so
		// "*123" gives folder id "123"; anything else is a file id. An empty path becomes "/".
		if ("0".equals(resName)) { // root directory
			directory = true;
		} else if (resName.startsWith(DIR_PREFIX)) {
			directory = true;
			resName = resName.substring(DIR_PREFIX.length());
		} else {
			directory = false;
		}

		this.helper = helper;
		this.resourceId = resName;
		this.path = path.length() == 0 ? "/" : path;
	}

	/**
	 * Used when the kind is already known, or null for unknown, as for listed children, parents
	 * and getFile results.
	 */
	private BoxWrapper2(BoxHelper2 helper, Boolean directory, String resourceId, String path) {
		this.helper = helper;
		this.resourceId = resourceId;
		this.path = path.length() == 0 ? "/" : path;
		this.directory = directory;
	}

	// Escapes a value placed inside a JSON string literal.
	private static String escapeJson(String value) {
		// Only backslashes and double quotes are escaped; null is returned as null.
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		throw new IOException("OutputStream is not supported by Box v2 API");
	}

	@Override
	public InputStream openInputStream() throws IOException {
		if (resourceId == null)
			throw new IOException("Error when retrieve stream from Box v2 file, resource id is null.");
		// Streams the file body from the content endpoint for this id.
		String uri = MessageFormat.format("https://api.box.com/2.0/files/{0}/content", resourceId);
		return helper.openURLConnection(uri, null);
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
		// A file or folder that is already there is left as it is.
		if (exists())
			return false;
		// Uploads a zero-byte file through saveFile with no listener; any failure gives false.
		try {
			saveFile(new ByteArrayInputStream(new byte[0]), 0, Integer.MAX_VALUE, null);
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public boolean delete() {
		if (resourceId == null)
			return false;
		// A folder is deleted with recursive=false here, while deleteDir passes recursive=true.
		String uri = isDirectory() ? 
					MessageFormat.format("https://api.box.com/2.0/folders/{0}?recursive=false", resourceId) :
					MessageFormat.format("https://api.box.com/2.0/files/{0}", resourceId);
		int code = helper.execMethodAsStatus(uri, new NetworkHelper.DeleteMethod(), null, null);
		return NetworkHelper.isSuccessCode(code);
	}

	@Override
	public boolean deleteDir() {
		if (resourceId != null) {
			String uri = MessageFormat.format("https://api.box.com/2.0/folders/{0}?recursive=true", resourceId);
			int code = helper.execMethodAsStatus(uri, new NetworkHelper.DeleteMethod(), null, null);
			return NetworkHelper.isSuccessCode(code);
		}
		return false;
	}

	@Override
	public boolean exists() {
		// The root always exists; otherwise make sure we have a valid file or folder.
		if ("/".equals(path) || "0".equals(resourceId))
			return true;

		// Otherwise existence means a successful metadata fetch, which also fills the cached
		// fields.
		return initialize();
	}

	@Override
	public String getName() {
		// The name comes from the display path: trailing slashes are stripped and the last segment
		// kept, so "/a/b/" gives "b"; for "/" or a path with no slash the name stays null.
		if (name == null) {
			String tempPath = path;
			while (tempPath.endsWith("/")) {
				tempPath = tempPath.substring(0, tempPath.length() - 1);
			}
			int index = tempPath.lastIndexOf('/');
			if (index >= 0) {
				name = tempPath.substring(index + 1);
			}
		}
		return name;
	}

	/**
	 * With an unknown kind it tries the file endpoint and then the folder endpoint; with a known
	 * kind only the matching one. A null resource id gives false with no request.
	 */
	private boolean initialize() {
		if (resourceId != null) {
			if (directory == null) {
				if (!initializeFile() && !initializeFolder()) {
					return false;
				}
			} else {
				if (directory) {
					return initializeFolder();
				} else {
					return initializeFile();
				}

			}
		} else {
			return false;
		}

		return true;
	}

	private boolean initializeFile() {
		String uri = MessageFormat.format("https://api.box.com/2.0/files/{0}", resourceId);
		JsonObject json = helper.execMethodAsJson(uri, new NetworkHelper.GetMethod(), null, null);
		// A null reply or an "error" member means the id is not a file that can be read.
		if (json == null || json.has("error")) {
			return false;
		}
		length = json.get("size").getAsLong();
		lastModified = NetworkHelper.parseRfc3339Timestamp(json.get("modified_at").getAsString());
		parentId = json.get("parent").getAsJsonObject().get("id").getAsString();
		directory = false;
		return true;
	}

	private boolean initializeFolder() {
		String uri = MessageFormat.format("https://api.box.com/2.0/folders/{0}", resourceId);
		JsonObject json = helper.execMethodAsJson(uri, new NetworkHelper.GetMethod(), null, null);
		if (json == null || json.has("error")) {
			return false;
		}
		// Parsing errors are ignored and true is still returned, so fields set before the failure
		// keep their new values while later ones, including directory, stay as they were.
		try {
			lastModified = NetworkHelper.parseRfc3339Timestamp(json.get("modified_at").getAsString());
			length = json.get("size").getAsLong();
			parentId = json.get("parent").getAsJsonObject().get("id").getAsString();
			directory = true;
		} catch (Throwable e) {
		}
		return true;
	}

	@Override
	public boolean isDirectory() {
		if ("/".equals(path) || "0".equals(resourceId))
			return true;

		if (directory == null) {
			initialize();
		}

		// When metadata can't be fetched, the item is treated as a folder.
		return directory != null ? directory : true;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public long lastModified() {
		if (lastModified == null) {
			initialize();
		}
		// Gives 0 when the time could not be fetched.
		return lastModified == null ? 0 : lastModified;
	}

	@Override
	public long length() {
		long len = -1;
		// Folders report 0 here, with their size available from getFolderLength; files report -1
		// when the size is unknown.
		if (isDirectory()) {
			len = 0;
		} else {
			if (length == null) {
				initialize();
			}
			len = length == null ? -1 : length;
		}
		return len;
	}

	@Override
	public long getFolderLength() {
		if (length == null) {
			initialize();
		}
		return length == null ? -1 : length;
	}

	@Override
	public boolean mkdir() {
		try {
			// A folder is created only under a known parentId, as set by getFile or a listing; on
			// success the returned id is adopted and this becomes a folder.
			if (parentId != null) {
				// In MessageFormat, quoted braces are literal, so this yields {"name":"<name>",
				// "parent": {"id": "<parentId>"}}.
				String text = "'{'\"name\":\"{0}\", \"parent\": '{'\"id\": \"{1}\"'}}'";
				String args = MessageFormat.format(text, escapeJson(getName()), parentId);
				StringEntity entity = new StringEntity(args, "UTF-8");
				NetworkHelper.PostMethod method = new NetworkHelper.PostMethod(entity);
				JsonObject json = helper.execMethodAsJson("https://api.box.com/2.0/folders", method, null, null);
				if (json != null && json.has("id")) {
					resourceId = json.get("id").getAsString();
					directory = true;
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public boolean mkdirs() {
		// Creates a single level, the same as mkdir.
		return mkdir();
	}

	@Override
	public String getPath() {
		StringBuilder builder = new StringBuilder();
		builder.append("box2://").append(helper.info.accessCode).append("%3A");
		if (isDirectory())
			builder.append(DIR_PREFIX);
		builder.append(resourceId).append("%40").append(path);
		return builder.toString();
	}

	@Override
	public Object getContent() {
		return this;
	}

	@Override
	public IFileWrapper getParentFile() {
		// The root has no parent.
		if ("/".equals(path) || "0".equals(resourceId))
			return null;

		// parentId may be filled here by a metadata fetch.
		if (parentId == null)
			initialize();

		if (parentId != null) {
			// The parent's display path is everything before the last slash: "/a/b" gives "/a",
			// and "/a" gives "", which the constructor turns into "/".
			String parent = path.substring(0, path.lastIndexOf('/'));
			return new BoxWrapper2(helper, true, parentId, parent);
		}
		return null;
	}

	@Override
	public boolean hasParent() {
		// The root has no parent.
		if ("/".equals(path) || "0".equals(resourceId))
			return false;
		return true;
	}

	@Override
	public boolean renameTo(IFileWrapper f) {
		// Works only between wrappers of the same account (same access code). An equal name on
		// both sides means a move into the target's parentId; a different name means a rename in
		// place. A move whose target has no parentId returns false without a request.
		if (f instanceof BoxWrapper2) {
			BoxWrapper2 file = (BoxWrapper2) f;
			if (helper.info.accessCode.equals(file.helper.info.accessCode)) {
				try {
					if (getName().equals(file.getName())) {
						if (file.parentId != null && resourceId != null) {
							// move
							String text = "'{'\"parent\": '{'\"id\": \"{0}\"'}}'";
							// Body is {"parent": {"id": "<parentId>"}}.
							String args = MessageFormat.format(text, file.parentId);
							String uri = isDirectory() ? 
										MessageFormat.format("https://api.box.com/2.0/folders/{0}", resourceId) :
										MessageFormat.format("https://api.box.com/2.0/files/{0}", resourceId);
							StringEntity entity = new StringEntity(args, "UTF-8");
							NetworkHelper.PutMethod method = new NetworkHelper.PutMethod(entity);
							int code = helper.execMethodAsStatus(uri, method, null, null);
							return NetworkHelper.isSuccessCode(code);
						}
					} else {
						// rename
						if (resourceId != null) {
							String uri = isDirectory() ? 
										MessageFormat.format("https://api.box.com/2.0/folders/{0}", resourceId) :
										MessageFormat.format("https://api.box.com/2.0/files/{0}", resourceId);
							String text = "'{'\"name\":\"{0}\"'}'";
							// Body is {"name":"<new name>"}.
							String args = MessageFormat.format(text, escapeJson(file.getName()));
							StringEntity entity = new StringEntity(args, "UTF-8");
							NetworkHelper.PutMethod method = new NetworkHelper.PutMethod(entity);
							int code = helper.execMethodAsStatus(uri, method, null, null);
							return NetworkHelper.isSuccessCode(code);
						}
					}
				} catch (Exception e) {
					Log.e("com.draravel.fm", "Error when rename file: " + getName(), e);
				}
			}
		}

		return false;
	}

	@Override
	protected IFileWrapper[] doListFiles() {
		// Each call replaces the cached list, which stays empty when the request fails.
		children = new ArrayList<IFileWrapper>();
		String uri = MessageFormat.format("https://api.box.com/2.0/folders/{0}/items",
					resourceId != null && resourceId.length() != 0 ? resourceId : "0");
		Map<String, String> params = new HashMap<String, String>();
		// Asks for only name, modified_at and size, and up to 1000 entries in one call.
		params.put("fields", Uri.encode("name,modified_at,size"));
		params.put("limit", "1000");
		JsonObject json = helper.execMethodAsJson(uri, new NetworkHelper.GetMethod(), null, params);
		if (json != null && json.has("entries")) {
			JsonArray array = json.get("entries").getAsJsonArray();
			for (JsonElement sub : array) {
				if (sub instanceof JsonObject) {
					JsonObject elem = (JsonObject) sub;
					String _resourceId = elem.get("id").getAsString();
					String _name = elem.get("name").getAsString();
					String _path = path.endsWith("/") ? path + _name : path + "/" + _name;
					// A child's kind comes from the entry type; its parentId is this folder's id
					// and its path is this path plus its name.
					boolean _directory = "folder".equals(elem.get("type").getAsString());
					BoxWrapper2 child = new BoxWrapper2(helper, _directory, _resourceId, _path);
					child.parentId = resourceId;
					child.lastModified = NetworkHelper.parseRfc3339Timestamp(elem.get("modified_at").getAsString());
					// An entry may lack size, leaving the child's length null until it is fetched.
					if (elem.get("size") != null)
						child.length = elem.get("size").getAsLong();
					children.add(child);
				}
			}
		}
		// A folder with no known parent fetches its own metadata once to learn parentId, which
		// getParentFile uses.
		if (parentId == null && !"/".equals(path)) {
			String uri1 = "https://api.box.com/2.0/folders/{0}";
			uri1 = MessageFormat.format(uri1, resourceId);
			JsonObject json1 = helper.execMethodAsJson(uri1, new NetworkHelper.GetMethod(), null, null);
			if (json1 != null && json1.has("parent")) {
				parentId = json1.get("parent").getAsJsonObject().get("id").getAsString();
			}
		}
		return children.toArray(new IFileWrapper[children.size()]);
	}
	
	@Override
	public int getChildrenSize() {
		// Before any listing, the count comes from the parent class.
		return children == null ? super.getChildrenSize() : children.size();
	}

	@Override
	public InputStream openThumbnailStream(boolean hiRes) throws IOException {
		if (resourceId == null)
			throw new IOException("Error when retrieve stream from Box v2 file, resource id is null.");
		// Asks for a PNG of at least 256 or 128 pixels per side.
		int size = hiRes ? 256 : 128;
		try {
			String uri = MessageFormat.format("https://api.box.com/2.0/files/{0}/thumbnail.png?min_height={1}&min_width={1}", resourceId, size);
			return helper.openURLConnection(uri, null);
		} catch (Exception e) {
			// Fall back to the file content when the thumbnail can't be fetched.
			return openInputStream();
		}
	}

	@Override
	protected boolean fastCopyFile(IFileWrapper f) throws IOException {
		// Asks Box to copy the source id into this wrapper's parentId folder. Without a source id
		// or a parentId it returns false, so copyFile streams the content instead.
		if (f instanceof BoxWrapper2) {
			BoxWrapper2 source = (BoxWrapper2) f;
			if (source.resourceId != null && parentId != null) {
				String uri = MessageFormat.format("https://api.box.com/2.0/files/{0}/copy", source.resourceId);
				String text = "'{'\"parent\": '{'\"id\": \"{0}\"'}}'";
				String args = MessageFormat.format(text, parentId);
				StringEntity entity = new StringEntity(args, "UTF-8");
				NetworkHelper.PostMethod method = new NetworkHelper.PostMethod(entity);
				int code = helper.execMethodAsStatus(uri, method, null, null);
				return NetworkHelper.isSuccessCode(code);
			}
		}
		return false;
	}

	@Override
	public void saveFile(InputStream in, long contentLen, int refreshInterval, ProgressListener listener) throws IOException {
		// Existing files get a new version; new files are uploaded into the parent folder.
		String uri, _parentId = null;
		if (resourceId != null) {
			uri = "https://upload.box.com/api/2.0/files/{0}/content";
			uri = MessageFormat.format(uri, resourceId);
		} else {
			uri = "https://upload.box.com/api/2.0/files/content";
			// A wrapper with no id, as made by getFile, uploads into parentId; if parentId is also
			// null, no metadata part is sent.
			_parentId = parentId;
		}
		MultipartEntity content = new MultipartEntity();
		if (_parentId != null) {
			// Yields {"parent":{"id":"<parentId>"},"name":"<name>"}.
			String metadata = "'{'\"parent\":'{'\"id\":\"{0}\"'}',\"name\":\"{1}\"'}'";
			String value = MessageFormat.format(metadata, _parentId, escapeJson(getName()));
			StringBody metaData = new StringBody(value, "application/json", Charset.forName(Constants.ENCODING));
			content.addPart("metadata", metaData);
		}
		// The metadata part is added before the file part.
		InputStreamBody media = new InputStreamBody(in, getName(), listener);
		content.addPart("file", media);
		// Progress reaches the listener through InputStreamBody; a status that is not a success
		// raises IOException.
		int code = helper.execMethodAsStatus(uri, new NetworkHelper.PostMethod(content), null, null);
		if (!NetworkHelper.isSuccessCode(code))
			throw new IOException("Error when uploading file to Box v2 with status code: " + code);
	}
	
	@Override
	public IFileWrapper getFile(Context context, String fileName) {
		// A name that matches a cached child returns that child; otherwise a wrapper with no id
		// and an unknown kind is made under this path, with parentId set so that saveFile or mkdir
		// can create it.
		if (fileName == null) return null;
		
		if (children != null) {
			for (IFileWrapper child : children) {
				if (fileName.equals(child.getName()))
					return child;
			}
		}
		
		String prename = path.endsWith("/") ? path : path + "/"; 
		BoxWrapper2 file = new BoxWrapper2(helper, null, null, prename + fileName);
		file.parentId = resourceId;
		return file;
	}

	@Override
	public boolean checkExist(Context context, String fileName) {
		// Answers only from the cached listing and makes no request, so before any listing the
		// result is false.
		if (children != null) {
			for (IFileWrapper child : children) {
				if (fileName.equals(child.getName()))
					return true;
			}
		}
		return false;
	}
}
