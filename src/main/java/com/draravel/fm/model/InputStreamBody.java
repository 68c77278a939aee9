/*
 * Multipart body part that copies its stream in 4096-byte chunks, reports each written chunk to an
 * optional ProgressListener, and stops early once that listener calls onAbort.
 */
package com.draravel.fm.model;

import com.draravel.fm.core.ProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InputStreamBody extends org.apache.http.entity.mime.content.InputStreamBody implements
		ProgressListener.OnAbortListener {
	private boolean aborted = false;
	private ProgressListener listener;

	public InputStreamBody(InputStream in, String filename,
			ProgressListener listener) {
		super(in, filename);
		this.listener = listener;
		// Registering itself lets the listener end an upload that is in progress.
		if (this.listener != null)
			this.listener.setOnAbortListener(this);
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		if (out == null) {
			throw new IllegalArgumentException("Output stream may not be null");
		}
		InputStream in = getInputStream();
		try {
			byte[] tmp = new byte[4096];
			int l;
			// The abort flag is checked after each read, so a chunk read just after an abort is
			// dropped; the input is closed in every case.
			while ((l = in.read(tmp)) != -1 && !aborted) {
				out.write(tmp, 0, l);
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
