/*
 * Rebuilds file wrappers from path strings in three stages. A path that starts with a known
 * network prefix is split into credentials and rest and handed to the matching network wrapper. A
 * local path that runs through a .zip or .rar file becomes an archive entry. Anything else is a
 * local file, or a shell file when the root explorer setting requires it. Cloud helpers found
 * through the stored connections in the database are cached in a static map for the life of the
 * process. toDisplayedPath and decodeURI are separate helpers for showing and decoding such paths.
 */
package com.draravel.fm.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.draravel.fm.db.FileDBHelper;
import com.draravel.fm.db.NetworkDAO;
import com.draravel.fm.model.BoxWrapper;
import com.draravel.fm.model.BoxWrapper2;
import com.draravel.fm.model.CompressEntryWrapper;
import com.draravel.fm.model.CompressFileWrapper;
import com.draravel.fm.model.DavWrapper;
import com.draravel.fm.model.DropboxWrapper;
import com.draravel.fm.model.FileWrapper;
import com.draravel.fm.model.GDriveWrapper;
import com.draravel.fm.model.GDriveWrapper2;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.IZipEntryContainer;
import com.draravel.fm.model.ShellWrapper;
import com.draravel.fm.model.SkyDriveWrapper;
import com.draravel.fm.model.SmbFileWrapper;
import com.draravel.fm.model.SugarSyncWrapper;
import com.draravel.fm.model.UbuntuWrapper;
import com.draravel.fm.model.YandexWrapper;
import com.draravel.fm.network.BoxHelper2;
import com.draravel.fm.network.BoxInfo;
import com.draravel.fm.network.BoxInfo2;
import com.draravel.fm.network.DavHelper;
import com.draravel.fm.network.DavInfo;
import com.draravel.fm.network.DropboxInfo;
import com.draravel.fm.network.FTPClientManager;
import com.draravel.fm.network.FTPInfo;
import com.draravel.fm.network.FTPSInfo;
import com.draravel.fm.network.GDriveHelper;
import com.draravel.fm.network.GDriveInfo;
import com.draravel.fm.network.GDriveInfo2;
import com.draravel.fm.network.LANAuthenticator;
import com.draravel.fm.network.LANInfo;
import com.draravel.fm.network.NetInfo;
import com.draravel.fm.network.NetType;
import com.draravel.fm.network.SFTPInfo;
import com.draravel.fm.network.SkyDriveHelper;
import com.draravel.fm.network.SkyDriveInfo;
import com.draravel.fm.network.SugarSyncHelper;
import com.draravel.fm.network.SugarSyncInfo;
import com.draravel.fm.network.UbuntuHelper;
import com.draravel.fm.network.UbuntuInfo;
import com.draravel.fm.network.YandexInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

/**
 * Turns the path strings the app stores and passes around back into file wrappers. Network paths
 * have the form prefix + credentials + "%40" + rest, where the credentials are split by "%3A" (the
 * encoded '@' and ':'). A path that went through one more decoding, as a home-screen shortcut
 * does, carries a plain '@' and ':' instead.
 */
public final class FileParser {

	/**
	 * Percent-encoded '@' and ':', the separators of an undecoded network path.
	 */
	private static final String ENCODED_AT = "%40";
	private static final String ENCODED_COLON = "%3A";

	/**
	 * Stripped only when it is written exactly in lower case.
	 */
	private static final String FILE_SCHEME = "file://";

	/**
	 * Schemes whose rest starts with a host, so a plain '@' in the rest can only be the one before
	 * the first '/'.
	 */
	private static final String[] HOST_PREFIXES = { LANInfo.PREFIX, FTPInfo.PREFIX, FTPSInfo.PREFIX,
			SFTPInfo.PREFIX, DavInfo.PREFIX, YandexInfo.PREFIX };

	/**
	 * Cloud helpers by scheme and account key. Every getParentFile of a cloud wrapper comes back
	 * here, so the helper and its login are shared instead of made again.
	 */
	private static final Map<String, Object> helpers = new HashMap<String, Object>();

	private FileParser() {

	}

	/**
	 * Path parts: key and secret are the two halves of the credentials (either may be null), and
	 * rest is what follows them.
	 */
	private static class NetPath {
		String credentials;
		String key;
		String secret;
		String rest;
		/**
		 * True when no "%40" was found. The credentials are then split at a plain ':' instead of
		 * "%3A".
		 */
		boolean decoded;
	}

	/**
	 * Returns null for a null or empty path, for a path inside an archive that has no such entry,
	 * and for a network path whose connection is not stored or cannot be built. The file does not
	 * need to exist. ctx may be null for local, Dropbox and Box paths.
	 */
	public static IFileWrapper toFile(Context ctx, String path) {
		if (path == null || path.length() == 0) {
			return null;
		}

		if (path.startsWith(FILE_SCHEME)) {
			path = path.substring(FILE_SCHEME.length());
		}

		// Network prefixes are checked first, so a network path never reaches the archive or file
		// system checks below.
		String prefix = getNetworkPrefix(path);
		if (prefix != null) {
			try {
				// Any failure, even a class that fails to load, is logged with the credentials
				// removed and turned into null.
				return toNetworkFile(ctx, prefix, parse(prefix, path));
			} catch (Throwable e) {
				Log.e("com.draravel.fm", "Error when parsing network path: " + toDisplayedPath(path), e);
				return null;
			}
		}

		String archive = findArchive(path);
		if (archive != null) {
			// The rest keeps its leading '/', which toArchiveEntry strips.
			return toArchiveEntry(ctx, new File(archive), path.substring(archive.length()));
		}

		return toLocalWrapper(ctx, path);
	}

	/**
	 * Leaves the path as it is, except that the credentials of a network path are taken out. For
	 * example "smb://dom;user%3Apw%40host/share/" gives "smb://host/share/".
	 */
	public static String toDisplayedPath(String path) {
		if (path == null) {
			return null;
		}

		String prefix = getNetworkPrefix(path);
		if (prefix == null) {
			return path;
		}

		// The prefix is cut from path itself, so its original letter case is kept even though
		// matching ignored case.
		return path.substring(0, prefix.length()) + parse(prefix, path).rest;
	}

	/**
	 * One pass of percent-decoding as UTF-8. '+' stays as it is, and a '%' that does not start a
	 * valid escape is kept literally.
	 */
	public static String decodeURI(String uri) {
		// Without any '%' there is nothing to decode, and the same string comes back.
		if (uri == null || uri.indexOf('%') < 0) {
			return uri;
		}

		StringBuilder builder = new StringBuilder();
		int length = uri.length();
		int i = 0;
		while (i < length) {
			if (isEscape(uri, i)) {
				// a run of escapes is decoded together, so multi-byte characters come out whole
				int start = i;
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				while (isEscape(uri, i)) {
					// Two hex digits make one byte. For example "%C3%A9" gives the bytes 0xC3
					// 0xA9, which are decoded together as "é".
					bytes.write(hexValue(uri.charAt(i + 1)) << 4 | hexValue(uri.charAt(i + 2)));
					i += 3;
				}
				// The original escaped text is passed along as the fallback.
				builder.append(decodeUTF8(bytes.toByteArray(), uri.substring(start, i)));
			} else {
				builder.append(uri.charAt(i));
				i++;
			}
		}

		return builder.toString();
	}

	private static boolean isEscape(String uri, int index) {
		// index + 2 < length makes sure both digits exist, so a trailing "%4" or a lone '%' is
		// copied as it is.
		return index + 2 < uri.length() && uri.charAt(index) == '%' && hexValue(uri.charAt(index + 1)) >= 0
				&& hexValue(uri.charAt(index + 2)) >= 0;
	}

	private static int hexValue(char c) {
		// Character.digit gives -1 for anything that is not a hex digit, and isEscape tests for
		// that.
		return Character.digit(c, 16);
	}

	/**
	 * Bytes that are not valid UTF-8 keep their escaped form.
	 */
	private static String decodeUTF8(byte[] bytes, String original) {
		try {
			// REPORT makes bad input throw instead of turning into replacement characters. For
			// example, a lone "%FF" stays "%FF".
			return Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return original;
		}
	}

	/**
	 * The network prefix the path starts with, ignoring case, or null.
	 */
	private static String getNetworkPrefix(String path) {
		String lower = path.toLowerCase();
		// The first match in NetType.types order wins.
		for (String prefix : NetType.types) {
			if (lower.startsWith(prefix)) {
				return prefix;
			}
		}
		return null;
	}

	private static boolean isHostPrefix(String prefix) {
		for (String hostPrefix : HOST_PREFIXES) {
			if (hostPrefix.equals(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Splits off the credentials at the first "%40". Without one, a plain '@' is looked for: the
	 * last one before the first '/' for host schemes (a user may be an e-mail address), and the
	 * first one for cloud schemes (whose tokens may hold '/').
	 */
	private static NetPath parse(String prefix, String path) {
		NetPath result = new NetPath();
		// Everything after the prefix: credentials, separator and rest.
		String body = path.substring(prefix.length());

		int index = body.indexOf(ENCODED_AT);
		int length = ENCODED_AT.length();
		if (index < 0) {
			length = 1;
			if (isHostPrefix(prefix)) {
				int slash = body.indexOf('/');
				index = (slash < 0 ? body : body.substring(0, slash)).lastIndexOf('@');
			} else {
				index = body.indexOf('@');
			}
			// Also set when no '@' is found at all. In that case it has no effect, because there
			// are no credentials to split.
			result.decoded = true;
		}

		if (index < 0) {
			// Without credentials, the credentials, key and secret stay null and the whole body is
			// the rest.
			result.rest = body;
			return result;
		}

		result.credentials = body.substring(0, index);
		result.rest = body.substring(index + length);

		String separator = result.decoded ? ":" : ENCODED_COLON;
		// The split is at the first separator, so the secret may itself contain one: "u%3Ap%3Aq"
		// gives key "u" and secret "p%3Aq".
		int split = result.credentials.indexOf(separator);
		if (split < 0) {
			result.key = result.credentials;
		} else {
			result.key = result.credentials.substring(0, split);
			result.secret = result.credentials.substring(split + separator.length());
		}

		return result;
	}

	private static IFileWrapper toNetworkFile(Context ctx, String prefix, NetPath path) throws Exception {
		if (LANInfo.PREFIX.equals(prefix)) {
			return toSmbFile(path);
		} else if (FTPInfo.PREFIX.equals(prefix) || FTPSInfo.PREFIX.equals(prefix) || SFTPInfo.PREFIX.equals(prefix)) {
			// Only stored connections can be opened: the manager finds the one with this user,
			// host and port.
			if (ctx == null) {
				return null;
			}
			// key and secret are null when the path has no credentials. The manager receives the
			// full url without them.
			return FTPClientManager.INSTANCE.toFile(ctx, path.key, path.secret, prefix + path.rest);
		} else if (DavInfo.PREFIX.equals(prefix)) {
			return toDavFile(ctx, path);
		} else if (YandexInfo.PREFIX.equals(prefix)) {
			// Yandex paths always open over https.
			return new YandexWrapper("https://" + path.rest, path.key, path.secret);
		} else if (DropboxInfo.PREFIX.equals(prefix)) {
			// An empty rest means the account root.
			return new DropboxWrapper(path.key, path.secret, path.rest.length() == 0 ? "/" : path.rest);
		} else if (BoxInfo.PREFIX.equals(prefix)) {
			// A missing id is the root folder.
			return new BoxWrapper(path.key, path.secret, path.rest.length() == 0 ? "/" : path.rest);
		}

		// The other clouds keep their tokens in the stored connection.
		if (ctx == null || path.key == null) {
			return null;
		}

		if (BoxInfo2.PREFIX.equals(prefix)) {
			BoxHelper2 helper = (BoxHelper2) getHelper(ctx, prefix, path.key);
			// A null secret is replaced by "0" before it reaches BoxWrapper2.
			return helper == null ? null : new BoxWrapper2(helper, path.secret == null ? "0" : path.secret, path.rest);
		} else if (GDriveInfo.PREFIX.equals(prefix) || GDriveInfo2.PREFIX.equals(prefix)) {
			GDriveHelper helper = (GDriveHelper) getHelper(ctx, prefix, path.key);
			if (helper == null) {
				return null;
			}
			// Both Google Drive prefixes share GDriveHelper, and only the wrapper class differs.
			return GDriveInfo.PREFIX.equals(prefix) ? new GDriveWrapper(helper, path.secret, path.rest)
					: new GDriveWrapper2(helper, path.secret, path.rest);
		} else if (SkyDriveInfo.PREFIX.equals(prefix)) {
			SkyDriveHelper helper = (SkyDriveHelper) getHelper(ctx, prefix, path.key);
			return helper == null ? null : new SkyDriveWrapper(helper, path.secret, path.rest);
		} else if (SugarSyncInfo.PREFIX.equals(prefix)) {
			return toSugarSyncFile(ctx, path);
		} else if (UbuntuInfo.PREFIX.equals(prefix)) {
			UbuntuHelper helper = (UbuntuHelper) getHelper(ctx, prefix, path.key);
			// Only the rest is used, and any secret in the path is ignored.
			return helper == null ? null : new UbuntuWrapper(helper, path.rest);
		}

		// A prefix that NetType knows but this method does not handle also gives null.
		return null;
	}

	/**
	 * "smb://[domain;]user%3Apass%40host/share/dir/". Without credentials the ones registered for
	 * the host are used, or none.
	 */
	private static IFileWrapper toSmbFile(NetPath path) throws Exception {
		String url = LANInfo.PREFIX + path.rest;
		// jcifs lists a server or a share only when its url ends with '/'.
		int slash = path.rest.indexOf('/');
		if (slash < 0 || (path.rest.indexOf('/', slash + 1) < 0 && slash < path.rest.length() - 1)) {
			url += "/";
		}

		NtlmPasswordAuthentication auth = null;
		if (path.credentials != null) {
			String domain = null;
			String username = path.key;
			// A "domain;" part before the user is split off at the first ';'.
			int index = username.indexOf(';');
			if (index >= 0) {
				domain = username.substring(0, index);
				username = username.substring(index + 1);
			}
			// secret is null when the path gave only a user.
			auth = LANAuthenticator.queryAuth(domain, username, path.secret);
		} else {
			try {
				// When the path carries no credentials, the ones registered for this url are used.
				auth = LANAuthenticator.getInstance().getAuth(url);
			} catch (LANAuthenticator.AuthNotFoundException e) {
				// anonymous
			}
		}

		// jcifs lists a folder only when its url ends with '/': a folder named without it gets one.
		SmbFileWrapper file = new SmbFileWrapper(new SmbFile(url, auth));
		// isDirectory is asked only when the url lacks a trailing '/', because the condition stops
		// at the first true part.
		return url.endsWith("/") || !file.isDirectory() ? file : new SmbFileWrapper(new SmbFile(url + "/", auth));
	}

	/**
	 * "dav://[https;]user%3Apass%40host/path/": the "https;" mark chooses the protocol.
	 */
	private static IFileWrapper toDavFile(Context ctx, NetPath path) {
		String username = path.key;
		boolean https = false;
		// The mark is checked on the user part and removed before the name reaches DavWrapper.
		// Without a user the protocol is http.
		if (username != null && username.startsWith(DavInfo.HTTPS_PREFIX)) {
			https = true;
			username = username.substring(DavInfo.HTTPS_PREFIX.length());
		}

		// the stored root urls tell DavWrapper.hasParent where a connection starts
		if (ctx != null) {
			DavHelper.resetRootPaths(ctx, false);
		}

		return new DavWrapper((https ? "https://" : "http://") + path.rest, username, path.secret);
	}

	/**
	 * The refresh token may hold ':' itself, so the stored token is matched as a prefix of the
	 * credentials, followed by the resource id.
	 */
	private static IFileWrapper toSugarSyncFile(Context ctx, NetPath path) {
		// Not null here, because toNetworkFile returned early when key was null, and key comes
		// from the credentials.
		String credentials = path.credentials;
		for (NetInfo info : queryNetworkInfos(ctx, NetType.SUGARSYNC.value())) {
			String token = ((SugarSyncInfo) info).refreshToken;
			if (token == null || !credentials.startsWith(token)) {
				continue;
			}

			// Example with the stored token "T": credentials "T%3Aid7" give id "id7", and "T"
			// gives null. "Tx" is skipped, so a token that is the start of another one cannot
			// match that other path.
			String id = credentials.substring(token.length());
			String separator = path.decoded ? ":" : ENCODED_COLON;
			if (id.length() == 0) {
				id = null;
			} else if (id.startsWith(separator)) {
				id = id.substring(separator.length());
			} else {
				continue;
			}

			// The token serves as the key, so getHelper finds the same stored connection again by
			// its refreshToken.
			SugarSyncHelper helper = (SugarSyncHelper) getHelper(ctx, SugarSyncInfo.PREFIX, token);
			return helper == null ? null : new SugarSyncWrapper(helper, id, path.rest);
		}
		return null;
	}

	/**
	 * Finds the stored connection of this type whose key field equals key, and makes its helper
	 * once.
	 */
	private static Object getHelper(Context ctx, String prefix, String key) {
		// The cache key is plain concatenation of prefix and key.
		String cacheKey = prefix + key;
		synchronized (helpers) {
			// The lock is held only for the lookup and the put, not while the database is read and
			// the helper is built.
			Object helper = helpers.get(cacheKey);
			if (helper != null) {
				return helper;
			}
		}

		// The helper is kept in a static map, so it gets the application context where one exists.
		Context context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		Object helper = null;

		if (BoxInfo2.PREFIX.equals(prefix)) {
			for (NetInfo info : queryNetworkInfos(ctx, NetType.BOX2.value())) {
				// Each type is matched by its own field: access code, refresh token, account id or
				// token.
				if (key.equals(((BoxInfo2) info).accessCode)) {
					helper = new BoxHelper2(context, (BoxInfo2) info);
					break;
				}
			}
		} else if (GDriveInfo.PREFIX.equals(prefix)) {
			for (NetInfo info : queryNetworkInfos(ctx, NetType.GDRIVE.value())) {
				if (key.equals(((GDriveInfo) info).accessCode)) {
					helper = new GDriveHelper(context, (GDriveInfo) info);
					break;
				}
			}
		} else if (GDriveInfo2.PREFIX.equals(prefix)) {
			for (NetInfo info : queryNetworkInfos(ctx, NetType.GDRIVE2.value())) {
				if (key.equals(((GDriveInfo2) info).refreshToken)) {
					helper = new GDriveHelper(context, (GDriveInfo2) info);
					break;
				}
			}
		} else if (SkyDriveInfo.PREFIX.equals(prefix)) {
			for (NetInfo info : queryNetworkInfos(ctx, NetType.SKYDRIVE.value())) {
				if (key.equals(((SkyDriveInfo) info).accountId)) {
					helper = new SkyDriveHelper(context, (SkyDriveInfo) info);
					break;
				}
			}
		} else if (SugarSyncInfo.PREFIX.equals(prefix)) {
			for (NetInfo info : queryNetworkInfos(ctx, NetType.SUGARSYNC.value())) {
				if (key.equals(((SugarSyncInfo) info).refreshToken)) {
					helper = new SugarSyncHelper(context, (SugarSyncInfo) info);
					break;
				}
			}
		} else if (UbuntuInfo.PREFIX.equals(prefix)) {
			for (NetInfo info : queryNetworkInfos(ctx, NetType.UBUNTU.value())) {
				if (key.equals(((UbuntuInfo) info).token)) {
					helper = new UbuntuHelper((UbuntuInfo) info);
					break;
				}
			}
		}

		// Only found helpers are cached, so a missing connection queries the database again on
		// every call.
		if (helper != null) {
			synchronized (helpers) {
				helpers.put(cacheKey, helper);
			}
		} else {
			Log.e("com.draravel.fm", "No stored connection found for path prefix: " + prefix);
		}
		return helper;
	}

	/**
	 * The stored connections of one type. Only the type goes into the selection; the key fields
	 * are compared by the callers.
	 */
	private static List<NetInfo> queryNetworkInfos(Context ctx, int type) {
		// A new database helper is opened for each query and closed in finally, even when the
		// query throws.
		FileDBHelper dbHelper = new FileDBHelper(ctx);
		try {
			return new NetworkDAO(dbHelper).queryNetworkInfos("type=" + type);
		} finally {
			dbHelper.close();
		}
	}

	/**
	 * The first prefix of the path that ends in ".zip" or ".rar" (any case) and is a file, or null.
	 * For example "/sdcard/a.zip/dir/b.txt" gives "/sdcard/a.zip".
	 */
	private static String findArchive(String path) {
		// The first search starts at index 1, so a leading '/' does not produce an empty first
		// prefix.
		int index = 0;
		while (index >= 0) {
			// Each step checks the path up to the next '/'. The last step checks the whole path,
			// after indexOf gives -1, which also ends the loop.
			index = path.indexOf('/', index + 1);
			String prefix = index < 0 ? path : path.substring(0, index);
			String lower = prefix.toLowerCase();
			// isFile rules out folders that only have an archive-like name. The check touches the
			// file system once for each segment with a matching ending.
			if ((lower.endsWith(".zip") || lower.endsWith(".rar")) && new File(prefix).isFile()) {
				return prefix;
			}
		}
		return null;
	}

	/**
	 * The archive itself comes back as a browsable wrapper, which asks for the password test
	 * before it is opened. An entry is looked up by its path in the archive. A missing zip entry
	 * whose folder exists comes back without a header, ready to be written.
	 */
	private static IFileWrapper toArchiveEntry(Context ctx, File archive, String rest) {
		// Anything not ending in .zip is treated as rar, since findArchive returns only these two
		// kinds.
		boolean zip = archive.getName().toLowerCase().endsWith(".zip");
		CompressFileWrapper wrapper = CompressFileWrapper.newInstance(ctx, archive, zip);

		// Slashes are stripped from both ends, so "/dir/b.txt/" looks up "dir/b.txt".
		while (rest.startsWith("/")) {
			rest = rest.substring(1);
		}
		while (rest.endsWith("/")) {
			rest = rest.substring(0, rest.length() - 1);
		}

		if (rest.length() == 0) {
			wrapper.setNeedInputPassword(true);
			return wrapper;
		}

		CompressEntryWrapper entry = wrapper.getEntry(rest);
		// For a rar archive the lookup result is returned as it is, null included.
		if (entry != null || !zip) {
			return entry;
		}

		int index = rest.lastIndexOf('/');
		// Example: for "dir/new.txt" the container is the entry "dir". For "new.txt", which has no
		// '/', it is the archive itself, and the name is the whole rest.
		IZipEntryContainer folder = index < 0 ? wrapper : wrapper.getEntry(rest.substring(0, index));
		return folder == null ? null : folder.getFile(ctx, rest.substring(index + 1));
	}

	/**
	 * With the root explorer preference on, a path outside external storage, or one that cannot be
	 * reached with plain file access, goes through the shell.
	 */
	private static IFileWrapper toLocalWrapper(Context ctx, String path) {
		File file = new File(path);

		if (ctx != null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
			// The preference defaults to off, and without a context the shell is never used.
			if (preferences.getBoolean(Constants.PREF_ROOT_EXPLORER, false) && !canAccess(file)) {
				return new ShellWrapper(file.getPath());
			}
		}

		return new FileWrapper(file);
	}

	private static boolean canAccess(File file) {
		String path = file.getPath();
		String external = Environment.getExternalStorageDirectory().getPath();
		// A path outside external storage counts as not accessible unless FileHelper.externalFile
		// accepts it.
		if (!path.equals(external) && !path.startsWith(external + "/") && !FileHelper.externalFile(path)) {
			return false;
		}

		if (file.exists()) {
			// A directory whose list() returns null cannot be read.
			return file.isDirectory() ? file.list() != null : file.canRead();
		}

		// a new file needs a writable folder above it
		File parent = file.getParentFile();
		// Walks up to the nearest existing ancestor. For "/sdcard/new/a/b.txt" with only "/sdcard"
		// present, it tests whether "/sdcard" is writable.
		while (parent != null && !parent.exists()) {
			parent = parent.getParentFile();
		}
		return parent != null && parent.canWrite();
	}
}
