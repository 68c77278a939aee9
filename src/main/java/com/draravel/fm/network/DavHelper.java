/*
 * Creates Sardine WebDAV clients and decides whether a url is a root folder. resetRootPaths needs
 * a Context and fills a static cache from the database; until it has run, isRootPath counts only
 * bare server urls as roots. The new list is built on its own and assigned in one step, and
 * isRootPath reads the field just once.
 */
package com.draravel.fm.network;

import android.content.Context;

import com.draravel.fm.db.FileDBHelper;
import com.draravel.fm.db.NetworkDAO;

import de.ralrenor.sardine.Sardine;
import de.ralrenor.sardine.impl.SardineImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * WebDAV helpers. The root urls of the stored connections are kept in a static cache, so wrappers
 * can tell their root without a Context.
 */
public class DavHelper {

	/**
	 * Each entry holds a stored connection's root url, without a trailing slash, and its username.
	 */
	private static List<String[]> rootPaths;

	public static Sardine newSardine(String username, String password) {
		return new SardineImpl(username, password);
	}

	/**
	 * True when url (ignoring trailing slashes) names a server root, or the root folder of a
	 * stored connection with this username. A null username counts as empty.
	 */
	public static boolean isRootPath(String url, String username) {
		String path = trimSlashes(url);

		int index = path.indexOf("://");
		if (path.indexOf('/', index < 0 ? 0 : index + "://".length()) < 0) {
			return true;
		}

		// Read once into a local, so a single call works on one list even if a reload assigns a
		// new one in the meantime.
		List<String[]> roots = rootPaths;
		if (roots != null) {
			String user = username != null ? username : "";
			for (String[] root : roots) {
				if (root[0].equals(path) && root[1].equals(user)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Loads the root urls of the stored WebDAV connections. With reload false, a cache that is
	 * already loaded is kept.
	 */
	public static synchronized void resetRootPaths(Context context, boolean reload) {
		// Passing reload as true always queries the database again and replaces the cache.
		if (!reload && rootPaths != null) {
			return;
		}

		FileDBHelper helper = new FileDBHelper(context);
		List<NetInfo> infos = new NetworkDAO(helper).queryNetworkInfos("type=" + NetType.DAV.value());
		helper.close();

		List<String[]> roots = new ArrayList<String[]>();
		for (NetInfo info : infos) {
			// The query filters on the DAV type, so every row comes back as a DavInfo.
			DavInfo davInfo = (DavInfo) info;
			if (davInfo.address != null) {
				String url = trimSlashes((davInfo.https ? "https://" : "http://") + davInfo.address);
				roots.add(new String[] { url, davInfo.username != null ? davInfo.username : "" });
			}
		}
		rootPaths = roots;
	}

	private static String trimSlashes(String url) {
		// Removes every trailing slash, so "a//" gives "a", and a string made only of slashes
		// becomes empty.
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}
}
