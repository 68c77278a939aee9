/*
 * Models one path on an FTP server for the file browser. Metadata work (stat, list, delete, mkdir,
 * rename, set time) goes through syncExec on the shared client returned by
 * FTPClientManager.connect. Downloads and uploads each get a fresh client from newFTPClient, which
 * is disconnected when the transfer ends. The stat result is cached in file, and doListFiles
 * stores children that getFile, checkExist and getChildrenSize consult. Each child is built with
 * its listing entry, so it needs no stat of its own.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.util.Log;

import com.draravel.fm.core.Constants;
import com.draravel.fm.core.ProgressListener;
import com.draravel.fm.network.FTPClientManager;
import com.draravel.fm.network.FTPInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * A file or folder on an FTP or FTPS server. Metadata commands run on the shared client of the
 * connection, one at a time; every transfer opens a client of its own.
 */
public class FTPWrapper extends NetworkFileWrapper implements InputStreamSkipper {
	/**
	 * Connection settings. Two wrappers count as the same connection when their toString values
	 * match, as renameTo checks.
	 */
	private FTPInfo info;
	private String path;

	/**
	 * Set by the private constructor from a listing, by getFile after a stat, or by exists. Null
	 * means not yet known.
	 */
	private FTPFile file;

	/**
	 * Null until doListFiles has run, so the name lookups below only see children after a listing.
	 */
	private List<IFileWrapper> children;

	/**
	 * One command run against a client while syncExec holds its monitor.
	 */
	private interface Executable<T> {
		T execute(FTPClient client) throws IOException;
	}

	public FTPWrapper(FTPInfo info, String path) {
		this.info = info;
		this.path = path;
	}

	private FTPWrapper(FTPFile file, FTPInfo info, String path) {
		this.file = file;
		this.info = info;
		this.path = path;
	}

	/**
	 * Holding the client's monitor lets only one command run on the shared client at a time.
	 * Returns null when no client could be connected, and callers read null as a failure to
	 * connect.
	 */
	private <T> T syncExec(Executable<T> executable) throws IOException {
		FTPClient client = FTPClientManager.INSTANCE.connect(info);
		if (client != null) {
			synchronized (client) {
				return executable.execute(client);
			}
		}

		return null;
	}

	/**
	 * The root is not listed by any server, so it is always a folder. Other paths are asked with
	 * MLST, or found in the listing of the parent when the server has no MLST.
	 */
	private FTPFile statFile() throws IOException {
		if (!hasParent()) {
			FTPFile root = new FTPFile();
			root.setName("/");
			root.setType(FTPFile.DIRECTORY_TYPE);
			return root;
		}

		// When syncExec finds no client it returns null, so a failed connection looks the same as
		// a missing file to callers.
		return syncExec(new Executable<FTPFile>() {

			@Override
			public FTPFile execute(FTPClient client) throws IOException {
				// mlistFile gives null when the server rejects MLST, which triggers the slower
				// listing of the parent.
				FTPFile result = client.mlistFile(path);
				if (result == null) {
					String name = getFileNameFromPath();
					FTPFile[] list = client.listFiles(getParentPath());
					if (list != null) {
						for (FTPFile entry : list) {
							// Entries the parser could not read are null and are skipped; the
							// match is on the name alone.
							if (entry != null && name.equals(entry.getName())) {
								result = entry;
								break;
							}
						}
					}
				}
				return result;
			}
		});
	}

	/**
	 * The stat result is cached after the first success. On failure file stays null, so the next
	 * call asks again.
	 */
	private FTPFile getFile() {
		if (file == null) {
			try {
				file = statFile();
			} catch (IOException e) {
				Log.e("com.draravel.fm", "Error when stat ftp file: " + path, e);
			}
		}

		return file;
	}

	@Override
	public IFileWrapper getFile(Context context, String name) {
		if (name == null) {
			return null;
		}

		// Without a listing no server request is made: a new wrapper is built from the path and is
		// only stat'ed when asked.
		if (children != null) {
			for (IFileWrapper file : children) {
				if (name.equals(file.getName())) {
					return file;
				}
			}
		}

		// Example: path "/pub" and name "a.txt" give "/pub/a.txt"; path "/" gives "/a.txt" with no
		// doubled slash.
		return new FTPWrapper(info, path + (path.endsWith("/") ? "" : "/") + name);
	}

	@Override
	public boolean checkExist(Context context, String name) {
		// Answers from the last listing only, so before doListFiles it is always false, even if
		// the file exists on the server.
		if (children != null) {
			for (IFileWrapper file : children) {
				if (name.equals(file.getName())) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public int getChildrenSize() {
		if (children != null)
			return children.size();

		return super.getChildrenSize();
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		// Content is written through saveFile, which streams directly with STOR.
		throw new IOException("OutputStream is no need to retrieve on FTP file.");
	}

	@Override
	public InputStream openInputStream() throws IOException {
		// length() may stat the file first; only a positive size goes on to open a transfer
		// client.
		if (length() == 0) {
			// nothing to read, return an empty stream
			return new ByteArrayInputStream(new byte[0]);
		}

		return openInputStream(0L);
	}

	/**
	 * The stream owns a client of its own, which is dropped when the stream is closed, so callers
	 * must always close it.
	 */
	@Override
	public InputStream openInputStream(long startFrom) throws IOException {
		// A separate client keeps a long download from holding the shared client's monitor.
		FTPClient client = FTPClientManager.INSTANCE.newFTPClient(info);
		if (client == null) {
			throw new IOException("FTP Client can not connected: " + info.toString());
		}

		InputStream in = null;
		try {
			if (startFrom > 0) {
				// REST makes the following RETR begin at this byte offset, for resuming.
				client.setRestartOffset(startFrom);
			}
			in = client.retrieveFileStream(path);
			if (in == null) {
				throw new IOException("Error when open input stream on " + path + ": " + client.getReplyString());
			}
		} finally {
			// On any failure the new client is dropped here. On success it passes to
			// InputStreamWrapper, which drops it on close.
			if (in == null) {
				disconnect(client);
			}
		}

		return new InputStreamWrapper(in, client);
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
		// With refreshInterval 1 and an empty stream the copy loop never runs, so no progress is
		// reported.
		try {
			// An empty upload leaves a zero-byte file at path; an existing file is truncated.
			saveFile(new ByteArrayInputStream(new byte[0]), 0, 1, null);
			return true;
		} catch (IOException e) {
			Log.e("com.draravel.fm", "Error when create ftp file " + path, e);
		}
		return false;
	}

	@Override
	public boolean delete() {
		try {
			// isDirectory stats the path when needed and picks RMD or DELE. If the stat fails, the
			// path is treated as a file.
			final boolean directory = isDirectory();
			Boolean result = syncExec(new Executable<Boolean>() {

				@Override
				public Boolean execute(FTPClient client) throws IOException {
					return directory ? client.removeDirectory(path) : client.deleteFile(path);
				}

			});
			// A null result means no client could connect, which counts as failure.
			if (result != null)
				return result;
		} catch (IOException e) {
			Log.e("com.draravel.fm", "Error when delete ftp file " + path, e);
		}
		return false;
	}

	@Override
	public boolean exists() {
		// For the root, existence is reduced to whether the client can connect at all.
		if (!hasParent()) {
			return FTPClientManager.INSTANCE.connect(info) != null;
		}

		try {
			// A found entry is kept in file, so later isDirectory or length calls need no new
			// request.
			FTPFile result = statFile();
			if (result != null) {
				file = result;
				return true;
			}
		} catch (IOException e) {
			// ignore
		}
		return false;
	}

	/**
	 * A trailing slash is trimmed first, so "/home/a/" gives "a". The bare root yields "/".
	 */
	private String getFileNameFromPath() {
		String name = path;
		if (path.endsWith("/")) {
			name = name.substring(0, path.length() - 1);
		}

		name = name.substring(name.lastIndexOf('/') + 1);
		return name.length() > 0 ? name : "/";
	}

	/**
	 * Drops the last segment after trimming a trailing slash. For example, "/home/a/" gives
	 * "/home" and "/home" gives "/".
	 */
	private String getParentPath() {
		String name = path;
		if (path.endsWith("/")) {
			name = name.substring(0, path.length() - 1);
		}

		// A path with no slash at all, such as "a", also gives "/".
		int index = name.lastIndexOf('/');
		if (index > 0) {
			name = name.substring(0, index);
		} else {
			name = "/";
		}
		return name;
	}

	@Override
	public String getName() {
		return getFileNameFromPath();
	}

	@Override
	public boolean isDirectory() {
		// An entry that could not be stat'ed counts as not a folder.
		return getFile() != null && getFile().isDirectory();
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public long lastModified() {
		// A server that gives no time leaves the timestamp null, which maps to 0.
		return getFile() != null && getFile().getTimestamp() != null ? getFile().getTimestamp().getTimeInMillis() : 0L;
	}

	@Override
	public long length() {
		// a size the server did not give is -1
		return getFile() != null && getFile().getSize() > 0 ? getFile().getSize() : 0L;
	}

	@Override
	public boolean mkdir() {
		try {
			// MKD runs on the shared client. A null result from a failed connection and an
			// IOException both give false.
			Boolean result = syncExec(new Executable<Boolean>() {
				@Override
				public Boolean execute(FTPClient client) throws IOException {
					return client.makeDirectory(path);
				}
			});
			if (result != null)
				return result;
		} catch (IOException e) {
			// ignore
		}
		return false;
	}

	@Override
	public boolean mkdirs() {
		// Only the last path level is created. Missing parents make this fail.
		return mkdir();
	}

	@Override
	public String getPath() {
		// The same form as SFTPWrapper.getPath, with this connection's prefix.
		return SFTPWrapper.getPath(info, path);
	}

	@Override
	public Object getContent() {
		return this;
	}

	@Override
	public IFileWrapper getParentFile() {
		if (!hasParent())
			return null;

		return new FTPWrapper(info, getParentPath());
	}

	@Override
	public boolean hasParent() {
		// Both "/" and the empty path are treated as the root.
		return !"/".equals(path) && !"".equals(path);
	}

	@Override
	public boolean renameTo(IFileWrapper target) {
		if (target instanceof FTPWrapper) {
			final FTPWrapper to = (FTPWrapper) target;
			// both wrapper should under same connection
			if (info.toString().equals(to.info.toString())) {
				try {
					Boolean result = syncExec(new Executable<Boolean>() {

						@Override
						public Boolean execute(FTPClient client) throws IOException {
							return client.rename(path, to.path);
						}

					});
					if (result != null)
						return result;
				} catch (IOException e) {
					Log.e("com.draravel.fm", "Error when rename ftp file: " + path, e);
				}
			}
		}

		return false;
	}

	@Override
	protected IFileWrapper[] doListFiles() {
		// The children list is replaced before listing. On failure it stays empty.
		this.children = new ArrayList<IFileWrapper>();
		try {
			FTPFile[] list = syncExec(new Executable<FTPFile[]>() {

				@Override
				public FTPFile[] execute(FTPClient client) throws IOException {
					return client.listFiles(path);
				}

			});

			if (list != null) {
				// Base for joining child names without a doubled slash; for example "/" plus "pub"
				// gives "/pub".
				String dir = path.endsWith("/") ? path : path + "/";
				for (FTPFile entry : list) {
					// Entries the parser could not read are null. "." and ".." come with the hidden
					// files.
					if (entry == null || ".".equals(entry.getName()) || "..".equals(entry.getName())) {
						continue;
					}
					// Each child keeps the entry from the listing, so its size, time and type need no
					// further request.
					children.add(new FTPWrapper(entry, info, dir + entry.getName()));
				}
			}
		} catch (IOException e) {
			Log.e("com.draravel.fm", "Error when list ftp files: ", e);
		}

		// The array is a copy; the list stays in children for later lookups.
		return children.toArray(new IFileWrapper[children.size()]);
	}

	@Override
	public void setLastModified(final long lastModified) {
		try {
			// The reply to MFMT is ignored and errors are swallowed, so a server without MFMT just
			// keeps its own time.
			syncExec(new Executable<Boolean>() {

				@Override
				public Boolean execute(FTPClient client) throws IOException {
					// MFMT takes the time in UTC, to the second.
					SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
					format.setTimeZone(TimeZone.getTimeZone("UTC"));
					// Example: new Date(0) is formatted as "19700101000000".
					return client.setModificationTime(path, format.format(new Date(lastModified)));
				}

			});
		} catch (IOException e) {
		}
	}

	@Override
	public void saveFile(InputStream in, long length, int refreshInterval, ProgressListener listener) throws IOException {
		if (in == null)
			throw new IOException("Error when save file to " + getName() + ", input stream is null!");

		// Uploads use their own client for the same reason as downloads, and it is always
		// disconnected in the finally below.
		FTPClient client = FTPClientManager.INSTANCE.newFTPClient(info);
		if (client == null)
			throw new IOException("FTP Client can not connected: " + info.toString());

		try {
			OutputStream out = client.storeFileStream(path);
			if (out == null)
				throw new IOException("Error when store file to " + path + ": " + client.getReplyString());

			try {
				byte[] buffer = new byte[Constants.BSIZE];
				// count is the number of buffers since the last report and total the bytes in
				// them. Example: refreshInterval 2 with reads of 100, 100 and 50 bytes reports
				// 200, then 50 after the loop.
				int len, count = 0, total = 0;
				while ((len = in.read(buffer)) != -1) {
					// On abort the loop stops before writing the current buffer. The bytes already
					// written stay on the server.
					if ((listener != null) && listener.isAborted()) {
						break;
					}

					out.write(buffer, 0, len);

					count++;
					total += len;

					// Progress is reported once every refreshInterval buffers, as the bytes written
					// since the last report, as SFTPWrapper does.
					if (count == refreshInterval) {
						count = 0;

						if (listener != null)
							listener.onProgress(total);

						total = 0;
					}
				}

				if (total != 0 && listener != null) {
					listener.onProgress(total);
				}

				out.flush();
			} finally {
				// The data stream is closed even when a read or write fails, before
				// completePendingCommand is asked.
				out.close();
			}

			// the server confirms the whole transfer only after the data connection is closed
			if (!client.completePendingCommand())
				throw new IOException("Error when store file to " + path + ": " + client.getReplyString());
		} finally {
			disconnect(client);
		}
	}

	/**
	 * Failures are ignored because the client is discarded either way.
	 */
	private static void disconnect(FTPClient client) {
		try {
			client.disconnect();
		} catch (Throwable t) {
			// ignore
		}
	}

	/**
	 * Closing drops the client that carried the download. Its pending reply is not waited for,
	 * since the client is not used again.
	 */
	static class InputStreamWrapper extends InputStream {
		/**
		 * The RETR data stream; every read call passes straight through to it.
		 */
		private InputStream in;
		private FTPClient client;

		public InputStreamWrapper(InputStream in, FTPClient client) {
			this.in = in;
			this.client = client;
		}

		@Override
		public int available() throws IOException {
			return in.available();
		}

		@Override
		public void close() throws IOException {
			// The client is dropped even if closing the data stream throws.
			try {
				in.close();
			} finally {
				disconnect(client);
			}
		}

		@Override
		public int read() throws IOException {
			return in.read();
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return in.read(b, off, len);
		}

		@Override
		public long skip(long n) throws IOException {
			return in.skip(n);
		}

	}

}
