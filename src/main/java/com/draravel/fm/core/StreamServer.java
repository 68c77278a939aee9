/*
 * Serves files to local media players over HTTP on the loopback address, so that any file
 * reachable through an IFileWrapper can be handed out as a plain http URL. getStreamURL lazily
 * starts one shared server. Its listener thread accepts each connection and gives it its own
 * HttpSession thread. The session parses the request line and headers, serveFile maps the path
 * back to a file and builds a Response, and sendResponse writes it to the socket. The static
 * context and server are shared by every call, and stopServer drops the instance so the next URL
 * comes from a newly bound server with a new token.
 */
package com.draravel.fm.core;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.InputStreamSkipper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;

public class StreamServer {
	public static final String MIME_PLAINTEXT = "text/plain";
	public static final String MIME_DEFAULT_BINARY = "application/octet-stream";
	public static final String HTTP_OK = "200 OK";
	public static final String HTTP_PARTIALCONTENT = "206 Partial Content";
	public static final String HTTP_RANGE_NOT_SATISFIABLE = "416 Requested Range Not Satisfiable";
	public static final String HTTP_FORBIDDEN = "403 Forbidden";
	public static final String HTTP_BADREQUEST = "400 Bad Request";
	public static final String HTTP_INTERNALERROR = "500 Internal Server Error";
	public static final String HTTP_NOTFOUND = "404 Not Found";

	private final ServerSocket serverSocket;
	private Thread thread;

	private int tcpPort;

	// secret first path segment of every url this server hands out; requests without it are refused
	private final String token = UUID.randomUUID().toString();

	/**
	 * Context that serveFile uses to resolve paths; every getStreamURL call overwrites it, so the
	 * most recent caller's context is the one in use.
	 */
	private static Context mContext;

	/**
	 * The single shared instance; null until the first getStreamURL call and again after
	 * stopServer.
	 */
	private static StreamServer server;

	/**
	 * Replaces "://" inside a served path so a scheme-qualified path travels as ordinary path
	 * text; getStreamURL inserts it and decodeHeader turns it back into "://".
	 */
	private static final String ESC_PREFIX = "_COLON-D_SLASH_";

	/**
	 * Gates every Log call in this class; while false, nothing is logged.
	 */
	private static boolean doLog = false;

	public static String getStreamURL(Context context, IFileWrapper file) {
		mContext = context;
		if (server == null) {
			server = startServer();
		}

		// Only the first "://" is replaced, which is the scheme separator of a URI-style path.
		String path = file.getPath().replaceFirst("://", ESC_PREFIX);

		// Uri.encode leaves '/', '@' and ':' unescaped so path separators survive, and
		// percent-encodes the rest; decodeHeader reverses this through FileParser.decodeURI.
		return "http://127.0.0.1:" + server.tcpPort + "/" + server.token + "/" + Uri.encode(path, "/@:");
	}

	/**
	 * Returns true only for MIME types starting with "audio" or "video"; an extension with no
	 * known MIME type gives false.
	 */
	public static boolean streamingSupported(String extension) {
		String mime = PropertiesHelper.getMimeTypeFromExtension(extension);
		if (mime == null) {
			return false;
		}

		return mime.startsWith("audio") || mime.startsWith("video");
	}

	/**
	 * Starts at port 37564 and moves up one port after every IOException until a ServerSocket
	 * binds.
	 */
	private static StreamServer startServer() {
		StreamServer server = null;
		int port = 37564;
		while (server == null) {
			try {
				server = new StreamServer(port);
			} catch (IOException e) {
				// try next available port
				port++;
			}
		}
		return server;
	}

	public static void stopServer() {
		if (server != null) {
			server.stop();
		}
		server = null;
	}

	private StreamServer(int port) throws IOException {
		tcpPort = port;

		serverSocket = new ServerSocket(tcpPort, 0, InetAddress.getByName("127.0.0.1"));
		thread = new Thread(new Runnable() {
			private long requestCount;

			@Override
			public void run() {
				try {
					// The loop ends when stop closes the socket and accept throws; that
					// IOException is swallowed and the thread exits.
					while (!serverSocket.isClosed()) {
						// requestCount only numbers the session threads' names.
						new HttpSession(serverSocket.accept(), requestCount++);
					}
				} catch (IOException ignored) {
				}
			}

		}, "Stream Server Listener");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Response HTTP request
	 */
	private Response serveFile(String uri, Map<String, String> header) {
		if (doLog) {
			Log.i("com.draravel.fm", "Requesting URI:" + uri + " with header: " + header);
		}

		// The request path must be "/<token>/<escaped path>"; the leading slash is dropped before
		// the token check.
		if (uri.startsWith("/")) {
			uri = uri.replaceFirst("/", "");
		}

		if (!uri.startsWith(token + "/")) {
			return new Response(HTTP_FORBIDDEN, MIME_PLAINTEXT, "Error 403, forbidden.");
		}
		// What remains is the escaped file path, which is resolved back to a file below.
		uri = uri.substring(token.length() + 1);

		Response res;

		IFileWrapper file = FileParser.toFile(mContext, uri);
		if (file == null || !file.exists()) {
			res = new Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "Error 404, file not found.");
		} else {
			if (file.isDirectory()) {
				// Disallow directory listing
				res = new Response(HTTP_FORBIDDEN, MIME_PLAINTEXT, "Requested resource is a directory.");
			} else {
				final long fileLen = file.length();
				// get MIME type
				String extension = PropertiesHelper.getFileExtension(file);
				String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				if (mime == null) {
					mime = MIME_DEFAULT_BINARY;
				}

				// Hashing the path, modification time and length together means a change to any of
				// them gives a different ETag.
				String etag = Integer.toHexString((file.getPath() + file.lastModified() + fileLen).hashCode());

				// Defaults meaning the whole file; endAt -1 stands for "to the end".
				long startFrom = 0;
				long endAt = -1;
				String range = header.get("range");
				if (range != null) {
					if (range.startsWith("bytes=")) {
						range = range.substring("bytes=".length());
						// Trace for "bytes=200-": minus is 3, startFrom becomes 200, and parsing
						// the empty end throws. endAt stays -1 while startFrom keeps 200, because
						// it was assigned before the exception.
						int minus = range.indexOf('-');
						if (minus > 0) {
							try {
								startFrom = Long.parseLong(range.substring(0, minus));
								endAt = Long.parseLong(range.substring(minus + 1));
							} catch (NumberFormatException nfe) {
							}
						}
					}
				}

				try {
					// With no Range header, the whole file is sent with status 200.
					if (range == null || startFrom < 0) {
						InputStream fis = file.openInputStream();
						res = new Response(HTTP_OK, mime, fis, fileLen);
						if (doLog) {
							Log.i("com.draravel.fm", "Response URI: " + uri + " length: " + fileLen);
						}

						res.addHeader("Content-Length", "" + fileLen);
						res.addHeader("ETag", etag);
					} else {
						// A start at or past the end of the file gets a 416 with an empty body.
						if (startFrom >= fileLen) {
							res = new Response(HTTP_RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
							res.addHeader("Content-Range", "bytes 0-0/" + fileLen);
							res.addHeader("ETag", etag);
						} else {
							// An open-ended range runs to the last byte.
							if (endAt < 0) {
								endAt = fileLen - 1;
							}
							// Example: length 1000 and "bytes=200-" give endAt 999 and newLen 800,
							// so the header is "bytes 200-999/1000".
							long newLen = endAt - startFrom + 1;
							if (newLen < 0) {
								newLen = 0;
							}

							// Open the stream at the requested offset, or skip
							// to it if the file can't open there directly
							InputStream fis;
							if (file instanceof InputStreamSkipper) {
								fis = ((InputStreamSkipper) file).openInputStream(startFrom);
							} else {
								fis = file.openInputStream();
								if (startFrom > 0) {
									// skip may advance fewer bytes than asked, so it is repeated
									long skipped = 0, n;
									// The loop also stops when skip returns 0, so a stream that
									// cannot advance does not loop forever.
									while (skipped < startFrom && (n = fis.skip(startFrom - skipped)) > 0) {
										skipped += n;
									}
								}
							}

							// newLen becomes the Response length, which caps how many bytes
							// sendResponse copies from the stream.
							res = new Response(HTTP_PARTIALCONTENT, mime, fis, newLen);
							res.addHeader("Content-Length", "" + newLen);
							String contentRange = "bytes " + startFrom + "-" + endAt + "/" + fileLen;
							if (doLog) {
								Log.i("com.draravel.fm", "Response URI: " + uri + " range: " + contentRange
										+ " mime: " + mime);
							}
							res.addHeader("Content-Range", contentRange);
							res.addHeader("ETag", etag);
						}
					}
				} catch (IOException ioe) {
					// Any IOException while opening or skipping becomes a 403, with the exception
					// kept for logging.
					res = new Response(HTTP_FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Reading file failed.", ioe);
				}

				// This is set after the try, so every response for an existing file carries it,
				// error responses included; only InputStreamSkipper files advertise byte ranges.
				if (file instanceof InputStreamSkipper) {
					res.addHeader("Accept-Ranges", "bytes");
				} else {
					res.addHeader("Accept-Ranges", "none");
				}
			}
		}

		return res;
	}

	/**
	 * Closing the socket makes the pending accept throw, which ends the listener loop; join then
	 * waits for that thread to finish.
	 */
	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException ioe) {
		}

		try {
			thread.join();
		} catch (InterruptedException e) {
		}
	}

	/**
	 * HTTP response. Return one of these from serveFile().
	 */
	public class Response {
		public String status;
		public String mimeType;
		public InputStream data;
		public long length;
		public Map<String, String> header = new HashMap<String, String>();
		public String message;
		public Exception exception;

		/**
		 * Default constructor: response = HTTP_OK
		 */
		public Response() {
			this.status = HTTP_OK;
		}

		/**
		 * Basic constructor.
		 */
		public Response(String status, String mimeType, InputStream data, long length) {
			this.status = status;
			this.mimeType = mimeType;
			this.data = data;
			this.length = length;
		}

		/**
		 * Convenience method that makes an InputStream out of given text.
		 */
		public Response(String status, String mimeType, String txt) {
			this(status, mimeType, txt, null);
		}

		/**
		 * Convenience method that makes an InputStream out of given text.
		 */
		public Response(String status, String mimeType, String txt, Exception e) {
			this.status = status;
			this.mimeType = mimeType;
			message = txt;
			exception = e;
			if (txt != null) {
				this.data = new ByteArrayInputStream(txt.getBytes());
				this.length = txt.getBytes().length;
			}
		}

		public void addHeader(String name, String value) {
			header.put(name, value);
		}
	}

	/**
	 * Starts a HTTP session.
	 */
	private class HttpSession implements Runnable {
		private Socket socket;
		private String sessionId;

		HttpSession(Socket s, long requestCount) {
			this.socket = s;
			sessionId = "Stream Server Request Processor (#" + requestCount + ")";
			Thread t = new Thread(this, sessionId);
			t.setDaemon(true);
			t.start();
		}

		@Override
		public void run() {
			InputStream is = null;
			try {
				is = socket.getInputStream();
				if (is == null) {
					return;
				}

				// Read the request
				int bufsize = 8192;
				byte[] buf = new byte[bufsize];
				// Only the bytes returned by this single read are parsed; header lines that arrive
				// later are never seen.
				int rlen = is.read(buf, 0, bufsize);
				if (rlen <= 0) {
					return;
				}

				if (doLog) {
					Log.i("com.draravel.fm", sessionId + ": Read input OK");
				}

				// Create a BufferedReader for parsing the header.
				ByteArrayInputStream bais = new ByteArrayInputStream(buf, 0, rlen);
				BufferedReader br = new BufferedReader(new InputStreamReader(bais));

				// Decode the request line and the header into the map
				Map<String, String> header = new HashMap<String, String>();
				// A null uri means there was no request line, and the connection is closed without
				// a reply.
				String uri = decodeHeader(br, header);
				if (uri == null) {
					return;
				}

				if (doLog) {
					Log.i("com.draravel.fm", sessionId + ": Decode header OK");
				}

				// Ok, now do the serveFile()
				Response r = serveFile(uri, header);
				if (r == null) {
					sendError(HTTP_INTERNALERROR,
							"SERVER INTERNAL ERROR: Serve() returned a null response.");
				} else {
					if (doLog) {
						Log.i("com.draravel.fm", sessionId + ": Start sending response.");
					}
					sendResponse(r);
					if (doLog) {
						Log.i("com.draravel.fm", sessionId + ": Finished sending response.");
					}
				}
			} catch (IOException ioe) {
				try {
					// If even the error reply fails, the failure is dropped and the finally block
					// still closes the socket.
					sendError(HTTP_INTERNALERROR, "SERVER INTERNAL ERROR: IOException: "
							+ ioe.getMessage());
				} catch (Throwable t) {
				}
			} catch (InterruptedException ie) {
				// Thrown by sendError, ignore and exit the thread.
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				if (socket != null) {
					try {
						socket.close();
					} catch (Throwable t) {
					}
				}
			}
		}

		/**
		 * Decodes the sent headers and loads the data into Key/value pairs
		 */
		private String decodeHeader(BufferedReader in, Map<String, String> header)
				throws InterruptedException {
			String uri = null;

			try {
				// Read the request line
				String inLine = in.readLine();
				if (inLine == null) {
					return uri;
				}

				StringTokenizer st = new StringTokenizer(inLine);
				if (!st.hasMoreTokens()) {
					sendError(HTTP_BADREQUEST, "BAD REQUEST: Syntax error.");
				}

				String method = st.nextToken();

				if (!st.hasMoreTokens()) {
					sendError(HTTP_BADREQUEST, "BAD REQUEST: Missing URI for request: " + method);
				}

				boolean hasProtocol = false;

				// Tokens up to the "HTTP/1.x" token are joined with single spaces, so a raw space
				// inside the path still yields one uri; runs of spaces collapse to one.
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					if (token != null && token.startsWith("HTTP/1.")) {
						hasProtocol = true;
						break;
					} else {
						if (uri == null) {
							uri = token;
						} else {
							uri += " " + token;
						}
					}
				}

				// Decoding and restoring "://" yields the escaped path that serveFile and
				// FileParser.toFile expect.
				uri = FileParser.decodeURI(uri).replace(ESC_PREFIX, "://");

				if (hasProtocol) {
					// Read header if we have any
					String line = in.readLine();
					while (line != null && line.trim().length() > 0) {
						int p = line.indexOf(':');
						if (p >= 0) {
							// Header names are lowercased and values trimmed, so "Range: bytes=0-"
							// is stored as "range" → "bytes=0-", which is the key serveFile looks
							// up. A repeated name keeps its last value.
							header.put(line.substring(0, p).trim().toLowerCase(), line.substring(p + 1)
									.trim());
						}
						line = in.readLine();
					}
				}
			} catch (IOException ioe) {
				sendError(HTTP_INTERNALERROR, "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
			}

			return uri;
		}

		/**
		 * Returns an error message as a HTTP response and throws InterruptedException to stop furthur
		 * request processing.
		 */
		private void sendError(String status, String msg) throws InterruptedException {
			sendResponse(new Response(status, MIME_PLAINTEXT, msg, null));
			throw new InterruptedException();
		}

		/**
		 * Sends given response to the socket.
		 */
		private void sendResponse(Response response) {
			OutputStream out = null;

			try {
				if (response.status == null) {
					// This Error is caught by the Throwable handler below, so nothing is sent and
					// the socket is still closed.
					throw new Error("sendResponse(): Status can't be null.");
				}
				out = socket.getOutputStream();
				PrintWriter pw = new PrintWriter(out);
				// The reply is HTTP/1.0, and the connection is closed after every response.
				pw.print("HTTP/1.0 " + response.status + " \r\n");

				if (response.mimeType != null) {
					pw.print("Content-Type: " + response.mimeType + "\r\n");
				}

				if (doLog && response.message != null) {
					Log.e("com.draravel.fm", "Error, " + response.status + " : " + response.message,
							response.exception);
				}

				// Headers are written in HashMap iteration order, not the order they were added.
				if (response.header != null) {
					Iterator<String> keys = response.header.keySet().iterator();
					while (keys.hasNext()) {
						String key = keys.next();
						String value = response.header.get(key);
						pw.print(key + ": " + value + "\r\n");
					}
				}

				// The blank line ends the headers; the body follows directly.
				pw.print("\r\n");
				pw.flush();

				if (response.data != null) {
					long maxSize = response.length;
					byte[] buf = new byte[Constants.BSIZE];
					int count = buf.length;
					// At most length bytes are copied, in chunks of up to Constants.BSIZE, and
					// copying stops early if the stream ends first.
					while (maxSize > 0) {
						count = (int) Math.min(maxSize, buf.length);
						count = response.data.read(buf, 0, count);
						if (count < 0) {
							break;
						}
						out.write(buf, 0, count);
						maxSize -= count;
						out.flush();
					}
				}
				out.flush();
			} catch (Throwable ioe) {
				// Couldn't write? No can do.
				if (doLog) {
					Log.d("com.draravel.fm", "Error when send response: ", ioe);
				}
			} finally {
				try {
					if (out != null) {
						// Closing the socket's output stream also closes the socket.
						out.close();
					}
				} catch (Throwable e) {

				}
				try {
					// The response stream is closed even when writing failed, which releases the
					// file.
					if (response != null && response.data != null) {
						response.data.close();
					}
				} catch (Throwable ignored) {
				}
			}
		}
	}
}
