package com.draravel.fm.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draravel.fm.core.Constants;
import com.draravel.fm.core.FileParser;
import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.core.StaticHandler;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.pro.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The dialog shows the details of a file.
 * 
 */
public class FileDetailsDialog extends BaseDialog implements StaticHandler.MessageHandler {

	private TextView nameView;
	private TextView sizeView;
	private TextView permissionView;
	private TextView modifiedView;
	private TextView md5View;
	private TextView pathView;
	private ProgressBar progress;

	private IFileWrapper file;

	private Handler handler;
	private static final int MD5_FINISHED = 0;
	// Caching MD5 of a file
	private static Map<String, String> md5Cache = Collections.synchronizedMap(new HashMap<String, String>());
	// Number of the current hash; dismissing or showing again raises it, so an older hash stops at
	// its next buffer read and its result is ignored.
	private volatile int hashRun = 0;

	public FileDetailsDialog(Context context) {
		super(context);
		handler = new StaticHandler(this);

		this.setButton(BUTTON_POSITIVE, R.string.ok, null);

		// Dismissing raises hashRun, which stops a running hash at the next buffer read.
		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				hashRun++;
			}

		});
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MD5_FINISHED:
			try {
				// A cancelled hash sends null and is ignored here, as is the sum of an older hash.
				if (msg.obj instanceof String && msg.arg1 == hashRun) {
					progress.setVisibility(View.GONE);
					md5View.setVisibility(View.VISIBLE);
					md5View.setText((String) msg.obj);
				}
			} catch (Throwable t) {
				// in case the user close the dialog
			}
			break;
		}
	}

	@Override
	protected View createContents() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View content = inflater.inflate(R.layout.file_details, null, false);

		nameView = (TextView) content.findViewById(R.id.name);
		sizeView = (TextView) content.findViewById(R.id.size);
		permissionView = (TextView) content.findViewById(R.id.permissions);
		modifiedView = (TextView) content.findViewById(R.id.modified);
		md5View = (TextView) content.findViewById(R.id.md5);
		progress = (ProgressBar) content.findViewById(R.id.progress);
		pathView = (TextView) content.findViewById(R.id.path);

		return content;
	}

	@Override
	protected void prepareTitle(TextView nameView, ImageView iconView) {
		if (file != null) {
			iconView.setImageResource(PropertiesHelper.getIconResourceId(file));
			nameView.setText(file.getName());
		}
	}

	@Override
	protected void prepareContents() {
		if (file != null) {
			nameView.setText(file.getName());
			sizeView.setText(PropertiesHelper.getSizeDetails(file.length()));
			permissionView.setText(file.getPermission());
			modifiedView.setText(PropertiesHelper.getLastModified(file, getContext()));
			md5View.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);

			IFileWrapper parent = file.getParentFile();
			if (parent != null) {
				pathView.setText(FileParser.toDisplayedPath(parent.getPath()));
			}

			// A new number, so that a hash still running from an earlier show of this dialog stops
			// and its sum is not shown.
			final int current = ++hashRun;

			new Thread("MD5 Thread") {
				public void run() {
					String md5Sum = md5(file, current);
					Message msg = new Message();
					msg.what = MD5_FINISHED;
					msg.obj = md5Sum;
					msg.arg1 = current;
					handler.sendMessage(msg);
				}
			}.start();

		}
	}

	public void setInput(IFileWrapper file) {
		this.file = file;
	}

	private String md5(IFileWrapper file, int run) {
		String result = null;

		// This can run on several "MD5 Thread" workers at once, each reading and writing the same
		// static map, which is synchronized for that.
		String key = file.getPath() + "_" + file.lastModified();
		if (md5Cache.containsKey(key)) {
			result = md5Cache.get(key);
		} else {
			MessageDigest md5;
			try {
				md5 = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException ne) {
				Log.e("com.draravel.fm", "NoSuchAlgorithmException: md5", ne);
				// The error text is shown in place of a sum and is not cached, so the next open
				// tries again.
				return getContext().getString(R.string.operation_failed);
			}
			InputStream fis = null;

			try {
				fis = file.openInputStream();
				byte[] buffer = new byte[Constants.BSIZE];
				int length;
				while ((length = fis.read(buffer)) != -1) {
					// in case the user has dismiss the dialog
					if (run != hashRun) {
						// Cancelled: nothing is cached and handleMessage ignores the null.
						return null;
					}

					md5.update(buffer, 0, length);
				}

				result = new String(encodeHex(md5.digest()));

				md5Cache.put(key, result);
			} catch (Throwable th) {
				Log.e("com.draravel.fm", "Error when reading MD5 for file: " + file.getPath(), th);
				result = getContext().getString(R.string.operation_failed);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException ioe) {
						// just eat it
					}
				}
			}
		}

		return result;
	}

	private static final char[] DIGITS_LOWER = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Each byte becomes two lowercase hex characters, high nibble first: a 16-byte MD5 digest
	 * gives 32 characters.
	 */
	private static char[] encodeHex(byte[] data) {
		int l = data.length;
		char[] out = new char[l << 1];
		// two characters form the hex value.
		for (int i = 0, j = 0; i < l; i++) {
			// The mask comes before the shift, so negative bytes index correctly: 0xAB gives 'a'
			// then 'b'.
			out[j++] = DIGITS_LOWER[(0xF0 & data[i]) >>> 4];
			out[j++] = DIGITS_LOWER[0x0F & data[i]];
		}
		return out;
	}

}
