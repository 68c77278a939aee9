/*
 * Represents one GDrive file or folder as an IFileWrapper, turning each file operation into an
 * HTTP request against the resource feed through GDriveHelper. A wrapper built from a path holds
 * only an id and a directory flag. doListFiles and decorateFile later fill in the name, type, id,
 * modification time and the content, edit and resumable links from each JSON entry, and record the
 * parent folder id on each child. Creating and saving files is a two-step resumable upload: a
 * first request opens a session, and a PUT to the session's Location header then carries the
 * bytes. A static map shared by all instances remembers folder ids by path and access code, so
 * hasParent can find a parent for wrappers that did not come from a listing.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.draravel.fm.core.Constants;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.ProgressListener;
import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.network.GDriveHelper;
import com.draravel.fm.network.NetworkHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.UnsupportedCharsetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;

public class GDriveWrapper extends NetworkFileWrapper {
	/**
	 * Runs every request and supplies the Android context and the access code used in paths and
	 * cache keys.
	 */
	private GDriveHelper helper;

	/**
	 * Slash-separated path shown to the user, "/" for the root; getName, hasParent and
	 * getParentFile all cut it at the last slash.
	 */
	private String drivePath;
	/**
	 * Bare id without type or "*" prefix, or "root" for the top folder; it is inserted into the
	 * URI templates.
	 */
	private String resourceId;
	private String name;
	private boolean isDirectory = false;
	/**
	 * The three links stay null until decorateFile runs; canWrite, delete, renameTo,
	 * openInputStream and saveFile branch on them.
	 */
	private String editLink;
	private String contentLink;
	private String resumableEditLink;
	/**
	 * Stays -1 until an entry has been decorated.
	 */
	private long lastModified = -1;
	/**
	 * Part of gd$resourceId before the colon, such as "folder"; getExportFormat chooses the
	 * download format from it.
	 */
	private String type;

	/**
	 * Null until doListFiles runs; getChildrenSize, getFile and checkExist then search this cached
	 * listing.
	 */
	private List<IFileWrapper> children;

	// the parent folder is recorded here when the parent lists its files
	private String parentResourceId;

	/**
	 * Number of parent links in the last decorated entry; delete uses a count above 1 to choose
	 * the edit link.
	 */
	private int parentCount = 0;

	/**
	 * store the resource ids of accessed gdrive dirs. used to retrieve the
	 * parent info of files
	 */
	private static Map<String, String> resourceIdsMapping = new HashMap<String, String>();

	/**
	 * Opens upload sessions; for a non-root parent, callers append "/folder%3A<id>/contents" to
	 * target that folder.
	 */
	private static final String URI_RESUMABLE_RESOURCE = "https://docs.google.com/feeds/upload/create-session/default/private/full";
	private static final String URI_RESOURCE = "https://docs.google.com/feeds/default/private/full";
	private static final String URI_RESOURCE_WITHID = URI_RESOURCE + "/{0}";
	/**
	 * {0} is a bare folder id; %3A is the URL-encoded colon.
	 */
	private static final String URI_FOLDER_CONTENT = URI_RESOURCE + "/folder%3A{0}/contents";

	private static final String ROOT = "root";

	/**
	 * The constructor strips this prefix and toPath adds it back for folders, so a folder path
	 * produced by toPath rebuilds a folder.
	 */
	private static final String DIR_PREFIX = "*";

	private static final String CONTENT_TYPE_XML = "application/atom+xml";

	private static final String PARAM_CONTENT_TYPE = "Content-Type";
	private static final String PARAM_IF_MATCH = "If-Match";
	private static final String PARAM_UPLOAD_LENGTH = "X-Upload-Content-Length";
	private static final String PARAM_UPLOAD_TYPE = "X-Upload-Content-Type";
	private static final String PARAM_CONVERT = "convert";
	private static final String PARAM_EXPORT_FORMAT = "exportFormat";

	/**
	 * Text nodes in the JSON feed sit under this key.
	 */
	private static final String PLACE_HOLDER = "$t";

	// GDrive file format templates
	private static final String ENTITY_RESOURCE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><entry xmlns=\"http://www.w3.org/2005/Atom\"><id>{0}</id></entry>";
	/**
	 * MessageFormat templates; every caller HTML-encodes the title before inserting it.
	 */
	private static final String ENTITY_CHANGE_NAME = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><entry xmlns=\"http://www.w3.org/2005/Atom\"><title>{0}</title></entry>";
	private static final String ENTITY_NEW_FILE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:docs=\"http://schemas.google.com/docs/2007\"><category scheme=\"http://schemas.google.com/g/2005#kind\" term=\"http://schemas.google.com/docs/2007#file\"/><title>{0}</title></entry>";
	private static final String ENTITY_NEW_COLLECTION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><entry xmlns=\"http://www.w3.org/2005/Atom\"><category scheme=\"http://schemas.google.com/g/2005#kind\" term=\"http://schemas.google.com/docs/2007#folder\"/><title>{0}</title></entry>";

	/**
	 * Leaves drivePath and resourceId unset; doListFiles and getFile assign the path and parent
	 * themselves.
	 */
	private GDriveWrapper(GDriveHelper helper) {
		this.helper = helper;
	}

	/**
	 * @param resourceId
	 *            resource id, prefixed with "*" for folders; null for the root
	 *            folder
	 */
	public GDriveWrapper(GDriveHelper helper, String resourceId, String drivePath) {
		this.helper = helper;
		// A null or empty path becomes "/".
		this.drivePath = drivePath == null || drivePath.length() == 0 ? "/" : drivePath;

		// A null id means the root folder; for example "*abc" gives the directory id "abc", and
		// "abc" gives a file id.
		if (resourceId == null) {
			isDirectory = true;
			this.resourceId = ROOT;
		} else {
			if (resourceId.startsWith(DIR_PREFIX)) {
				isDirectory = true;
				this.resourceId = resourceId.substring(1);
			} else {
				this.resourceId = resourceId;
			}
		}
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		throw new IOException("OutputStream is not supported by Document List API");
	}

	@Override
	protected boolean supportStreaming() {
		return false;
	}

	@Override
	public InputStream openInputStream() throws IOException {
		// contentLink is only set by decorateFile for non-folders, so an undecorated wrapper
		// throws here.
		if (contentLink != null) {
			String exportFormat = getExportFormat();

			String link = contentLink;
			// For types getExportFormat maps, the format is added as a query, for example type
			// "spreadsheet" gives contentLink + "?exportFormat=xlsx".
			if (exportFormat != null) {
				link += "?exportFormat=" + exportFormat;
			}

			Map<String, String> headers = new HashMap<String, String>();
			headers.put("GData-Version", "3.0");

			return helper.openURLConnection(link, headers);
		}
		throw new IOException("No content link available for gdrive file: " + drivePath);
	}

	/**
	 * Only the four listed types map to a format; any other type, and a null type, gives null, and
	 * the content link is then used unchanged.
	 */
	private String getExportFormat() {
		if ("document".equals(type)) {
			return "docx";
		} else if ("drawing".equals(type)) {
			return "png";
		} else if ("presentation".equals(type)) {
			return "ppt";
		} else if ("spreadsheet".equals(type)) {
			return "xlsx";
		}

		return null;
	}

	private String getMime() {
		String ext = PropertiesHelper.getFileExtension(this);
		String mime = PropertiesHelper.getMimeTypeFromExtension(ext);

		if (mime == null) {
			mime = "*/*";
		}

		return mime;
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public boolean canWrite() {
		// Folders always count as writable; files only once decoration has found a resumable-edit
		// link.
		return isDirectory() || resumableEditLink != null;
	}

	@Override
	public boolean createNewFile() {
		// Opens an upload session in the parent with a declared length of 0, then PUTs an empty
		// body to the returned Location and decorates this wrapper from the response entry.
		// Returns false if there is no Location header, no JSON reply or an IOException.
		boolean result = false;
		try {
			String uri;
			// A "root" parent uses the top-level session URI; any other parent id targets that
			// folder's contents.
			if (ROOT.equals(parentResourceId)) {
				uri = URI_RESUMABLE_RESOURCE;
			} else {
				uri = URI_RESUMABLE_RESOURCE + "/folder%3A" + parentResourceId + "/contents";
			}

			StringEntity entity = new StringEntity(MessageFormat.format(ENTITY_NEW_FILE, TextUtils.htmlEncode(getName())), Constants.ENCODING);
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(PARAM_CONTENT_TYPE, CONTENT_TYPE_XML);
			headers.put(PARAM_UPLOAD_LENGTH, "0"); // ensure an empty file is
													// created
			headers.put(PARAM_UPLOAD_TYPE, getMime());

			Map<String, String> params = new HashMap<String, String>();
			// Asks the service to store the upload as a plain file instead of converting it.
			params.put(PARAM_CONVERT, "false");

			HttpResponse response = helper.execMethodAsResponse(uri, new NetworkHelper.PostMethod(entity), headers, params);
			// The body is released first; only the Location header is read afterwards.
			NetworkHelper.consumeResponse(response);

			Header locationHeader = response.getFirstHeader("Location");
			String location = null;
			if (locationHeader != null) {
				location = locationHeader.getValue();
			}

			// Send the request to the location to finish uploading.
			if (location != null) {
				// The empty byte body matches the declared upload length of 0.
				JsonObject obj = NetworkHelper.execMethodAsJson(location, new NetworkHelper.PutMethod(new ByteArrayEntity(new byte[0])), null, null);
				if (obj != null) {
					decorateFile(this, obj.get("entry").getAsJsonObject());
					result = true;
				}
			}
		} catch (IOException e) {
			Log.e("com.draravel.fm", "Error when create new gdrive file " + drivePath, e);
		}

		return result;
	}

	@Override
	public boolean delete() {
		boolean result = false;
		// An entry with more than one parent is removed through its edit link. Otherwise the
		// resource is deleted by id with delete=true. If-Match "*" makes both requests
		// unconditional, and only status 200 counts as success.
		if (parentCount > 1 && editLink != null) {
			// may be GDrive alias to file, using editLink to remove GDrive
			// resource
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(PARAM_IF_MATCH, "*");
			int status = helper.execMethodAsStatus(editLink, new NetworkHelper.DeleteMethod(), headers, null);

			result = status == HttpStatus.SC_OK;
		} else {
			Map<String, String> params = new HashMap<String, String>();
			params.put("delete", "true");
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(PARAM_IF_MATCH, "*");
			int status = helper.execMethodAsStatus(MessageFormat.format(URI_RESOURCE_WITHID, resourceId), new NetworkHelper.DeleteMethod(), headers, params);
			result = status == HttpStatus.SC_OK;
		}

		return result;
	}

	@Override
	public boolean exists() {
		// always treat root as existed
		if (ROOT.equals(resourceId)) {
			return true;
		}
		// Any status other than 200 from a GET on the resource counts as missing.
		int status = helper.execMethodAsStatus(MessageFormat.format(URI_RESOURCE_WITHID, resourceId), new NetworkHelper.GetMethod(), null, null);

		return status == HttpStatus.SC_OK;
	}

	@Override
	public String getName() {
		// The name is cached. After decoration it holds the server title; otherwise it is the last
		// path segment, for example "/a/b.txt" gives "b.txt" and "/" gives "".
		if (name == null) {
			int index = drivePath.lastIndexOf('/');
			if (index >= 0) {
				name = drivePath.substring(index + 1);
			} else {
				name = drivePath;
			}
		}

		return name;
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
		return lastModified;
	}

	@Override
	public long length() {
		// The size is never read from the feed, so it is reported as unknown.
		return -1; // unknown
	}

	@Override
	protected IFileWrapper[] doListFiles() {
		// Every call replaces the cached listing.
		children = new ArrayList<IFileWrapper>();
		// Caches this folder's id under "path_accessCode", for example "/Docs_abc". This happens
		// before the request, so the id is remembered even when the listing fails.
		resourceIdsMapping.put(drivePath + "_" + helper.getGDriveInfo().accessCode, resourceId);

		Map<String, String> params = new HashMap<String, String>();
		params.put("showfolders", "true");
		params.put("showroot", "true");
		// Folders are included, and at most 1000 entries are requested; no further pages are
		// fetched.
		params.put("max-results", "1000");

		JsonObject result = helper.execMethodAsJson(MessageFormat.format(URI_FOLDER_CONTENT, resourceId), new NetworkHelper.GetMethod(), null, params);

		// No response or no entry array gives an empty array.
		if (result == null) {
			return children.toArray(new IFileWrapper[children.size()]);
		}

		JsonArray entries = (JsonArray) ((JsonObject) result.get("feed")).get("entry");
		if (entries == null) {
			return children.toArray(new IFileWrapper[children.size()]);
		}

		Iterator<JsonElement> iter = entries.iterator();
		while (iter.hasNext()) {
			JsonElement elem = iter.next();
			if (elem instanceof JsonObject) {
				JsonObject map = elem.getAsJsonObject();
				String elemName = map.get("title").getAsJsonObject().get(PLACE_HOLDER).getAsString();
				// Avoids a double slash: under "/" a child "x" gets "/x", under "/Docs" it gets
				// "/Docs/x".
				String separator = drivePath.endsWith("/") ? "" : "/";
				String elemDrivePath = drivePath + separator + elemName;

				GDriveWrapper wrapper = new GDriveWrapper(helper);
				decorateFile(wrapper, map);

				// use the drive path built from this folder's path
				wrapper.drivePath = elemDrivePath;
				wrapper.parentResourceId = resourceId; // record the parent
														// resource id
				children.add(wrapper);
			}
		}

		return children.toArray(new IFileWrapper[children.size()]);
	}

	/**
	 * Copies one feed entry into the wrapper. For example gd$resourceId "document:abc" splits at
	 * the first colon into type "document" and id "abc", and only type "folder" marks a directory.
	 * app$edited is parsed as an RFC 3339 timestamp. The resourceId, title, edited and link keys
	 * are read without checks, so the entry must contain them.
	 */
	private static void decorateFile(GDriveWrapper wrapper, JsonObject json) {
		String resource = json.get("gd$resourceId").getAsJsonObject().get(PLACE_HOLDER).getAsString();
		int index = resource.indexOf(':');
		wrapper.type = resource.substring(0, index);
		wrapper.resourceId = resource.substring(index + 1);
		wrapper.isDirectory = "folder".equals(wrapper.type);
		wrapper.name = json.get("title").getAsJsonObject().get(PLACE_HOLDER).getAsString();
		String lastModified = json.get("app$edited").getAsJsonObject().get(PLACE_HOLDER).getAsString();
		wrapper.lastModified = NetworkHelper.parseRfc3339Timestamp(lastModified);

		// parse content link
		try {
			// A missing content element is only logged and leaves contentLink as it was.
			if (!wrapper.isDirectory) {
				wrapper.contentLink = json.get("content").getAsJsonObject().get("src").getAsString();
			}
		} catch (Throwable e) {
			Log.e("com.draravel.fm", "Error when parsing contentLink from gDrive response " + json.toString());
		}

		// parse links and count parents
		Iterator<JsonElement> links = json.get("link").getAsJsonArray().iterator();
		// Reset before counting, so decorating the same wrapper again does not add to the old
		// count.
		wrapper.parentCount = 0;
		while (links.hasNext()) {
			JsonObject link = links.next().getAsJsonObject();
			String rel = link.get("rel").getAsString();
			if ("edit".equals(rel)) {
				wrapper.editLink = link.get("href").getAsString();
			}
			if ("http://schemas.google.com/g/2005#resumable-edit-media".equals(rel)) {
				wrapper.resumableEditLink = link.get("href").getAsString();
			}
			if ("http://schemas.google.com/docs/2007#parent".equals(rel)) {
				wrapper.parentCount++;
			}
		}
	}

	@Override
	public boolean mkdir() {
		boolean result = false;
		// Needs a parent id, which getFile and doListFiles set. The folder entry is posted to the
		// top-level feed for "root", otherwise into the parent's contents, and this wrapper is
		// decorated from the reply.
		if (parentResourceId != null && getName() != null) {
			String uri;
			if (ROOT.equals(parentResourceId)) {
				uri = URI_RESOURCE;
			} else {
				uri = MessageFormat.format(URI_FOLDER_CONTENT, parentResourceId);
			}

			try {
				StringEntity entity = new StringEntity(MessageFormat.format(ENTITY_NEW_COLLECTION, TextUtils.htmlEncode(getName())), Constants.ENCODING);
				Map<String, String> headers = new HashMap<String, String>();
				headers.put(PARAM_CONTENT_TYPE, CONTENT_TYPE_XML);

				JsonObject obj = helper.execMethodAsJson(uri, new NetworkHelper.PostMethod(entity), headers, null);
				if (obj != null) {
					decorateFile(this, obj.get("entry").getAsJsonObject());
				}

				result = obj != null;
			} catch (UnsupportedCharsetException e) {
			}
		}

		return result;
	}

	@Override
	public boolean mkdirs() {
		// Only the last level is created; missing folders above it are not.
		return mkdir();
	}

	@Override
	public String getPath() {
		return toPath(helper.getGDriveInfo().accessCode, drivePath, resourceId, isDirectory());
	}

	private static String toPath(String accessCode, String gdrivePath, String resourceId, boolean isDirectory) {
		StringBuilder builder = new StringBuilder();
		builder.append("gdrive://");
		builder.append(accessCode);

		if (resourceId != null) {
			builder.append("%3A"); // :
			if (isDirectory) {
				builder.append("*");
			}
			builder.append(resourceId);
		}
		builder.append("%40"); // @
		builder.append(gdrivePath);
		return builder.toString();
	}

	@Override
	public Object getContent() {
		return this;
	}

	@Override
	public IFileWrapper getParentFile() {
		if (hasParent() && parentResourceId != null) {
			int index = drivePath.lastIndexOf('/');
			String parentPath = drivePath.substring(0, index);
			return FileHelper.toFile(helper.getContext(), toPath(helper.getGDriveInfo().accessCode, parentPath, parentResourceId, true));
		}
		return null;
	}

	@Override
	public boolean hasParent() {
		// The root has no parent. Other wrappers without a recorded parent look up the shared
		// cache: "/Docs/a.txt" uses key "/Docs_abc", and "/a.txt" uses "/_abc". A hit is kept in
		// parentResourceId.
		if (!ROOT.equals(resourceId)) {
			if (parentResourceId == null) { // fall back to the folder
											// resource ids cache
				int index = drivePath.lastIndexOf('/');
				String parentPath = drivePath.substring(0, index);
				if (parentPath.length() == 0) {
					parentPath = "/";
				}
				parentResourceId = resourceIdsMapping.get(parentPath + "_" + helper.getGDriveInfo().accessCode);
			}
			return parentResourceId != null;
		}
		return false;
	}

	@Override
	public int getChildrenSize() {
		// Before any listing, the count comes from the superclass.
		return children == null ? super.getChildrenSize() : children.size();
	}

	@Override
	public boolean renameTo(IFileWrapper target) {
		if (target instanceof GDriveWrapper) {
			GDriveWrapper to = (GDriveWrapper) target;
			if (!getName().equals(to.getName())) { // rename the title of
													// resource

				return renameToByName(to.getName());
			} else { // move the file to other folder
				if (to.parentResourceId != null && resourceId != null && editLink != null) {
					// adds the parent
					Map<String, String> headers = new HashMap<String, String>();
					headers.put(PARAM_CONTENT_TYPE, CONTENT_TYPE_XML);
					try {
						StringEntity entity = new StringEntity(MessageFormat.format(ENTITY_RESOURCE, resourceId), Constants.ENCODING);
						int status = helper.execMethodAsStatus(MessageFormat.format(URI_FOLDER_CONTENT, to.parentResourceId), new NetworkHelper.PostMethod(entity),
								headers, null);

						if (HttpStatus.SC_CREATED == status) {
							// remove from old parent
							headers = new HashMap<String, String>();
							headers.put(PARAM_IF_MATCH, "*");

							status = helper.execMethodAsStatus(editLink, new NetworkHelper.DeleteMethod(), headers, null);

							return HttpStatus.SC_OK == status;
						}
					} catch (UnsupportedCharsetException e) {
					}
				}
			}
		}

		return false;
	}

	@Override
	public IFileWrapper getFile(Context context, String child) {
		if (child == null) {
			return null;
		}

		if (children != null) {
			for (IFileWrapper wrapper : children) {
				if (child.equals(wrapper.getName())) {
					return wrapper;
				}
			}
		}

		GDriveWrapper wrapper = new GDriveWrapper(helper);
		wrapper.parentResourceId = resourceId;
		wrapper.name = child;

		StringBuilder builder = new StringBuilder();
		builder.append(drivePath);
		// Adds a separator only when the path lacks one, so under "/" a child "x" gets "/x".
		if (drivePath != null && !drivePath.endsWith("/")) {
			builder.append("/");
		}
		builder.append(child);
		wrapper.drivePath = builder.toString();

		return wrapper;
	}

	@Override
	public boolean checkExist(Context context, String child) {
		if (children != null) {
			for (IFileWrapper wrapper : children) {
				if (child.equals(wrapper.getName())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Changes the title of this resource through its edit link.
	 */
	private boolean renameToByName(String newName) {
		if (editLink == null) {
			return false;
		}

		boolean result = false;

		Map<String, String> headers = new HashMap<String, String>();
		headers.put(PARAM_CONTENT_TYPE, CONTENT_TYPE_XML);
		headers.put(PARAM_IF_MATCH, "*");

		try {
			StringEntity entity = new StringEntity(MessageFormat.format(ENTITY_CHANGE_NAME, TextUtils.htmlEncode(newName)), Constants.ENCODING);
			JsonObject obj = helper.execMethodAsJson(editLink, new NetworkHelper.PutMethod(entity), headers, null);
			if (obj != null) {
				decorateFile(this, obj.get("entry").getAsJsonObject());
			}
			result = obj != null;
		} catch (UnsupportedCharsetException e) {
		}

		return result;
	}

	@Override
	protected boolean fastCopyFile(IFileWrapper source) throws IOException {
		// For a GDrive source, no bytes move: the source's resource id is posted into this
		// wrapper's parent folder, and status 201 means success. Other sources fall back to the
		// superclass.
		if (source instanceof GDriveWrapper) {
			boolean result = false;

			GDriveWrapper sourceWrapper = (GDriveWrapper) source;

			Map<String, String> headers = new HashMap<String, String>();
			headers.put(PARAM_CONTENT_TYPE, CONTENT_TYPE_XML);

			StringEntity entity = new StringEntity(MessageFormat.format(ENTITY_RESOURCE, sourceWrapper.resourceId), Constants.ENCODING);
			int status = helper.execMethodAsStatus(MessageFormat.format(URI_FOLDER_CONTENT, parentResourceId), new NetworkHelper.PostMethod(entity), headers, null);

			if (HttpStatus.SC_CREATED == status) {
				result = true;
			}

			return result;
		}
		return super.fastCopyFile(source);
	}

	@Override
	public void saveFile(InputStream in, long length, final int refreshInterval, ProgressListener listener) throws IOException {
		HttpResponse response;
		String mime = getMime();

		if (resumableEditLink != null) {
			Map<String, String> headers = new HashMap<String, String>();
			// The declared upload size, for example a length of 1024 is sent as "1024".
			headers.put(PARAM_UPLOAD_LENGTH, length + "");
			headers.put(PARAM_UPLOAD_TYPE, mime);
			headers.put(PARAM_IF_MATCH, "*");
			headers.put(PARAM_CONTENT_TYPE, "text/plain");

			Map<String, String> params = new HashMap<String, String>();

			response = helper.execMethodAsResponse(resumableEditLink, new NetworkHelper.PutMethod(), headers, params);
		} else {
			String uri;
			if (ROOT.equals(parentResourceId)) {
				uri = URI_RESUMABLE_RESOURCE;
			} else {
				uri = URI_RESUMABLE_RESOURCE + "/folder%3A" + parentResourceId + "/contents";
			}

			StringEntity entity = new StringEntity(MessageFormat.format(ENTITY_NEW_FILE, TextUtils.htmlEncode(getName())), Constants.ENCODING);
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(PARAM_CONTENT_TYPE, CONTENT_TYPE_XML);
			headers.put(PARAM_UPLOAD_LENGTH, length + "");
			headers.put(PARAM_UPLOAD_TYPE, mime);

			Map<String, String> params = new HashMap<String, String>();
			params.put(PARAM_CONVERT, "false");

			response = helper.execMethodAsResponse(uri, new NetworkHelper.PostMethod(entity), headers, params);
		}

		NetworkHelper.consumeResponse(response);

		Header locationHeader = response.getFirstHeader("Location");
		String location = null;
		if (locationHeader != null) {
			location = locationHeader.getValue();
		}

		// Send the request to the location to finish uploading.
		if (location != null) {
			// The stream is sent with its declared length, and the progress listener is passed
			// along with it.
			JsonObject obj = NetworkHelper.execMethodAsJson(location, new NetworkHelper.PutMethod(new InputStreamEntity(in, length, listener)), null, null);

			if (obj != null) {
				decorateFile(this, obj.get("entry").getAsJsonObject());
			} else {
				throw new IOException("Error when put contents to GDrive, no Json response received.");
			}
		}
	}

}
