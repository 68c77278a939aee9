/*
 * Asks the user to confirm deleting the items held in the list adapter, then deletes them on a
 * background thread. The OK button starts an AsyncTask. Its onPreExecute shows a spinner,
 * doInBackground copies the adapter items and passes them to deleteFiles, and onPostExecute hides
 * the spinner, reports failures and calls the subclass's refreshContent. deleteFiles gathers media
 * store entries while deleting and removes them in one batch at the end.
 */
package com.draravel.fm.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.MediaAPI;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.pro.R;

import java.util.ArrayList;
import java.util.List;

public abstract class DeleteConfirmDialog extends TextListDialog {
	/**
	 * Created on first use and then kept, so later confirmations reuse the same spinner dialog.
	 */
	private DummyProgressDialog progressDialog;

	public DeleteConfirmDialog(final Context context) {
		super(context);
		setText(R.string.deleteConfirmDesc);
		setTitle(R.string.deleteConfirm);

		setButton(BUTTON_POSITIVE, context.getText(R.string.ok),
				new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						new AsyncTask<Void, Void, List<IFileWrapper>>() {

							@Override
							protected List<IFileWrapper> doInBackground(
									Void... params) {
								// The deletion loop works on a copy, not on the adapter's own
								// list, which belongs to the UI thread.
								List<IFileWrapper> toDelete = new ArrayList<IFileWrapper>();
								toDelete.addAll(adapter.getItems());

								return deleteFiles(toDelete);
							}

							@Override
							protected void onPreExecute() {
								if (progressDialog == null) {
									progressDialog = new DummyProgressDialog(
											getContext());
								}
								progressDialog.show();
							}

							@Override
							protected void onPostExecute(
									List<IFileWrapper> errorFiles) {
								// A failure while dismissing is swallowed so that the result
								// reporting below still runs.
								try {
									if (progressDialog != null
											&& progressDialog.isShowing())
										progressDialog.dismiss();
								} catch (Throwable t) {
								}

								try {
									// A null result shows a general failure toast. A non-empty
									// list opens DeleteErrorDialog with those files, and an empty
									// list shows nothing. refreshContent follows in every case
									// unless an exception is thrown first.
									if (errorFiles == null) {
										Toast.makeText(
												getContext(),
												R.string.operation_failed,
												Toast.LENGTH_LONG).show();
									} else if (!errorFiles.isEmpty()) {
										DeleteErrorDialog dialog = new DeleteErrorDialog(
												getContext());

										dialog.setFiles(errorFiles);
										dialog.show();
									}

									refreshContent();
								} catch (Throwable t) {
								}
							}

						}.execute();
					}
				});

		setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel),
				null);
	}

	/**
	 * Each item is deleted in turn. A failure is logged and recorded, but the remaining items are
	 * still processed.
	 */
	private List<IFileWrapper> deleteFiles(List<IFileWrapper> items) {
		List<IFileWrapper> errorFiles = new ArrayList<IFileWrapper>();
		List<String> mediaStoreDeletes = new ArrayList<String>();

		for (IFileWrapper file : items) {
			boolean deleted = FileHelper.delete(file, mediaStoreDeletes);
			if (!deleted) {
				errorFiles.add(file);
				Log.e("com.draravel.fm", "delete file error: " + file.getPath());
			}
		}

		// The media store is updated once, after the loop, with everything FileHelper.delete added
		// to the shared list, even when some deletions failed.
		MediaAPI.deleteFilesInMediaStore(getContext().getContentResolver(),
				mediaStoreDeletes);
		return errorFiles;
	}

	/**
	 * Called on the UI thread after the deletion finishes, so subclasses can reload their view
	 * there.
	 */
	protected abstract void refreshContent();

}
