/*
 * HTTP upload body that copies its stream to the request in 4096-byte chunks. onAbort sets a flag
 * that is checked before each read, so an abort stops the upload at the next chunk boundary. The
 * source stream is always closed afterwards.
 */
package com.draravel.fm.model;

import com.draravel.fm.core.ProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Upload body read from a stream, reporting each written chunk to the listener. The listener may
 * be null; when given, this entity registers as its abort handler and stops copying on abort.
 */
public class InputStreamEntity extends org.apache.http.entity.InputStreamEntity implements
		ProgressListener.OnAbortListener {
	private boolean aborted = false;
	private ProgressListener listener;

	public InputStreamEntity(InputStream in, long length, ProgressListener listener) {
		super(in, length);
		this.listener = listener;
		if (this.listener != null)
			this.listener.setOnAbortListener(this);
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		if (out == null) {
			throw new IllegalArgumentException("Output stream may not be null");
		}
		InputStream in = getContent();
		long length = super.getContentLength();
		try {
			byte[] tmp = new byte[4096];
			int l;
			// A negative length means unknown: copy until the end of the stream. Otherwise no more
			// than length bytes are sent.
			long remaining = length;
			// Example: length 5000 reads 4096 and then 904 bytes, reaching remaining 0. A length
			// of -1 reads until read returns -1.
			while (!aborted && (length < 0 || remaining > 0)
					&& (l = in.read(tmp, 0, length < 0 ? tmp.length : (int) Math.min(tmp.length, remaining))) != -1) {
				out.write(tmp, 0, l);
				remaining -= l;
				// Each report is the size of one chunk, not a running total.
				if (listener != null)
					listener.onProgress(l);
			}
			out.flush();
		} finally {
			in.close();
		}
	}

	@Override
	public void onAbort() {
		this.aborted = true;
	}
}
