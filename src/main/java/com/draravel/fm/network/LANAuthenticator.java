package com.draravel.fm.network;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jcifs.smb.Handler;
import jcifs.smb.NtlmPasswordAuthentication;

public class LANAuthenticator {
	private Map<String, NtlmPasswordAuthentication> registry;
	private static final Handler smbHandler = new Handler();
	private static LANAuthenticator instance;

	private LANAuthenticator() {
		registry = new HashMap<String, NtlmPasswordAuthentication>();
	}

	public static LANAuthenticator getInstance() {
		if (instance == null)
			instance = new LANAuthenticator();
		return instance;
	}

	/**
	 * A later registration under the same server key replaces the earlier one.
	 */
	public NtlmPasswordAuthentication registerAuth(String server, String domain, String username,
			String password) {
		NtlmPasswordAuthentication auth = queryAuth(domain, username, password);
		registry.put(server, auth);
		return auth;
	}

	public NtlmPasswordAuthentication registerAuth(LANInfo conn) {
		return registerAuth(conn.address, conn.domain, conn.username, conn.password);
	}

	public static NtlmPasswordAuthentication queryAuth(String domain, String username, String password) {
		NtlmPasswordAuthentication auth = null;

		// With both username and password null or empty this returns null, meaning anonymous
		// access; that null is still stored and handed back by getAuth.
		if ((username != null && username.length() != 0) || (password != null && password.length() != 0))
			auth = new NtlmPasswordAuthentication(domain, username, password);

		return auth;
	}

	public NtlmPasswordAuthentication getAuth(String path) throws AuthNotFoundException {
		try {
			String server = parseServer(path);
			if (registry.containsKey(server))
				return registry.get(server);
		} catch (MalformedURLException e) {
		}

		throw new AuthNotFoundException();
	}

	public static String parseServer(String path) throws MalformedURLException {
		URL url = new URL(null, path, smbHandler);
		return url.getHost();
	}

	public static class AuthNotFoundException extends Exception {

		private static final long serialVersionUID = 1L;
	}

}
