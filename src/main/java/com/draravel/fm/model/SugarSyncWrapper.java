/*
 * Presents one SugarSync cloud file or folder through the app's file-wrapper interface by calling
 * the SugarSync REST API through SugarSyncHelper. Each wrapper holds a logical path (sugarPath)
 * and a server resource id; folder listings create child wrappers that already carry their id,
 * size, timestamp and parent id. Writes need a parent id: createNewFile and mkdir POST to the
 * parent and take the new id from the Location header, so saveFile only works once an id exists. A
 * static map from listed paths to folder ids lets hasParent and getParentFile find a parent's id
 * later from the path alone.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.util.Log;

import com.draravel.fm.core.Constants;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.ProgressListener;
import com.draravel.fm.network.NetworkHelper;
import com.draravel.fm.network.SugarSyncHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Status codes up to 299 count as success in every request below.
 */
public class SugarSyncWrapper extends NetworkFileWrapper {

	private static final String LOG_TAG = "com.draravel.fm";

	private static final String DEFAULT_ENCODING = "UTF-8";

	private static final String USER_URI = "https://api.sugarsync.com/user";

	private static final String RESOURCE_PREFIX = "https://api.sugarsync.com/";

	private static final String PARAM_ACCEPT_TYPE = "Accept";

	/**
	 * Sent as the Accept header to ask the server for a JPEG thumbnail no larger than 128 or 64
	 * pixels per side.
	 */
	private static final String THUMBNAIL_TYPE_LARGE = "image/jpeg; pxmax=128; pymax=128";
	private static final String THUMBNAIL_TYPE_SMALL = "image/jpeg; pxmax=64; pymax=64";

	private static final String CONTENT_TYPE_XML = "application/xml; charset=UTF-8";
	private static final String PARAM_CONTENT_TYPE = "Content-Type";

	private static final String CREATE_FILE_REQUEST_TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><file><displayName>%s</displayName></file>";
	private static final String CREATE_FOLDER_REQUEST_TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><folder><displayName>%s</displayName></folder>";
	private static final String COPY_FILE_REQUEST_TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><fileCopy source=\"%s\"><displayName>%s</displayName></fileCopy>";
	private static final String MOVE_FILE_REQUEST_TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><file><parent>%s</parent></file>";

	/**
	 * Percent-encoded slash, so a resource id fits into one segment of the path built by toPath.
	 */
	private static final String SLASH = "%2F";

	/**
	 * Shared by all instances; keys are sugarPath + "_" + refreshToken so folders of different
	 * accounts don't collide; filled by doListFiles and read by hasParent.
	 */
	private static Map<String, String> resourceIdsMapping = new HashMap<String, String>();

	private String name;
	/**
	 * Null means the size is still unknown; length() fetches it lazily.
	 */
	private Long length;
	private boolean isDirectory = false;
	/**
	 * Id relative to RESOURCE_PREFIX, such as "file/..." or "folder/..."; "user" marks the account
	 * root.
	 */
	private String resourceId;
	private String parentResourceId;

	private SugarSyncHelper helper;
	private String sugarPath;

	/**
	 * Last result of doListFiles, reused by getChildrenSize, checkExist and getFile; null until a
	 * listing has run.
	 */
	private List<IFileWrapper> children;

	/**
	 * Stays -1 unless a parent listing supplied the server timestamp.
	 */
	private long lastModified = -1;

	/**
	 * encoded tells whether resourceId still carries the %3A / %2F form made by encodeResourceId;
	 * ids taken from server XML are passed raw.
	 */
	private SugarSyncWrapper(SugarSyncHelper helper, String resourceId, String sugarPath, boolean encoded) {
		super();
		this.helper = helper;
		this.sugarPath = sugarPath;
		if (resourceId != null) {
			this.resourceId = encoded ? decodeResourceId(resourceId) : resourceId;
		}

		if (this.resourceId != null) {
			// Any id not starting with "file/" is a directory, including "user"; a wrapper with no
			// id counts as a file.
			this.isDirectory = !this.resourceId.startsWith("file/");
		}
	}

	/**
	 * Public entry point for ids parsed back out of a getPath() string, so they are decoded here.
	 */
	public SugarSyncWrapper(SugarSyncHelper helper, String resourceId, String sugarPath) {
		this(helper, resourceId, sugarPath, true);
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		throw new IOException("OutputStream is not supported by sugarsync API");
	}

	@Override
	public InputStream openInputStream() throws IOException {
		if (resourceId == null) {
			throw new IOException("No resource id available for sugarsync file: " + sugarPath);
		}

		return helper.openURLConnection(RESOURCE_PREFIX + this.resourceId + "/data", null);
	}

	@Override
	public InputStream openThumbnailStream(boolean large) throws IOException {

		if (resourceId == null) {
			throw new IOException("No resource id available for sugarsync file: " + sugarPath);
		}

		Map<String, String> headers = new HashMap<String, String>();
		headers.put(PARAM_ACCEPT_TYPE, large ? THUMBNAIL_TYPE_LARGE : THUMBNAIL_TYPE_SMALL);

		HttpResponse response = helper.executeMethodAsResponse(RESOURCE_PREFIX + this.resourceId + "/data",
				new NetworkHelper.GetMethod(), headers);

		HttpEntity entity = response.getEntity();
		InputStream result = null;

		// If the server returns no thumbnail, the failed response is handed to consumeResponse and
		// the full file data is streamed instead.
		if (response.getStatusLine().getStatusCode() <= 299 && entity != null) {
			result = entity.getContent();
		} else {
			NetworkHelper.consumeResponse(response);
			result = openInputStream();
		}

		return result;
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public boolean canWrite() {
		// Files are always writable; among directories only real "folder/" resources are, so the
		// root "user" and other special collections are not.
		return !isDirectory() || (resourceId != null && resourceId.startsWith("folder/"));
	}

	@Override
	public boolean createNewFile() {
		try {
			String content = String.format(CREATE_FILE_REQUEST_TEMPLATE, escapeXml(getName()));
			StringEntity inputContent = new StringEntity(content, DEFAULT_ENCODING);
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(PARAM_CONTENT_TYPE, CONTENT_TYPE_XML);

			HttpResponse response = helper.executeMethodAsResponse(RESOURCE_PREFIX + this.parentResourceId,
					new NetworkHelper.PostMethod(inputContent), headers);

			boolean succeed = response.getStatusLine().getStatusCode() <= 299;

			if (succeed) {
				isDirectory = false;
				// The new file's id comes from the Location header, with the prefix removed so
				// later calls can append "/data".
				resourceId = response.getFirstHeader("Location").getValue().replaceFirst(RESOURCE_PREFIX, "");
			} else {
				Log.e(LOG_TAG,
						"Error when create file " + getName() + ": " + response.getStatusLine().getReasonPhrase());
			}

			NetworkHelper.consumeResponse(response);
			return succeed;
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error when create new sugarsync file " + sugarPath, e);
		}
		return false;
	}

	@Override
	public boolean delete() {
		int result = helper.executeMethodAsStatus(RESOURCE_PREFIX + this.resourceId, new NetworkHelper.DeleteMethod(),
				null);
		return result != NetworkHelper.STATUS_CODE_ERROR && result <= 299;
	}

	@Override
	public boolean exists() {
		if (isDirectory) {
			// The root resource always exists and is not probed.
			if ("user".equals(resourceId)) {
				return true;
			}

			int result = helper.executeMethodAsStatus(RESOURCE_PREFIX + this.resourceId + "/contents",
					new NetworkHelper.GetMethod(), null);

			return (result != NetworkHelper.STATUS_CODE_ERROR && result <= 299);
		} else {
			// For files, existence means the metadata fetch succeeded and its display name matches
			// the end of the path.
			return initialize();
		}

	}

	@Override
	public String getName() {
		// Derived once from the path's last segment, e.g. "/Docs/a.txt" gives "a.txt"; initialize
		// may overwrite it with the server's display name.
		if (name == null) {
			int index = sugarPath.lastIndexOf('/');
			if (index >= 0) {
				name = sugarPath.substring(index + 1);
			} else {
				name = sugarPath;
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
		if (length == null) {

			// Directories report 0 without a request; files fetch their metadata once.
			if (isDirectory) {
				length = 0L;
			} else {
				initialize();
			}
		}
		return length != null ? length : 0;
	}

	/**
	 * Fetches this resource's metadata, caching displayName and size; returns false if the fetch
	 * failed or the path does not end with the server name.
	 */
	private boolean initialize() {
		boolean result = false;

		Document doc = helper.executeGetMethodAsDom(RESOURCE_PREFIX + this.resourceId);
		if (doc != null) {

			name = SugarSyncHelper.getNodeValue(doc.getDocumentElement(), "displayName");
			String _length = SugarSyncHelper.getNodeValue(doc.getDocumentElement(), "size");
			this.length = _length != null ? Long.parseLong(_length) : null;

			result = sugarPath.endsWith(name);

		}

		return result;
	}

	@Override
	protected IFileWrapper[] doListFiles() {
		children = new ArrayList<IFileWrapper>();

		// Records this folder's id under its path so children built later from a path alone can
		// find their parent.
		resourceIdsMapping.put(sugarPath + "_" + helper.getSugarSyncInfo().refreshToken, resourceId);

		if ("user".equals(resourceId)) {
			// root
			Document doc = helper.executeGetMethodAsDom(USER_URI);
			if (doc == null) {
				return new IFileWrapper[] {};
			}

			// The root lists fixed entries, each a field of the user document paired with a
			// fallback label.
			List<Pair<String, String>> rootElems = new ArrayList<Pair<String, String>>();
			rootElems.add(new Pair<String, String>("magicBriefcase", "Magic Briefcase"));
			rootElems.add(new Pair<String, String>("workspaces", "Devices"));
			rootElems.add(new Pair<String, String>("webArchive", "Web Archive"));
			rootElems.add(new Pair<String, String>("mobilePhotos", "Mobile Photos"));

			for (Pair<String, String> pair : rootElems) {
				SugarSyncWrapper wrapper = newRootFile(doc, pair.first, pair.second);
				if (wrapper != null) {
					wrapper.parentResourceId = resourceId;
					children.add(wrapper);
				}
			}

		} else {

			Document doc = helper.executeGetMethodAsDom(RESOURCE_PREFIX + this.resourceId + "/contents");
			if (doc == null) {
				return new IFileWrapper[] {};
			}

			// Collections are added before files; each needs a display name and ref or it is
			// skipped.
			NodeList list = doc.getElementsByTagName("collection");
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				String displayName = SugarSyncHelper.getNodeValue(node, "displayName");
				String ref = SugarSyncHelper.getNodeValue(node, "ref");

				if (displayName != null && ref != null) {
					ref = ref.replaceFirst(RESOURCE_PREFIX, "");
					// Avoids a double slash: sugarPath "/" and name "Docs" give "/Docs", while
					// "/Docs" and "a.txt" give "/Docs/a.txt".
					boolean endsWithSlash = sugarPath.endsWith("/");
					SugarSyncWrapper wrapper = new SugarSyncWrapper(helper, ref, sugarPath + (endsWithSlash ? "" : "/")
							+ displayName, false);
					wrapper.parentResourceId = resourceId;
					children.add(wrapper);
				}
			}

			list = doc.getElementsByTagName("file");
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				String displayName = SugarSyncHelper.getNodeValue(node, "displayName");
				String ref = SugarSyncHelper.getNodeValue(node, "ref");
				String nodeSize = SugarSyncHelper.getNodeValue(node, "size");
				String dateModified = SugarSyncHelper.getNodeValue(node, "lastModified");

				// Files lacking size or lastModified are skipped, so every listed file has both
				// values filled in.
				if (displayName != null && ref != null && nodeSize != null && dateModified != null) {
					ref = ref.replaceFirst(RESOURCE_PREFIX, "");
					String separator = sugarPath.endsWith("/") ? "" : "/";
					SugarSyncWrapper wrapper = new SugarSyncWrapper(helper, ref, sugarPath + separator + displayName,
							false);
					wrapper.length = Long.parseLong(nodeSize);
					wrapper.lastModified = NetworkHelper.parseRfc3339Timestamp(dateModified);
					wrapper.parentResourceId = resourceId;
					children.add(wrapper);
				}

			}

		}

		return children.toArray(new IFileWrapper[children.size()]);
	}

	/**
	 * Turns one field of the user document into a root child, or returns null if the field is
	 * absent.
	 */
	private SugarSyncWrapper newRootFile(Document doc, String nodeName, String displayName) {
		SugarSyncWrapper wrapper = null;
		String value = SugarSyncHelper.getNodeValue(doc, nodeName);
		if (value != null) {
			value = value.replaceFirst(RESOURCE_PREFIX, "");
			// A ref like prefix + "folder/x/contents" becomes "folder/x", the resource itself.
			if (value.endsWith("/contents")) {
				value = value.substring(0, value.lastIndexOf("/contents"));
			}
			// Real folders get their display name from the server; other root refs keep the fixed
			// label.
			if (value.startsWith("folder/")) {
				Document displayNameDoc = helper.executeGetMethodAsDom(RESOURCE_PREFIX + value);
				String serverName = SugarSyncHelper.getNodeValue(displayNameDoc, "displayName");

				if (serverName != null) {
					displayName = serverName;
				}
			}

			wrapper = new SugarSyncWrapper(helper, value, "/" + displayName, false);
		}

		return wrapper;
	}

	@Override
	public boolean mkdir() {
		try {
			String content = String.format(CREATE_FOLDER_REQUEST_TEMPLATE, escapeXml(getName()));
			StringEntity inputContent = new StringEntity(content, DEFAULT_ENCODING);
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(PARAM_CONTENT_TYPE, CONTENT_TYPE_XML);

			HttpResponse response = helper.executeMethodAsResponse(RESOURCE_PREFIX + this.parentResourceId,
					new NetworkHelper.PostMethod(inputContent), headers);

			boolean succeed = response.getStatusLine().getStatusCode() <= 299;

			if (succeed) {
				isDirectory = true;
				resourceId = response.getFirstHeader("Location").getValue().replaceFirst(RESOURCE_PREFIX, "");
			} else {
				Log.e(LOG_TAG,
						"Error when create folder " + getName() + ": " + response.getStatusLine().getReasonPhrase());
			}
			NetworkHelper.consumeResponse(response);
			return succeed;
		} catch (Exception e) {
			// failure is reported through the return value
		}
		return false;
	}

	@Override
	public boolean mkdirs() {
		// Delegates to mkdir, so only this one folder is requested.
		return mkdir();
	}

	@Override
	public String getPath() {
		return toPath(helper.getSugarSyncInfo().refreshToken, sugarPath, resourceId);
	}

	private static String toPath(String refreshToken, String sugarPath, String resourceId) {
		StringBuilder sb = new StringBuilder();
		sb.append("sugarsync://");
		sb.append(refreshToken);
		if (resourceId != null) {
			sb.append("%3A").append(encodeResourceId(resourceId));
		}
		sb.append("%40").append(sugarPath);
		return sb.toString();
	}

	@Override
	public Object getContent() {
		return this;
	}

	@Override
	public IFileWrapper getParentFile() {
		IFileWrapper result = null;
		// hasParent must run first because it may fill parentResourceId from the shared map.
		if (hasParent()) {
			int index = sugarPath.lastIndexOf('/');
			// Drops the last segment: "/Docs/a.txt" gives "/Docs".
			String pPath = sugarPath.substring(0, index);
			String path = toPath(helper.getSugarSyncInfo().refreshToken, pPath, parentResourceId);
			result = FileHelper.toFile(helper.getContext(), path);
		}
		return result;
	}

	@Override
	public boolean hasParent() {
		boolean result = false;

		if (parentResourceId == null) {
			int index = sugarPath.lastIndexOf('/');
			if (index < 0) {
				return result;
			}

			String pPath = sugarPath.substring(0, index);
			// Looks up the id stored when the parent path was listed; stays null if that folder
			// was never listed.
			parentResourceId = resourceIdsMapping.get(pPath + "_" + helper.getSugarSyncInfo().refreshToken);
		}

		result = (parentResourceId != null);

		return result;
	}

	@Override
	public int getChildrenSize() {
		// Falls back to the base class count until a listing has cached the children.
		return children == null ? super.getChildrenSize() : children.size();
	}

	@Override
	public boolean checkExist(Context context, String name) {

		// Checks only the cached listing and sends no request, so it reports false before any
		// listing.
		if (children != null) {
			for (IFileWrapper child : children) {
				if (name.equals(child.getName())) {
					return true;
				}
			}
		}
		return false;

	}

	@Override
	public IFileWrapper getFile(Context context, String name) {
		if (name == null) {
			return null;
		}

		// Returns the listed child if there is one; otherwise a new wrapper with no id whose
		// parent is this folder, ready for createNewFile, mkdir or saveFile.
		if (children != null) {
			for (IFileWrapper child : children) {
				if (name.equals(child.getName())) {
					return child;
				}
			}
		}

		StringBuilder path = new StringBuilder();
		path.append(sugarPath);
		if (sugarPath != null && !sugarPath.endsWith("/")) {
			path.append("/");
		}
		path.append(name);

		SugarSyncWrapper result = new SugarSyncWrapper(helper, null, path.toString(), false);
		result.parentResourceId = resourceId;

		return result;
	}

	@Override
	protected boolean fastCopyFile(IFileWrapper source) throws IOException {
		if (source instanceof SugarSyncWrapper) {
			SugarSyncWrapper wrapper = (SugarSyncWrapper) source;
			// Both the source id and a destination folder id are needed to address the request.
			if (wrapper.resourceId == null || parentResourceId == null) {
				return false;
			}

			String fileUrl = RESOURCE_PREFIX + wrapper.resourceId;
			String content = String.format(COPY_FILE_REQUEST_TEMPLATE, fileUrl, escapeXml(getName()));
			StringEntity inputContent = new StringEntity(content, DEFAULT_ENCODING);
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(PARAM_CONTENT_TYPE, CONTENT_TYPE_XML);

			HttpResponse response = helper.executeMethodAsResponse(RESOURCE_PREFIX + this.parentResourceId,
					new NetworkHelper.PostMethod(inputContent), headers);

			int statusCode = response.getStatusLine().getStatusCode();
			boolean succeed = statusCode <= 299;

			if (!succeed) {
				// On failure the response body is read for the log message, or the reason phrase
				// if there is no body.
				String result = null;
				if (response.getEntity() != null) {
					result = EntityUtils.toString(response.getEntity(), Constants.ENCODING);
				} else {
					result = response.getStatusLine().getReasonPhrase();
				}
				Log.e(LOG_TAG, "Error when fast copying file " + wrapper.sugarPath + " to " + sugarPath
						+ "with status code " + statusCode + ":\n" + result);
			} else {
				NetworkHelper.consumeResponse(response);
			}

			return succeed;

		}
		return false;
	}

	@Override
	public void saveFile(InputStream stream, long contentLength, int refreshInterval, ProgressListener progressListener)
			throws IOException {
		if (stream == null) {
			throw new IOException("Error when save file to " + getName() + ", input stream is null!");
		}

		// Creating the file first sets resourceId, which the data upload URL below needs.
		if (!exists()) {
			createNewFile();
		}

		// Wraps the stream with its length and the progress listener and PUTs it as the file's
		// data.
		HttpEntity body = new InputStreamEntity(stream, contentLength, progressListener);
		HttpResponse response = helper.executeMethodAsResponse(RESOURCE_PREFIX + this.resourceId + "/data",
				new NetworkHelper.PutMethod(body), null);

		if (response.getStatusLine().getStatusCode() > 299) {
			String result = null;
			if (response.getEntity() != null) {
				result = EntityUtils.toString(response.getEntity(), Constants.ENCODING);
			} else {
				result = response.getStatusLine().getReasonPhrase();
			}
			throw new IOException("Error when saving file " + sugarPath + ":\n" + result);
		}

		NetworkHelper.consumeResponse(response);

	}

	@Override
	public boolean renameTo(IFileWrapper target) {

		if (target instanceof SugarSyncWrapper) {
			SugarSyncWrapper wrapper = (SugarSyncWrapper) target;

			try {
				String requestContent = null;
				// Same name means a move: the file's parent is changed to the target's parent;
				// directories are not moved.
				if (getName().equals(wrapper.getName())) {
					if (isDirectory()) {
						return false;
					}

					if (wrapper.parentResourceId == null) {
						return false;
					}

					requestContent = String.format(MOVE_FILE_REQUEST_TEMPLATE, RESOURCE_PREFIX + wrapper.parentResourceId);

				} else {
					// A different name means a rename in place: a body with the new display name,
					// of the matching type, is PUT to this resource, leaving the parent unchanged.
					if (isDirectory()) {
						requestContent = String.format(CREATE_FOLDER_REQUEST_TEMPLATE, escapeXml(wrapper.getName()));
					} else {
						requestContent = String.format(CREATE_FILE_REQUEST_TEMPLATE, escapeXml(wrapper.getName()));
					}
				}

				StringEntity inputContent = new StringEntity(requestContent, DEFAULT_ENCODING);
				Map<String, String> headers = new HashMap<String, String>();
				headers.put(PARAM_CONTENT_TYPE, CONTENT_TYPE_XML);

				HttpResponse response = helper.executeMethodAsResponse(RESOURCE_PREFIX + this.resourceId,
						new NetworkHelper.PutMethod(inputContent), headers);

				int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode > 299) {
					String message = null;
					if (response.getEntity() != null) {
						message = EntityUtils.toString(response.getEntity(), Constants.ENCODING);
					} else {
						message = response.getStatusLine().getReasonPhrase();
					}
					Log.e(LOG_TAG, "Error when renaming file " + sugarPath + " to " + wrapper.sugarPath
							+ "with status code " + statusCode + ":\n" + message);
					return false;
				}

				NetworkHelper.consumeResponse(response);
				return true;
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error when renaming file " + sugarPath + " to " + wrapper.sugarPath, e);
			}
		}
		return false;
	}

	// Escapes a value before it is placed into an XML request body
	private static String escapeXml(String text) {
		// Null passes through unchanged.
		if (text == null) {
			return null;
		}
		// "&" is replaced first so the entities added next are not escaped again; e.g. "a&b<c"
		// becomes "a&amp;b&lt;c".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/**
	 * "file/a:b" becomes "file%2Fa%3Ab"; decodeResourceId reverses this.
	 */
	private static String encodeResourceId(String resourceId) {
		return resourceId.replace(":", "%3A").replace("/", SLASH);
	}

	private static String decodeResourceId(String resourceId) {
		return resourceId.replace("%3A", ":").replace(SLASH, "/");
	}

}
