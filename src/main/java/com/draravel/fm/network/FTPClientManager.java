/*
 * Turns ftp, ftps and sftp paths into file wrappers backed by saved network records, and keeps one
 * live connection per account. FTP clients and SSH sessions are cached in maps keyed by the
 * account's toString and rechecked before reuse. The connect methods reuse or rebuild a cached
 * connection, while the public newFTPClient and newSSHSession open uncached ones that write
 * nothing to the log on failure. Callers open SFTP channels on a session with newSFTPChannel, and
 * dispose disconnects everything cached. All callers share the maps held by INSTANCE.
 */
package com.draravel.fm.network;

import android.content.Context;
import android.util.Log;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.draravel.fm.core.Constants;
import com.draravel.fm.db.FileDBHelper;
import com.draravel.fm.db.NetworkDAO;
import com.draravel.fm.model.FTPWrapper;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.SFTPWrapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

public class FTPClientManager {

	/**
	 * Single shared instance; the private constructor stops other code from creating more.
	 */
	public static FTPClientManager INSTANCE = new FTPClientManager();

	/**
	 * Keyed by FTPInfo.toString(), so two records with the same string share one client.
	 */
	private Map<String, FTPClient> ftpClients = new HashMap<String, FTPClient>();
	private Map<String, Session> sftpSessions = new HashMap<String, Session>();

	/**
	 * Ten seconds, used both as the FTP connect timeout and as the SSH session timeout.
	 */
	private static final int TIMEOUT = 10 * 1000;

	private FTPClientManager() {

	}

	/**
	 * Checks the scheme without regard to case; a null location returns false instead of throwing.
	 */
	public boolean supported(String location) {
		return location != null
				&& (location.toLowerCase().startsWith(FTPInfo.PREFIX) || location.toLowerCase().startsWith(
						FTPSInfo.PREFIX) || location.toLowerCase().startsWith("sftp://"));
	}

	public IFileWrapper toFile(Context context, String key, String secret, String location) {

		// A null key is matched against an empty extra column.
		if (key == null) {
			key = "";
		}

		int type;

		// strip the scheme prefix from the path
		if (location.toLowerCase().startsWith(FTPInfo.PREFIX)) {
			type = NetType.FTP.value();
			location = location.substring(FTPInfo.PREFIX.length());
		} else if (location.toLowerCase().startsWith(FTPSInfo.PREFIX)) {
			type = NetType.FTPS.value();
			location = location.substring(FTPSInfo.PREFIX.length());
		} else if (location.toLowerCase().startsWith("sftp://")) {
			type = NetType.SFTP.value();
			location = location.substring("sftp://".length());
		} else {
			return null;
		}

		while (location.startsWith("/")) {
			location = location.substring(1);
		}

		// should start with host:port
		String hostPort = location;
		String remotePath = "/";
		// Example: "host:21/pub/a" splits into hostPort "host:21" and remotePath "/pub/a"; with no
		// slash, the whole string is hostPort and the path stays "/".
		int split = location.indexOf("/");
		if (split > 0) {
			hostPort = location.substring(0, split);
			remotePath = location.substring(split);
		}

		FileDBHelper dbHelper = new FileDBHelper(context);

		// Only records of the matching type whose extra column equals key are loaded; host and
		// port are compared afterwards in memory.
		NetworkDAO dao = new NetworkDAO(dbHelper);
		// double quotes inside the quoted value are escaped by doubling them
		List<NetInfo> infos = dao.queryNetworkInfos("type=" + (type) + " and extra=\"" + key.replace("\"", "\"\"") + "\"");

		NetInfo matched = null;
		for (NetInfo info : infos) {
			// FTPInfo and FTPSInfo both extend SFTPInfo, so this check admits all three kinds of
			// record.
			if (!(info instanceof SFTPInfo)) {
				continue;
			}

			SFTPInfo sftpInfo = (SFTPInfo) info;
			// Host and port must match exactly, as in "host:21"; a path written without the port
			// will not match a saved record.
			String serverName = sftpInfo.server + ":" + sftpInfo.port;
			if (hostPort.equals(serverName)) {
				matched = sftpInfo;
				break;
			}
		}

		dbHelper.close();

		if (matched != null) {
			// FTPInfo must be tested before SFTPInfo because every FTPInfo is also an SFTPInfo,
			// and FTPS records take the FTPWrapper branch.
			if (matched instanceof FTPInfo) {
				return new FTPWrapper((FTPInfo) matched, remotePath);
			} else if (matched instanceof SFTPInfo) {
				return new SFTPWrapper((SFTPInfo) matched, remotePath);
			}
		}

		return null;
	}

	/**
	 * A cached client is returned only after a pwd round trip proves it works, with the record's
	 * encoding reapplied if it changed. Otherwise the client is disconnected and replaced. If the
	 * new connection fails, null is returned and the old entry stays in the map, so the next call
	 * retries.
	 */
	public FTPClient connect(FTPInfo info) {

		String key = info.toString();

		FTPClient client = ftpClients.get(key);

		if (client != null) {
			// test the client is working
			if (client.isConnected()) {
				try {
					client.pwd();
					// info.encoding must be non-null here, or equalsIgnoreCase throws.
					if (!info.encoding.equalsIgnoreCase(client.getControlEncoding())) {
						client.setControlEncoding(info.encoding);
					}
					return client;
				} catch (IOException e) {
					Log.e("com.draravel.fm", "Error when test ftp client using pwd command: " + key, e);
				}
			}

			try {
				client.disconnect();
			} catch (IOException e) {
				Log.e("com.draravel.fm", "Error when disconnect ftp client: " + key, e);
			}
		}

		client = newFTPClient(info, true);
		if (client != null) {
			ftpClients.put(key, client);
		}

		return client;
	}

	/**
	 * Unlike the FTP path, a cached session is checked only with isConnected and gets no round
	 * trip to the server.
	 */
	public Session connect(SFTPInfo info) {
		String key = info.toString();

		Session session = sftpSessions.get(key);

		if (session == null || !session.isConnected()) {
			session = newSSHSession(info, true);

			if (session != null) {
				sftpSessions.put(key, session);
			}
		}

		return session;
	}

	public FTPClient newFTPClient(FTPInfo info) {
		return newFTPClient(info, false);
	}

	/**
	 * The steps run in order: connect, check the greeting reply, log in, pick the data mode, then
	 * set binary type, buffer size and encoding, and for FTPS send PBSZ 0 and PROT P so the data
	 * channel is protected too. Any failure or exception returns null, and log only decides
	 * whether the failure is written to the log.
	 */
	private FTPClient newFTPClient(FTPInfo info, boolean log) {
		FTPClient ftpClient = null;

		try {
			if (info instanceof FTPSInfo) {
				ftpClient = new FTPSClient(((FTPSInfo) info).isImplicit);
			} else {
				ftpClient = new FTPClient();
			}

			ftpClient.setConnectTimeout(TIMEOUT);
			ftpClient.setListHiddenFiles(true);

			ftpClient.connect(info.server, info.port);

			// A greeting that is not a positive completion, such as 421, means the server refused;
			// the socket is closed before null is returned.
			int reply = ftpClient.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftpClient.disconnect();
				if (log) {
					Log.e("com.draravel.fm", "FTP server refused connection: " + info.toString());
				}
				return null;
			}

			boolean success;

			// A null, empty or whitespace-only user name logs in as anonymous with an empty
			// password.
			if (info.username == null || info.username.trim().length() == 0) {
				success = ftpClient.login("anonymous", "");
			} else {
				success = ftpClient.login(info.username, info.password);
			}

			if (!success) {
				ftpClient.logout();
				ftpClient.disconnect();
				if (log) {
					Log.e("com.draravel.fm", "FTP server refused login: " + info.toString());
				}
				return null;
			}

			// Any stored mode other than the passive constant selects active mode.
			if (info.dataConnectionMode == FTPClient.PASSIVE_LOCAL_DATA_CONNECTION_MODE) {
				ftpClient.enterLocalPassiveMode();
			} else {
				ftpClient.enterLocalActiveMode();
			}

			// we use binary mode
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			ftpClient.setBufferSize(Constants.BSIZE);

			ftpClient.setControlEncoding(info.encoding);

			if (ftpClient instanceof FTPSClient) {
				((FTPSClient) ftpClient).execPBSZ(0);
				((FTPSClient) ftpClient).execPROT("P");
			}

		} catch (Exception e) {
			if (log) {
				Log.e("com.draravel.fm", "Error when connect ftp client: " + info.toString(), e);
			}
			return null;
		}

		return ftpClient;
	}

	public Session newSSHSession(SFTPInfo info) {
		return newSSHSession(info, false);
	}

	/**
	 * Returns a connected session that uses the record's password and the ten-second timeout, or
	 * null when creating or connecting the session throws JSchException.
	 */
	private Session newSSHSession(SFTPInfo info, boolean log) {
		Session session;
		try {
			JSch jsch = new JSch();
			session = jsch.getSession(info.username, info.server, info.port);
		} catch (JSchException e) {
			if (log) {
				Log.e("com.draravel.fm", "Error when establish sftp session: ", e);
			}
			return null;
		}
		session.setPassword(info.password);

		Properties config = new Properties();
		config.put("StrictHostKeyChecking", "no");
		session.setConfig(config);

		try {
			session.setTimeout(TIMEOUT);
			session.connect();
		} catch (JSchException e) {
			if (log) {
				Log.e("com.draravel.fm", "Error when connect sftp session: ", e);
			}
			return null;
		}

		return session;
	}

	/**
	 * Each call opens and connects a new SFTP channel on the session, and the caller owns it. If
	 * the record's filename encoding is rejected, the channel falls back to UTF-8, and if that
	 * also fails it keeps its default. Only a JSchException returns null.
	 */
	public ChannelSftp newSFTPChannel(Session session, SFTPInfo info) {
		ChannelSftp channel;
		try {
			channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect();

			try {
				channel.setFilenameEncoding(info.encoding);
			} catch (SftpException e) {
				Log.e("com.draravel.fm",
						"Error when change encoding for SFTP server to " + info.encoding + ": " + e.getMessage());
				try {
					channel.setFilenameEncoding("UTF-8");
				} catch (SftpException e2) {
				}
			}

		} catch (JSchException e) {
			Log.e("com.draravel.fm", "Error when connect sftp channel: ", e);
			return null;
		}

		return channel;
	}

	/**
	 * Disconnects every cached FTP client and SSH session but leaves both maps filled, so a later
	 * connect finds entries that are no longer connected and rebuilds them.
	 */
	public void dispose() {

		for (String key : ftpClients.keySet()) {
			FTPClient client = ftpClients.get(key);
			if (client != null) {
				try {
					client.disconnect();
				} catch (IOException e) {
					Log.e("com.draravel.fm", "Error when disconnect ftp client: " + key, e);
				}
			}
		}

		for (Session session : sftpSessions.values()) {
			if (session != null) {
				session.disconnect();
			}
		}

	}
}
