/*
 * Offers a "share" action for a single selected file or for the whole multi-selection, and hands
 * the files to other apps through an Android chooser. The single path asks the file wrapper for a
 * local copy and builds an ACTION_SEND intent in its callback. The multi path collects file Uris
 * from the shared MultiSelectionHelper and sends ACTION_SEND_MULTIPLE. Each enable check gates its
 * matching action, and a failed launch is logged and reported with a toast.
 */
package com.draravel.fm.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.draravel.fm.core.Constants;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.MultiSelectionHelper;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShareAction extends SelectionAwareAction<Context> {

	/**
	 * Fallback MIME type, used when the selected files have differing types or a type outside the
	 * accepted list.
	 */
	public static final String MULTIPART_TYPE = "*/*";

	public static final List<String> ACCEPTABLE_SHARE_INBOUND_TYPES = Arrays.asList("image/*", "video/*");

	public ShareAction(Context context, ActionType type) {
		super(R.drawable.l_share, R.string.share, R.drawable.d_share, context, type);
	}

	@Override
	protected boolean isSingleEnabled() {
		return selectedFile != null && !selectedFile.isDirectory();
	}

	@Override
	protected void onSingleAction() {
		// toLocalFile delivers its result through a callback, so the intent is built only once the
		// local Uri exists.
		selectedFile.toLocalFile(context, new IFileWrapper.CallBack(context) {
			@Override
			public void callBack(Uri localUri, File localFile) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM, localUri);

				if (localFile != null)
					intent.putExtra(Intent.EXTRA_SUBJECT, localFile.getName());
				// The MIME type comes from the wrapper, not from the local copy.
				intent.setType(FileHelper.getSharedMIMEType(selectedFile));

				// Catching Throwable covers a missing receiver activity as well as any other
				// launch error.
				try {
					context.startActivity(Intent.createChooser(intent, context.getText(R.string.shareUsing)));
				} catch (Throwable e) {
					Log.e(Constants.TAG, "Error when sending file: ", e);
					Toast.makeText(context, R.string.operation_failed, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	protected boolean isMultiEnabled() {
		boolean enabled = false;

		if (!MultiSelectionHelper.getInstance().isEmpty()) {
			List<IFileWrapper> files = new ArrayList<IFileWrapper>();
			files.addAll(MultiSelectionHelper.getInstance().getSelections());

			boolean allFile = true;

			// Every selection must wrap an existing java.io.File that is not a directory, so one
			// folder, missing file or non-local wrapper disables the action.
			for (IFileWrapper file : files) {
				if (file.getContent() instanceof File) {
					File f = (File) file.getContent();
					if (!f.exists() || f.isDirectory()) {
						allFile = false;
						break;
					}
				} else {
					allFile = false;
					break;
				}
			}

			if (allFile)
				enabled = true;
		}

		return enabled;
	}

	@Override
	protected void onMultiAction() {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		String type = null;

		List<IFileWrapper> files = new ArrayList<IFileWrapper>();
		files.addAll(MultiSelectionHelper.getInstance().getSelections());

		// A selection whose content is not a File ends the whole share without an intent or a
		// toast.
		for (IFileWrapper file : files) {
			if (file.getContent() instanceof File) {
				File f = (File) file.getContent();
				uris.add(Uri.fromFile(f));

				if (MULTIPART_TYPE.equals(type))
					continue;

				String current = FileHelper.getSharedMIMEType(file);
				if (type == null) // first file
					type = current;
				else if (!current.equals(type))
					// more than one file type
					type = MULTIPART_TYPE;
			} else
				return;
		}

		try {
			Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

			if (ACCEPTABLE_SHARE_INBOUND_TYPES.contains(type))
				intent.setType(type);

			else
				intent.setType(MULTIPART_TYPE);

			context.startActivity(Intent.createChooser(intent, context.getText(R.string.shareUsing)));
		} catch (Throwable e) {
			Log.e(Constants.TAG, "Error when sharing multiple files: ", e);
			Toast.makeText(context, R.string.operation_failed, Toast.LENGTH_SHORT).show();
		}
	}

}
