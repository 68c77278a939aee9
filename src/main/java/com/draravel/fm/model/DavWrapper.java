/*
 * Represents one WebDAV URL as a file or folder, sending every request through a Sardine client
 * with the URL passed through encodeURL. The client is made on first use from the stored
 * credentials, and metadata (name, type, size, modification time) is fetched lazily with a depth-0
 * list and kept in davRes. doListFiles builds child wrappers that share the client and already
 * carry their resource; getParentFile and getFile build wrappers that share it but fetch metadata
 * on demand. getFile and checkExist look first in the children left by the last doListFiles.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.draravel.fm.core.ProgressListener;
import com.draravel.fm.network.DavHelper;
import com.draravel.fm.network.DavInfo;

import com.github.sardine.DavResource;
import de.ralrenor.sardine.Sardine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DavWrapper extends NetworkFileWrapper implements IFolderDeletion {
	
	/**
	 * Null until doListFiles runs; each listing replaces it.
	 */
	private List<IFileWrapper> children;
	
	private Sardine sardine;
	private DavResource davRes;
	
	protected String url;
	private String username;
	private String password;

	public DavWrapper(String url, String username, String password) {
		this.url = url;
		this.username = username;
		this.password = password;
	}

	protected DavWrapper() {

	}

	/**
	 * Children, parents and looked-up files share this wrapper's client, so credentials are
	 * carried without being copied.
	 */
	private DavWrapper newDavWrapper(Sardine sardine, DavResource davRes, String url) {
		DavWrapper wrapper = newDavWrapper();
		wrapper.sardine = sardine;
		wrapper.davRes = davRes;
		wrapper.url = url;

		return wrapper;
	}
	
	/**
	 * Overridable so a subclass can make every derived wrapper its own type.
	 */
	protected DavWrapper newDavWrapper(){
		return new DavWrapper();
	}

	protected Sardine getSardine() {
		if (sardine == null) {
			sardine = DavHelper.newSardine(username, password);
		}
		return sardine;
	}
	
	/**
	 * Fetched once; a failed or empty listing leaves davRes null and is retried on the next call,
	 * and the metadata getters then fall back to defaults.
	 */
	private DavResource getDavResource() {

		if (davRes == null) {
			try {
				List<DavResource> resources = getSardine().list(encodeURL(url), 0);
				if (resources.size() > 0) {
					davRes = resources.get(0);
				}
			} catch (Throwable e) {
				Log.e("com.draravel.fm", "Error when list webdav file on url: " + url, e);
			}
		}

		return davRes;
	}
	
	protected static String encodeURL(String url) {		
		return Uri.encode(url, "/:");
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		throw new IOException("OutputStream is not supported by WebDav Sardine API");
	}

	@Override
	public InputStream openInputStream() throws IOException {
		return getSardine().get(encodeURL(url));
	}

	@Override
	public boolean canRead() {
		return true;
	}
	
	@Override
	public boolean canWrite(){
		return true;
	}

	@Override
	public boolean createNewFile() {
		boolean ret = false;
		try {
			getSardine().put(encodeURL(url), new byte[0]);
			ret = true;
		} catch (IOException e) {
			Log.e("com.draravel.fm", "Error when create webdav file on url: " + url, e);
		}
		return ret;
	}
	
	@Override
	public boolean delete() {
		boolean ret = false;
		try {
			getSardine().delete(encodeURL(url));
			ret = true;
		} catch (IOException e) {
			Log.e("com.draravel.fm", "Error when delete webdav file on url: " + url, e);
		}
		return ret;
	}
	
	@Override
	public boolean deleteDir() {
		return delete();
	}

	@Override
	public boolean exists() {
		boolean ret = false;
		
		try {
			List<DavResource> resources = getSardine().list(encodeURL(url), 0);
			if (resources.size() > 0) {
				ret = true;
			}
		} catch (Throwable e) {
			if(!(e instanceof IOException)){
				Log.e("com.draravel.fm", "Error when execute exist on WebDAV file: " + url, e);
			}			
		}
		
		return ret;
	}
	
	@Override
	public String getName() {
		String ret;
		DavResource res = getDavResource();
		if (res != null) {
			ret = res.getName();
		} else {
			ret = url;
			while (ret.endsWith("/")) {
				ret = ret.substring(0, ret.length() - 1);
			}

			int index = ret.lastIndexOf('/');
			if (index >= 0) {
				ret = ret.substring(index + 1);
			}
		}
		return ret;
	}

	@Override
	public boolean isDirectory() {
		boolean ret = false;
		DavResource res = getDavResource();
		if (res != null) {
			ret = res.isDirectory();
		}
		return ret;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public long lastModified() {
		long ret = 0;
		DavResource res = getDavResource();
		if (res != null && res.getModified() != null) {
			ret = res.getModified().getTime();
		}
		return ret;
	}

	@Override
	public long length() {
		long ret = 0;
		DavResource res = getDavResource();
		if (res != null) {
			ret = res.getContentLength();
		}
		return ret;
	}

	@Override
	public boolean mkdir() {
		boolean ret = false;
		try {
			getSardine().createDirectory(encodeURL(url));
			ret = true;
		} catch (IOException e) {
			Log.e("com.draravel.fm", "Error when create webdav folder on url: " + url, e);
		}
		return ret;
	}

	@Override
	public boolean mkdirs() {
		return mkdir();
	}

	@Override
	public String getPath() {
		int index = url.indexOf("://");
		boolean isHttps = false;
		String path = url;
		if (index > 0) {
			String proto = url.substring(0, index);
			isHttps = "https".equalsIgnoreCase(proto);

			path = url.substring(index + "://".length());
		}

		String user = getSardine().getUserName();
		String pwd = getSardine().getPassword();
		StringBuilder builder = new StringBuilder();
		builder.append("dav://");
		if (user == null) {
			user = "";
		}

		if (isHttps) {
			user = DavInfo.HTTPS_PREFIX + user;
		}
		if (user != null) {
			builder.append(user).append("%3A");

			if (pwd != null && pwd.length() > 0) {
				builder.append(pwd);
			}

			builder.append("%40");
		}

		builder.append(path);

		return builder.toString();
	}

	@Override
	public Object getContent() {
		return this;
	}

	@Override
	public IFileWrapper getParentFile() {

		DavWrapper ret = null;
		if (hasParent()) {
			String path = url;
			while (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}

			int index = path.lastIndexOf('/');
			if (index >= 0) {
				path = path.substring(0, index + 1);
				ret = newDavWrapper(getSardine(), null, path);
			}
		}
		return ret;
	}

	@Override
	public boolean hasParent() {		
		return !DavHelper.isRootPath(url, getSardine().getUserName());
	}

	@Override
	public boolean renameTo(IFileWrapper target) {
		boolean ret = false;
		if (target instanceof DavWrapper) {
			try {
				getSardine().move(encodeURL(url), encodeURL(((DavWrapper) target).url));
				ret = true;
			} catch (IOException e) {
				Log.e("com.draravel.fm", "Error when rename webdav file from url " + url + " to url "
						+ ((DavWrapper) target).url, e);
			}
		}
		return ret;
	}

	@Override
	protected IFileWrapper[] doListFiles() {
		children = new ArrayList<IFileWrapper>();
		try {
			List<DavResource> resources = getSardine().list(encodeURL(url));
			for (int i = 0; i < resources.size(); i++) {
				// the first is itself, skip it.
				if (i == 0) {
					continue;
				}

				DavResource resource = resources.get(i);
				children.add(newDavWrapper(getSardine(), resource, url + (url.endsWith("/") ? "" : "/")
						+ resource.getName() + (resource.isDirectory() ? "/" : "")));
			}
		} catch (IOException e) {
			Log.e("com.draravel.fm", "Error when list webdav file on url: " + url, e);
		}

		return children.toArray(new IFileWrapper[children.size()]);
	}

	@Override
	protected boolean fastCopyFile(IFileWrapper source) throws IOException {
		boolean ret = false;
		if (source instanceof DavWrapper) {
			try {
				getSardine().copy(encodeURL(((DavWrapper) source).url), encodeURL(url));
				ret = true;
			} catch (IOException e) {
				Log.e("com.draravel.fm", "Error when fast copy " + ((DavWrapper) source).url, e);
			}
		}

		return ret;
	}

	@Override
	public IFileWrapper getFile(Context context, String name) {
		if (name == null) {
			return null;
		}

		IFileWrapper ret = null;
		if (children != null) {
			for (IFileWrapper wrapper : children) {
				if (name.equals(wrapper.getName())) {
					ret = wrapper;
					break;
				}
			}
		}

		if (ret == null) {
			String separator = "";
			if (!url.endsWith("/")) {
				separator = "/"; // the url must end with / to indicate the url is to folder.
			}
			ret = newDavWrapper(getSardine(), null, url + separator + name);
		}

		return ret;
	}

	@Override
	public boolean checkExist(Context context, String name) {
		// The cached listing is consulted; before doListFiles has run, the server is asked.
		if (children != null) {
			for (IFileWrapper wrapper : children) {
				if (name.equals(wrapper.getName())) {
					return true;
				}
			}
		}

		return children == null && getFile(context, name).exists();
	}

	@Override
	public void saveFile(InputStream source, long total, int refreshInterval, ProgressListener listener) throws IOException {
		if (total == 0) {
			getSardine().put(encodeURL(url), new byte[0]);
		} else {
			if (source.markSupported()) {
				getSardine().put(encodeURL(url), new InputStreamEntity(source, total, listener), null, false);
			} else {
				// The entity claims to be repeatable but writes nothing and reports length 0 on
				// its first send. Only when the client sends it again does it read the stream,
				// which cannot be reset, so the data is read at most once through this entity.
				getSardine().put(encodeURL(url), new InputStreamEntity(source, total, listener) {

					private boolean repeat = false;
					
					@Override
					public boolean isRepeatable(){
						return true;
					}

					@Override
					public long getContentLength() {
						return repeat ? super.getContentLength() : 0;
					}

					@Override
					public void writeTo(final OutputStream outstream) throws IOException {
						if (repeat) {
							super.writeTo(outstream);
						} else {
							repeat = true;
						}
					}
				}, null, false);

				// Clearing davRes makes length() fetch fresh metadata; a size still 0 means no
				// second send happened, so the upload is repeated with a plain entity.
				davRes = null;
				if (length() == 0) {
					// use content entity to test.
					getSardine().put(encodeURL(url), new InputStreamEntity(source, total, listener), null, false);
				}
			}
		}
	}
	
	@Override
	public int getChildrenSize(){
		// Before any listing, the count comes from the superclass.
		return children != null ? children.size() : super.getChildrenSize();
	}

}
