/*
 * Copies a file that may not be local into the app cache folder on a background thread while
 * showing its progress. show() starts the worker; prepareContents stores the source length that
 * the progress math in handleMessage uses. The worker posts messages to the StaticHandler, so
 * widget updates happen in handleMessage rather than on the worker. On success the dialog
 * dismisses and passes the cached file and its Uri to the callback. Cancel sets a flag that stops
 * the loop and deletes the partial file, and an error shows a toast and dismisses.
 */
package com.draravel.fm.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.draravel.fm.core.Constants;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.core.StaticHandler;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.pro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The dialog show the download progress of the file to local for those files which are not on local device.
 * 
 */
public class FetchDialog extends BaseDialog implements Runnable, StaticHandler.MessageHandler {

	private TextView name;
	private ImageView icon;
	private ProgressBar fileProgress;
	private TextView filePercentage;

	private IFileWrapper source;
	/**
	 * Total bytes from source.length(); may equal Constants.UNKNOWN_LENGTH, which handleMessage
	 * treats as unknown.
	 */
	private long length;
	/**
	 * Written by the Cancel button and polled by the worker once per buffer read.
	 */
	private boolean cancelled = false;
	/**
	 * Running byte count, changed only in handleMessage from the sizes the worker reports.
	 */
	private long copied = 0;

	private static final int MSG_FILE_FINISH = 0x01;
	private static final int MSG_FILE_ONGOING = 0x02;
	private static final int MSG_FILE_ERROR = 0x03;
	private Handler handler = new StaticHandler(this);

	/**
	 * Told of a cancel right away and, on success, of the cached file; may be null.
	 */
	private IFileWrapper.CallBack callBack;

	public FetchDialog(Context context, IFileWrapper source, IFileWrapper.CallBack callBack) {
		super(context);
		this.callBack = callBack;

		this.source = source;

		// Not cancelable, so the Cancel button is the only way out; it sets cancelled, and the copy
		// loop checks cancelled.
		setCancelable(false);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				cancelled = true;
				if (FetchDialog.this.callBack != null) {
					FetchDialog.this.callBack.onCanceled();
				}
			}

		});
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_FILE_FINISH:
			fileProgress.setProgress(100);
			finish((File) msg.obj);
			break;
		case MSG_FILE_ONGOING:
			copied = copied + msg.arg1;
			// Clamps the count to a known length so the label never exceeds the total; with an
			// unknown length it keeps growing.
			if (copied > length && length != Constants.UNKNOWN_LENGTH) {
				copied = length;
			}

			int p = 0;
			if (length == 0) {
				p = 100;
			} else if (length == Constants.UNKNOWN_LENGTH) {
				p = 0;
			} else {
				// Rounds to the nearest percent: 512 of 2048 bytes gives 25.0 + 0.5 = 25.5, cast
				// to 25, and 1023 of 2048 gives 50.45, cast to 50.
				p = (int) ((copied * 1d / length) * 100 + 0.5);
			}
			fileProgress.setProgress(p);

			// When lengthToSize returns null, only the copied size is shown.
			String total = PropertiesHelper.lengthToSize(length);
			filePercentage.setText(PropertiesHelper.lengthToSize(copied) + (total == null ? "" : "/" + total));
			break;
		case MSG_FILE_ERROR:
			Toast.makeText(getContext(), R.string.operation_failed, Toast.LENGTH_LONG).show();
			dismiss();
			break;
		}
	}

	@Override
	protected View createContents() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View content = inflater.inflate(R.layout.fetch, null, false);

		name = (TextView) content.findViewById(R.id.name);
		icon = (ImageView) content.findViewById(R.id.icon);
		fileProgress = (ProgressBar) content.findViewById(R.id.fileProgress);
		filePercentage = (TextView) content.findViewById(R.id.filePercentage);

		return content;
	}

	@Override
	protected void prepareContents() {
		length = source.length();

		name.setText(source.getName());
		icon.setImageResource(PropertiesHelper.getIconResourceId(source));
		fileProgress.setMax(100);
		String total = PropertiesHelper.lengthToSize(length);
		filePercentage.setText("0 KB" + (total == null ? "" : "/" + total));
	}

	@Override
	public void show() {
		super.show();

		// The copy starts after super.show(), on its own thread, so reading the source does not
		// block the dialog's thread.
		new Thread(this, "Fetch Dialog Thread").start();
	}

	@Override
	public void run() {
		// get the cache directory and copy to it
		File cache = FileHelper.getCacheFolder();
		if (!cache.exists()) {
			cache.mkdirs();
		}

		String name = source.getName();
		// Named after the source, so a file of the same name already in the cache is overwritten.
		File target = new File(cache, name);

		// number of buffer reads between two progress updates
		int howMany = Math.min(source.getRefreshInterval(), Constants.INTERVAL);

		OutputStream out = null;
		InputStream in = null;
		try {
			if (!target.exists()) {
				target.createNewFile();
			}

			in = source.openInputStream();
			out = new FileOutputStream(target);
			byte[] buf = new byte[Constants.BSIZE];
			int len, reads = 0, lastSize = 0;
			// The cancel check follows each read, so the buffer read when Cancel was pressed is
			// discarded unwritten.
			while ((len = in.read(buf)) != -1) {
				// check if the user cancel it
				if (cancelled) {
					break;
				}

				out.write(buf, 0, len);
				lastSize += len;
				reads++;
				// After howMany reads, the worker reports the bytes since the previous report and
				// resets both counters; with howMany 4, four reads of 1000 bytes send 4000. Bytes
				// from a final partial batch are not reported; the finish message sets the bar to
				// 100.
				if (reads == howMany) {
					reads = 0;
					Message msg = new Message();
					msg.what = MSG_FILE_ONGOING;
					msg.arg1 = lastSize;
					lastSize = 0;
					handler.sendMessage(msg);
				}
			}
			out.flush();

			// A cancelled copy leaves no partial file; the finish message then carries no file, so
			// finish() dismisses without calling back.
			if (cancelled) {
				target.delete();
			}

			Message msg = new Message();
			msg.what = MSG_FILE_FINISH;
			if (!cancelled) {
				msg.obj = target;
			}
			handler.sendMessage(msg);
		} catch (Throwable th) {
			// Any failure, including opening the stream, reaches the UI as MSG_FILE_ERROR; the
			// streams are still closed below.
			Log.e("com.draravel.fm", "fetching file error: " + source.getName(), th);

			Message msg = new Message();
			msg.what = MSG_FILE_ERROR;
			handler.sendMessage(msg);
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (Exception e) {
					// ignore exception
				}
			if (in != null)
				try {
					in.close();
				} catch (Exception e) {
					// ignore exception
				}
		}

	}

	@Override
	protected void prepareTitle(TextView nameView, ImageView iconView) {
		nameView.setText(R.string.fetch);
	}

	/**
	 * Dismiss errors are only logged, so the callback still runs.
	 */
	private void finish(File file) {
		try {
			dismiss();
		} catch (Exception e) {
			Log.i("com.draravel.fm", "Error when close dialog: ", e);
		}

		// callback after the task finished
		if (callBack != null && file != null) {
			callBack.callBack(Uri.fromFile(file), file);
		}
	}
}
