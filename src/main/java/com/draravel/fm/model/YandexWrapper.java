/*
 * WebDAV wrapper for one fixed server, where only the server root has no parent and always counts
 * as a folder. getPath puts the client's user name and password into a custom scheme path, and
 * newDavWrapper lets the superclass create children of this same type. Non-empty uploads bypass
 * the client's put and send a PUT with a Basic Authorization header built from the client's stored
 * credentials, so the input stream and progress listener are used directly.
 */
package com.draravel.fm.model;

import com.draravel.fm.core.ProgressListener;
import com.draravel.fm.network.NetworkHelper;

import de.ralrenor.sardine.impl.SardineImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import jcifs.util.Base64;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;

public class YandexWrapper extends DavWrapper {

	public YandexWrapper(String url, String username, String password) {
		super(url, username, password);
	}

	private YandexWrapper() {
		super();
	}

	@Override
	public boolean hasParent() {
		// The root is matched both with and without a trailing slash.
		return !"https://webdav.yandex.ru".equals(url) && !"https://webdav.yandex.ru/".equals(url);
	}

	@Override
	public boolean isDirectory() {
		return !hasParent() ? true : super.isDirectory();
	}

	@Override
	public String getPath() {
		String username = getSardine().getUserName();
		String password = getSardine().getPassword();
		StringBuilder builder = new StringBuilder();
		builder.append("yandex://").append(username).append("%3A").append(password).append("%40")
				.append(url.replaceFirst("https://", ""));
		return builder.toString();
	}

	@Override
	protected DavWrapper newDavWrapper() {
		return new YandexWrapper();
	}

	@Override
	public void saveFile(InputStream in, long length, int refreshInterval, ProgressListener listener) throws IOException {
		if (length == 0) {
			// Empty files are written as a zero-byte array through the WebDAV client.
			getSardine().put(encodeURL(url), new byte[0]);
		} else {
			SardineImpl sardineImpl = (SardineImpl) getSardine();
			Credentials creds = sardineImpl.getClient().getCredentialsProvider()
					.getCredentials(AuthScope.ANY);
			// The Basic value is Base64 of user:password taken from the client's credentials for
			// any scope.
			String encodedAuth = "Basic "
					+ new String(Base64.encode((creds.getUserPrincipal().getName() + ":"
							+ creds.getPassword()).getBytes()));
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", encodedAuth);

			NetworkHelper.PutMethod put = new NetworkHelper.PutMethod(new InputStreamEntity(in, length, listener));
			NetworkHelper.consumeResponse(NetworkHelper.execMethodAsResponse(encodeURL(url), put, headers, null));
		}
	}
}
