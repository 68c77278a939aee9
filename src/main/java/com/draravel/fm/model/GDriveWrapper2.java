/*
 * Represents one Google Drive item, or the root folder, through the Drive v2 REST API. Its
 * metadata comes either from a folder listing or from a single files GET, made lazily when a
 * getter finds its field null. Listing a folder stores its path-to-id pair in a static map shared
 * by all instances. hasParent reads that map, so a wrapper built from a path alone can find its
 * parent id only after that parent was listed in the same process. getFile returns either a listed
 * child or an unsaved wrapper that has a parent id but no resource id; saveFile, createNewFile or
 * mkdir then create it on the server.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.draravel.fm.core.Constants;
import com.draravel.fm.core.ProgressListener;
import com.draravel.fm.network.GDriveHelper;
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

import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

/**
 * A file wrapper backed by version 2 of the Google Drive API.
 */
public class GDriveWrapper2 extends NetworkFileWrapper implements InputStreamSkipper {

	/**
	 * Resource id the API accepts for the top folder; the public constructor substitutes it for a
	 * null or empty id, and exists and hasParent treat it as the root.
	 */
	private static final String ROOT = "root";

	/**
	 * Maps a listed folder path (suffixed with the account's refresh token) to its resource id,
	 * so that a parent resource id can be looked up from a path alone.
	 */
	private static Map<String, String> resourceIdsMapping = new HashMap<String, String>();

	/** Filled once this folder has been listed */
	private List<IFileWrapper> children;
	/**
	 * Direct download or export URL, set from a listing or fetched on the first openInputStream
	 * and reused by later calls.
	 */
	private String downloadLink;
	/** Set when the file is a Google document that is downloaded through an export link */
	private String exportExtension;
	/** Maybe null if we haven't retrieved it yet. */
	private Boolean isDirectory;
	/**
	 * Parsed modification time; null until the item is listed or initialize succeeds.
	 */
	private Long lastModified;
	/** Maybe null if we haven't retrieved it yet. */
	private Long length;
	/** Maybe null if we haven't retrieved it yet. */
	private String name;
	/** The resource id (null if the file does not exist yet) */
	private String resourceId;
	/** Resource id of the parent folder */
	private String parentResourceId;
	/** Internal path used to map files to cached resource ids */
	private String drivePath;
	/** The Helper reference, used to do networking stuff */
	private GDriveHelper helper;
	/**
	 * Number of parents reported by the listing, and 0 for wrappers not built by parseItems;
	 * delete removes the whole file when this is 0 or 1, and otherwise only unlinks it from
	 * parentResourceId.
	 */
	private int parentCount;

	/**
	 * Used for existing items and for the root; a null or empty path becomes "/" and a null or
	 * empty id becomes the root id.
	 */
	public GDriveWrapper2(GDriveHelper helper, String resourceId, String drivePath) {
		this.helper = helper;
		this.drivePath = drivePath == null || drivePath.length() == 0 ? "/" : drivePath;
		this.resourceId = resourceId == null || resourceId.length() == 0 ? ROOT : resourceId;
	}

	/**
	 * Leaves resourceId and drivePath null for the caller to set; getFile uses it for an item that
	 * is not yet on the server.
	 */
	private GDriveWrapper2(GDriveHelper helper) {
		this.helper = helper;
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		// Uploads go through saveFile instead, which streams the content into a multipart POST or
		// a PUT request.
		throw new IOException("OutputStream is not supported by Google Drive API");
	}

	@Override
	public InputStream openInputStream() throws IOException {
		return this.openInputStream(0);
	}

	public final String getExportExtension() {
		return exportExtension;
	}

	@Override
	public InputStream openInputStream(long startFrom) throws IOException {
		// Metadata is fetched only when no link is cached, so a Google document listed with an
		// export link keeps that link.
		if (downloadLink == null && resourceId != null) {
			String url = MessageFormat.format("https://www.googleapis.com/drive/v2/files/{0}",  resourceId);
			JsonObject jsonObject = helper.execMethodAsJson2(url, new NetworkHelper.GetMethod(), null, null);
			if (jsonObject != null) {
				if (jsonObject.get("downloadUrl") != null) {
					downloadLink = jsonObject.get("downloadUrl").getAsString();
				}
			}
		}

		if (downloadLink == null) {
			throw new IOException("Error when retrieve stream from Google Drive file, download link is null.");
		} else {
			Map<String, String> headers = null;
			if (startFrom > 0) {
				// Request the remaining bytes only
				headers = new HashMap<String, String>();
				// The range ends at length(), which may itself trigger a metadata fetch; for
				// startFrom 100 and length 500 the header is bytes=100-500.
				headers.put("Range", "bytes=" + startFrom + "-" + this.length());
			}
			return helper.openURLConnection(downloadLink, headers);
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

	/**
	 * Returns false when there is no id or no response. A non-folder without fileSize gets length
	 * -1, and folders get 0. downloadLink is replaced by a downloadUrl only, so a Google document
	 * keeps the export link from its listing.
	 */
	private boolean initialize() {
		boolean result = false;

		if (resourceId != null) {
			String url = MessageFormat.format("https://www.googleapis.com/drive/v2/files/{0}",  resourceId);
			JsonObject jsonObject = helper.execMethodAsJson2(url, new NetworkHelper.GetMethod(), null, null);
			if (jsonObject != null) {
				// Only the Drive folder MIME type marks a folder; every other type, including
				// Google documents, counts as a file.
				isDirectory = "application/vnd.google-apps.folder".equals(jsonObject.get("mimeType").getAsString());
				if (!isDirectory) {
					length = jsonObject.get("fileSize") == null ? -1 : jsonObject.get("fileSize").getAsLong();
				}
				else {
					length = 0l;
				}
				lastModified = NetworkHelper.parseRfc3339Timestamp(jsonObject.get("modifiedDate").getAsString());
				name = jsonObject.get("title").getAsString();
				downloadLink = jsonObject.get("downloadUrl") == null ? downloadLink : jsonObject.get("downloadUrl").getAsString();
				result = true;
			}
		}

		return result;
	}

	@Override
	public boolean createNewFile() {
		boolean result = false;
		try {
			// Uploads an empty stream, so it needs a parent id and creates a new file; on a
			// wrapper that already has an id it replaces the content with zero bytes. Any
			// IOException, including a missing parent id, yields false.
			saveFile(new ByteArrayInputStream(new byte[0]), 0, 1, null);
			result = true;
		} 
		catch (IOException e) {
		} 

		return result;
	}

	@Override
	public boolean checkExist(Context context, String fileName) {
		// Only the last listing is searched, so this returns false before listFiles has run on
		// this wrapper.
		if (children != null) {
			for (IFileWrapper file : children) {
				if (fileName.equals(file.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public int getChildrenSize() {
		return (children == null) ? super.getChildrenSize() : children.size();
	}

	@Override
	public IFileWrapper getFile(Context context, String fileName) {
		IFileWrapper result = null;
		if (fileName != null) {
			// Try to retrieve if is already created
			if (children != null) {
				for (IFileWrapper file : children) {
					if (fileName.equals(file.getName())) {
						return file;
					}
				}
			}
			// Not found, create a fake one
			GDriveWrapper2 tmp = new GDriveWrapper2(helper);
			// The parent id lets saveFile, mkdir and fastCopyFile create the item under this
			// folder; saveFile and mkdir also set resourceId once the server has created it.
			tmp.parentResourceId = resourceId;
			tmp.name = fileName;
			StringBuilder sb = new StringBuilder();
			sb.append(drivePath);
			// Avoids a double slash: "/" with "x" gives "/x", and "/docs" with "x" gives
			// "/docs/x".
			if (drivePath != null && !drivePath.endsWith("/")) {
				sb.append("/");
			}
			tmp.drivePath = sb.append(fileName).toString();
			result = tmp;
		}
		return result;
	}

	@Override
	public boolean delete() {
		boolean result = false;
		if (resourceId != null) {
			// A file listed with several parents is only unlinked from this one, so it stays
			// reachable from the others.
			if (parentCount <= 1) {
				// Delete the file itself
				String url = MessageFormat.format("https://www.googleapis.com/drive/v2/files/{0}",  resourceId);
				int status = helper.execMethodAsStatus2(url, new NetworkHelper.DeleteMethod(), null, null);
				result = NetworkHelper.isSuccessCode(status);
			}
			else if (parentResourceId != null) {
				// Only remove the file from the parent
				String url = MessageFormat.format("https://www.googleapis.com/drive/v2/files/{0}/children/{1}",  parentResourceId, resourceId);
				int status = helper.execMethodAsStatus2(url, new NetworkHelper.DeleteMethod(), null, null);
				result = NetworkHelper.isSuccessCode(status);
			}
		}
		return result;
	}

	@Override
	public boolean exists() {
		// The root always exists; any other item is refetched and counts as existing only if its
		// drivePath ends with the title the server returned, e.g. "/a/b.txt" with title "b.txt".
		return ROOT.equals(resourceId) ? true : initialize() ? (drivePath != null && name != null ? drivePath.endsWith(name) : false) : false;
	}

	@Override
	public String getName() {
		if (name == null) {
			// Used only when no title is known; the last path segment becomes the name, e.g.
			// "/a/b.txt" gives "b.txt", and the result is cached.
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
		if ("/".equals(drivePath)) {
			// Quick answer, root node can be only dir!
			isDirectory = true;
		}
		// If the fetch fails the field stays null and false is returned, so a later call tries
		// again.
		if (isDirectory == null) {
			initialize();
		}
		return isDirectory == null ? false : isDirectory;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public long lastModified() {
		// While the field is null each call retries the fetch, and 0 is returned until one
		// succeeds.
		if (lastModified == null) {
			initialize();
		}
		return (lastModified == null ? 0 : lastModified);
	}

	@Override
	public long length() {
		// While the field is null each call retries the fetch, and 0 is returned until one
		// succeeds.
		if (length == null) {
			initialize();
		}
		return (length == null ? 0 : length);
	}

	@Override
	public boolean mkdir() {
		boolean result = false;
		if (this.parentResourceId != null) {
			try {
				String url = "https://www.googleapis.com/drive/v2/files";
				// In MessageFormat a quoted '{' is a literal brace, so {0} and {1} are the only
				// placeholders; the name is escaped first so that quotes in it keep the JSON
				// valid.
				String template = "'{'\"title\":\"{0}\",\"mimeType\":\"application/vnd.google-apps.folder\",\"parents\":['{'\"id\":\"{1}\"'}']'}'";
				String json = MessageFormat.format(template, escapeJson(getName()), parentResourceId);
				StringEntity data = new StringEntity(json, Constants.ENCODING);
				data.setContentType("application/json");

				JsonObject response = helper.execMethodAsJson2(url, new NetworkHelper.PostMethod(data), null, null);
				if (response != null) {
					isDirectory = true;
					// Storing the returned id turns this unsaved wrapper into the created folder.
					this.resourceId = response.get("id").getAsString();
					result = true;
				}
			}
			catch (Exception ex) {}
		}
		return result;
	}

	@Override
	public boolean mkdirs() {
		// Only the last folder is created
		return mkdir();
	}

	@Override
	public String getPath() {
		StringBuilder sb = new StringBuilder();
		sb.append("gdrive2://");
		sb.append(this.helper.getGDriveInfo().refreshToken);
		if (resourceId != null) {
			sb.append("%3A").append(resourceId); // :
		}
		sb.append("%40").append(drivePath); // @
		return sb.toString();
	}

	@Override
	public Object getContent() {
		return this;
	}

	@Override
	public IFileWrapper getParentFile() {
		GDriveWrapper2 parent = null;
		if (hasParent() && parentResourceId != null) {
			// The path without child
			int index = drivePath.lastIndexOf('/');
			// With path "/a/b" the parent path is "/a"; with "/b" it is empty and becomes "/".
			String parentPath = drivePath.substring(0, index);
			if (parentPath.length() == 0) {
				parentPath = "/";
			}
			parent = new GDriveWrapper2(helper, this.parentResourceId, parentPath);
		}
		return parent;
	}

	@Override
	public boolean hasParent() {
		boolean result = false;
		// Root has no parent
		if (!ROOT.equals(this.resourceId)) {
			// The id is looked up under the same key that doListFiles stores, so it is found only
			// once the parent folder has been listed; a found id is kept in the field.
			if (parentResourceId == null) {
				int index = drivePath.lastIndexOf('/');
				String parentPath = drivePath.substring(0, index);
				if (parentPath.length() == 0) {
					parentPath = "/";
				}
				this.parentResourceId = resourceIdsMapping.get(parentPath + '_' + this.helper.getGDriveInfo().refreshToken);
			}
			result = (parentResourceId != null);
		}
		return result;
	}

	@Override
	public boolean renameTo(IFileWrapper target) {
		boolean result = false;
		if (target instanceof GDriveWrapper2) {
			GDriveWrapper2 toFile = (GDriveWrapper2) target;
			// Both wrappers must belong to the same account; otherwise no request is sent and
			// false is returned.
			if (this.helper.getGDriveInfo().refreshToken.equals(toFile.helper.getGDriveInfo().refreshToken)) {
				try {
					// An equal name means a move and a different name means a rename; the rename
					// patches only the title and keeps the current parent.
					if (this.getName().equals(toFile.getName())) {
						// Move inside another directory
						if (resourceId != null && parentResourceId != null && toFile.parentResourceId != null) {
							// Add the new parent
							String url = MessageFormat.format("https://www.googleapis.com/drive/v2/files/{0}/parents",  resourceId);
							String body = MessageFormat.format("'{'\"id\":\"{0}\"'}'", toFile.parentResourceId);
							StringEntity data = new StringEntity(body, Constants.ENCODING);
							data.setContentType("application/json");
							int status = helper.execMethodAsStatus2(url, new NetworkHelper.PostMethod(data), null, null);
							// The old parent is removed only after the new one was added, so if
							// the second call fails the file stays linked to both folders.
							if (NetworkHelper.isSuccessCode(status)) {
								// Remove the old parent
								url = MessageFormat.format("https://www.googleapis.com/drive/v2/files/{0}/parents/{1}",  resourceId, parentResourceId);
								status = helper.execMethodAsStatus2(url, new NetworkHelper.DeleteMethod(), null, null);
								result = NetworkHelper.isSuccessCode(status);
							}
						}
					}
					else {
						// Rename ...
						if (resourceId != null) {
							String url = MessageFormat.format("https://www.googleapis.com/drive/v2/files/{0}",  resourceId);
							String body = MessageFormat.format("'{'\"title\":\"{0}\"'}'", escapeJson(toFile.getName()));
							StringEntity data = new StringEntity(body, Constants.ENCODING);
							data.setContentType("application/json");
							int status = helper.execMethodAsStatus2(url, new NetworkHelper.PatchMethod(data), null, null);
							result = NetworkHelper.isSuccessCode(status);
						}
					}
				} catch (Exception e) {
					Log.e("com.draravel.fm", "Error when rename file: " + getName(), e);
				}
			}
		}
		return result;
	}

	@Override
	public void saveFile(InputStream in, long size, int refreshInterval,
			ProgressListener progressListener) throws IOException {
		// At least parent must exists
		if (parentResourceId == null) {
			throw new IOException("Parent id is empty when upload file to Google Drive.");
		}

		// The result status
		int status = 0;
		// No id means the item is new, so metadata and content go in one multipart POST; size is
		// not used on this path.
		if (resourceId == null) {

			String url = "https://www.googleapis.com/upload/drive/v2/files?uploadType=multipart";
			MultipartEntity content = new MultipartEntity();
			String simpleMetadata = MessageFormat.format("'{'\"title\":\"{0}\",\"parents\":['{'\"id\": \"{1}\"'}']'}'", escapeJson(getName()), parentResourceId);
			StringBody meta = new StringBody(simpleMetadata, "application/json", Charset.forName(Constants.ENCODING));
			content.addPart("Metadata", meta);
			InputStreamBody media = new InputStreamBody(in, getName(), progressListener);
			content.addPart("Media", media);
			// The new file's id is kept, so a later save on this wrapper replaces its content.
			JsonObject response = helper.execMethodAsJson2(url, new NetworkHelper.PostMethod(content), null, null);
			if (response != null && response.get("id") != null) {
				resourceId = response.get("id").getAsString();
				status = HttpStatus.SC_OK;
			}
		}
		else {
			// An existing item has its content replaced by a PUT of size bytes read from in.
			String url = MessageFormat.format("https://www.googleapis.com/upload/drive/v2/files/{0}",  resourceId);
			InputStreamEntity content = new InputStreamEntity(in, size, progressListener);
			status = helper.execMethodAsStatus2(url, new NetworkHelper.PutMethod(content), null, null);
		}
		// status stays 0 when the POST returned no id, and that code is put into the exception
		// message.
		if (!NetworkHelper.isSuccessCode(status)) {
			throw new IOException("Error when uploading file to Google Drive with status code: " + status);
		}
	}

	@Override
	protected boolean fastCopyFile(IFileWrapper src) throws IOException {
		boolean result = false;
		if (src instanceof GDriveWrapper2) {
			GDriveWrapper2 srcFile = (GDriveWrapper2) src;
			// A server-side copy is tried only between wrappers of the same account; otherwise
			// false is returned without a request.
			if (this.helper.getGDriveInfo().refreshToken.equals(srcFile.helper.getGDriveInfo().refreshToken)) {
				// Source resource id and target parent id must be known
				if (srcFile.resourceId != null && parentResourceId != null) {
					// Copies the source into this wrapper's parent under this wrapper's name; this
					// wrapper's resourceId is not updated.
					String url = MessageFormat.format("https://www.googleapis.com/drive/v2/files/{0}/copy",  srcFile.resourceId);
					String simpleMetadata = MessageFormat.format("'{'\"title\":\"{0}\",\"parents\":['{'\"id\":\"{1}\"'}']'}'", escapeJson(getName()), parentResourceId);
					StringEntity content = new StringEntity(simpleMetadata, Constants.ENCODING);
					content.setContentType("application/json");
					int status = helper.execMethodAsStatus2(url, new NetworkHelper.PostMethod(content), null, null);
					result = NetworkHelper.isSuccessCode(status);
				}
			}
		}
		return result;
	}

	/** Escapes a value for use inside a JSON string literal. */
	private static String escapeJson(String value) {
		if (value == null) {
			return value;
		}
		// Gson writes the value as a quoted, escaped JSON string, and the outer quotes are then
		// cut off, e.g. a"b becomes a\"b.
		String quoted = new JsonPrimitive(value).toString();
		return quoted.substring(1, quoted.length() - 1);
	}

	/**
	 * Any other type gives null, which makes parseItems take the first export link it sees.
	 */
	private String getExtensionFromMime(String mime) {
		// Correlate the registered MIME with the best fitting and available export format.
		return "application/vnd.google-apps.document".equals(mime) ? "docx" :
				"application/vnd.google-apps.kix".equals(mime) ? "docx" :
					"application/vnd.google-apps.presentation".equals(mime) ? "pptx" :
						"application/vnd.google-apps.spreadsheet".equals(mime) ? "xlsx" :
							"application/vnd.google-apps.drawing".equals(mime) ? "png" :
								null;
	}

	@Override
	protected IFileWrapper[] doListFiles() {
		// Cache immediately resource id (used by children to find their parent)
		resourceIdsMapping.put(drivePath + "_" + this.helper.getGDriveInfo().refreshToken, resourceId);
		// Results are paged (max 1000 per page).
		JsonObject response = null;
		// '' in a MessageFormat pattern emits a single quote, so id abc gives 'abc' in parents and
		// trashed = false.
		String query = MessageFormat.format("''{0}'' in parents and trashed = false", resourceId);
		String url = MessageFormat.format("https://www.googleapis.com/drive/v2/files?maxResults=1000&q={0}",  Uri.encode(query));
		response = helper.execMethodAsJson2(url, new NetworkHelper.GetMethod(), null, null);
		// Clean/Create the child list
		children = new ArrayList<IFileWrapper>();
		parseItems(response);
		// Follows nextPageToken until a page has none or a request returns null.
		while (response != null && response.has("nextPageToken")) {
			String pageToken = response.get("nextPageToken").getAsString();
			url = MessageFormat.format("https://www.googleapis.com/drive/v2/files?maxResults=1000&q={0}&pageToken={1}",  Uri.encode(query), Uri.encode(pageToken));
			response = helper.execMethodAsJson2(url, new NetworkHelper.GetMethod(), null, null);
			parseItems(response);
		}

		return children.toArray(new IFileWrapper[children.size()]);
	}

	private void parseItems(JsonObject response) {
		if (response != null) {
			// Every entry is expected to carry id, title, mimeType, modifiedDate and parents.
			JsonArray items = response.get("items").getAsJsonArray();
			for (JsonElement child : items) {
				JsonObject item = child.getAsJsonObject();
				String resId = item.get("id").getAsString();
				String cName = item.get("title").getAsString();
				// Built the same way as in getFile, so a listed child and a wrapper from getFile
				// get the same path.
				String childPath = this.drivePath + (this.drivePath.endsWith("/") ? "" : "/") + cName;
				GDriveWrapper2 childWrapper = new GDriveWrapper2(helper, resId, childPath);
				childWrapper.parentResourceId = resourceId;
				childWrapper.name = cName;
				String mime = item.get("mimeType").getAsString();
				childWrapper.isDirectory = "application/vnd.google-apps.folder".equals(mime);
				if (childWrapper.isDirectory) {
					childWrapper.length = 0l;
				}
				else {
					// -1 marks a file without fileSize, such as a Google document.
					childWrapper.length = item.get("fileSize") == null ? -1 : item.get("fileSize").getAsLong();
				}
				childWrapper.lastModified = NetworkHelper.parseRfc3339Timestamp(item.get("modifiedDate").getAsString());
				childWrapper.parentCount = item.get("parents").getAsJsonArray().size();

				if (!childWrapper.isDirectory) {
					childWrapper.downloadLink = item.get("downloadUrl") == null ? null : item.get("downloadUrl").getAsString();
					// Check the export links (maybe this is a GDoc instead of a file type)
					if (childWrapper.downloadLink == null) {
						JsonElement exportLinksElement = item.get("exportLinks");
						if (exportLinksElement != null) {
							JsonObject exportLinksMap = exportLinksElement.getAsJsonObject();
							String desiredExtension = getExtensionFromMime(mime);
							for (Map.Entry<String, JsonElement> exportLink : exportLinksMap.entrySet()) {
								String l = exportLink.getValue().getAsString();
								// With a preferred extension only a link ending in it is taken,
								// e.g. xlsx for a spreadsheet; if none matches, downloadLink stays
								// null and openInputStream fetches the metadata instead.
								if (desiredExtension != null) {
									if (l.endsWith(desiredExtension)) {
										childWrapper.downloadLink = l;
										childWrapper.exportExtension = desiredExtension;
										break;
									}
								}
								else {
									// No preferred format, take the first export link
									childWrapper.downloadLink = l;
									childWrapper.exportExtension = null;
									break;
								}
							}
						}
					}
				}
				children.add(childWrapper);
			}
		}
	}

}
