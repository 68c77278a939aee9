/*
 * Pastes the clipboard into the folder the file manager shows, reporting progress and failures.
 * execute takes a snapshot of the clipboard, clears it and sends each item through copyFile.
 * copyFile recurses into folders and, in move mode, either renames a file or copies it and then
 * deletes the source. Failed sources collect in one list and moved local paths in another; both
 * are applied at the end. The worker reaches the UI only through handler messages, and a folder
 * pasted into itself blocks it on lock until the error dialog stores subFolderErrorState.
 */
package com.draravel.fm.dialog;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.draravel.fm.core.Clipboard;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.MediaAPI;
import com.draravel.fm.core.ProgressListener;
import com.draravel.fm.core.ShellHelper;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.NetworkFileWrapper;
import com.draravel.fm.pro.FileManager;
import com.draravel.fm.pro.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PasteDialog extends AbstractProgressDialog {
	private static final int MSG_SUBFOLDER_ERROR = 7;
	private static final int MSG_OPERATION_ERROR = 8;
	private static final int MSG_REFRESH_ACTION_BAR = 9;

	/**
	 * Preset through the state constructor; copyFile then overwrites an existing target without
	 * asking, as it does with STAT_OVERRIDE_ALL.
	 */
	public static final int STAT_SINGLE_OVERRIDE = 10;

	private OverrideDialog subfolderErrorDlg;

	private ProgressListener listener;

	/**
	 * Target name for a single pasted item; when the clipboard holds more than one item it is
	 * ignored and each item keeps its own name.
	 */
	private String renamed = null;

	public PasteDialog(FileManager fm) {
		super(fm);
	}

	public PasteDialog(FileManager fm, int state) {
		super(fm);
		this.state = state;
	}

	public PasteDialog(FileManager fm, String renamed) {
		super(fm);
		this.renamed = renamed;
	}

	@Override
	protected int getTitleRes() {
		return R.string.pasteProgress;
	}

	// clipboard mode, Clipboard.MODE_MOVE means cut
	private int mode = -1;

	@Override
	protected void execute() {
		List<IFileWrapper> contents = new ArrayList<IFileWrapper>();

		// Snapshot, mode and clear run in one block under the clipboard's lock, so other code
		// locking it sees either the full clipboard or the empty one.
		synchronized (Clipboard.getInstance()) {
			contents.addAll(Clipboard.getInstance().getContents());
			mode = Clipboard.getInstance().getMode();
			Clipboard.getInstance().clear();
		}
		signalRefreshActionBar();

		List<IFileWrapper> failedFiles = new ArrayList<IFileWrapper>();
		List<String> mediaStoreDeletes = new ArrayList<String>();

		IFileWrapper toFolder = fileManager.getCurrentFolder();
		if (toFolder != null) {
			for (IFileWrapper file : contents) {
				if (!isAbort()) {
					IFileWrapper to;

					if (contents.size() == 1 && renamed != null) {
						to = toFolder.getFile(fileManager, renamed);
					} else {
						to = toFolder.getFile(getContext(), file.getName());
					}

					try {
						copyFile(file, to, failedFiles, mediaStoreDeletes);
					} catch (StackOverflowError e) {
						failedFiles.add(file);
					}
				} else {
					// An abort ends the method here, before the media store update and the error
					// report.
					return;
				}
			}
		} else {
			// Without a current folder nothing is copied, and every item is reported as failed.
			failedFiles.addAll(contents);
		}

		MediaAPI.deleteFilesInMediaStore(getContext().getContentResolver(), mediaStoreDeletes);

		if (!isAbort() && !failedFiles.isEmpty()) {
			signalOperationError(failedFiles);
		}
	}

	private void copyFile(IFileWrapper from, IFileWrapper to, List<IFileWrapper> failedFiles, List<String> mediaStoreDeletes) {
		if (isAbort()) {
			return;
		}

		String fromPath = from.getPath();
		String toPath = to.getPath();

		signalFileStart(from);

		// For example, from /a/b and to /a/b/c gives /a/b/c/, which starts with /a/b/, so the
		// paste is refused; to /a/bc gives /a/bc/ and is allowed.
		if (from.isDirectory()) {
			// A target path that is the source folder or lies under it, compared whole name by
			// whole name; copying a folder into itself would recurse without end.
			if ((toPath + "/").startsWith(fromPath.endsWith("/") ? fromPath : fromPath + "/")) {
				signalSubFolderError(from);
				failedFiles.add(from);
				// STAT_CANCEL is what the dialog's Cancel button stores; Skip stores STAT_SKIP and
				// the paste goes on.
				if (subFolderErrorState == STAT_CANCEL) {
					abort();
				}
			} else {
				if (!to.exists()) {
					to.mkdirs();
				}

				IFileWrapper[] children = from.listFiles();

				if (children != null) {

					if (to instanceof NetworkFileWrapper) {
						to.listFiles();
					}

					for (IFileWrapper child : children) {
						copyFile(child, to.getFile(getContext(), child.getName()), failedFiles, mediaStoreDeletes);
					}

					if (to instanceof NetworkFileWrapper) {
						to.listFiles();
					}
				}

				// Set after the children are copied, because writing entries into the folder could
				// change its time again.
				to.setLastModified(from.lastModified());

				if (mode == Clipboard.MODE_MOVE) {
					// try to delete empty folder; a folder that cannot be listed is kept
					IFileWrapper[] left = from.listFiles();
					// The source folder is deleted only when it is empty, so a folder that still
					// holds a child whose copy failed stays in place.
					if (left != null && left.length == 0) {
						boolean result = from.delete();
						if (result && from.getContent() instanceof File) {
							mediaStoreDeletes.add(fromPath);
						}
					}
				}
			}
		} else {
			// Read before the copy; it is the expected size for the later check and the amount
			// passed to signalFileFinish.
			long length = from.length();

			if (!fromPath.equals(toPath)) {
				boolean exist = to.exists();
				// STAT_OVERRIDE_ALL and STAT_SINGLE_OVERRIDE overwrite and STAT_SKIP_ALL skips without
				// asking; otherwise the user is asked, and the state left behind decides below.
				if (exist && state != STAT_SKIP_ALL && state != STAT_OVERRIDE_ALL && state != STAT_SINGLE_OVERRIDE) {
					signalFileExists(from);
				}

				if (!exist || state == STAT_OVERRIDE || state == STAT_OVERRIDE_ALL || state == STAT_SINGLE_OVERRIDE) {
					boolean rename = false;
					// A move first tries a plain rename. Only when that fails is the file copied
					// and then deleted from the source.
					if (mode == Clipboard.MODE_MOVE) {
						rename = from.renameTo(to);
					}

					if (!rename) {
						try {
							// Kept in a field so abort can pass the abort on to the copy of the
							// current file.
							listener = new ProgressListener(from) {

								@Override
								public void onProgress(long progress) {
									signalFileOnGoing(getSourceFile(), progress);
								}
							};

							to.copyFile(from, length, listener);

							to.setLastModified(from.lastModified());

							// After an abort the file counts as failed. The partial target is
							// deleted only when it did not exist before, so a file that was being
							// overwritten is left in place.
							if (isAbort()) {
								failedFiles.add(from);
								if (!exist) {
									to.delete();
								}
							}
						} catch (IOException e) {
							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(fileManager);
							boolean rootExplorer = preferences.getBoolean("rootExplorer", false);
							boolean copied = false;
							// With the rootExplorer preference on, a failed stream copy is retried
							// through the shell; the file counts as failed only if that also
							// fails.
							if (rootExplorer && ShellHelper.INSTANCE.copyFileByShell(from, to, true)) {
								copied = true;
								Log.i("com.draravel.fm", "Copied file from [" + fromPath + "] to [" + toPath + "] by Shell.");
							}

							if (!copied) {
								failedFiles.add(from);
								Log.e("com.draravel.fm", "Error when copy file: " + fromPath, e);
								if (!exist) {
									to.delete();
								}
							}
						}
					}

					// When both sides support the check and the file was copied rather than
					// renamed, the sizes are compared. A 1000 byte source with a 512 byte target,
					// or a missing target, marks the file failed.
					if (to.validateIntegrity() && from.validateIntegrity() && !failedFiles.contains(from) && !rename) {
						if (to.exists()) {
							long toLength = to.length();
							if (toLength != length) {
								failedFiles.add(from);
								Log.e("com.draravel.fm", "Dis-equal files: " + fromPath + " from size " + length + " and to size " + toLength);
							}
						} else {
							failedFiles.add(from);
						}
					}

					if (mode == Clipboard.MODE_MOVE && !failedFiles.contains(from)) {
						if (!rename) {
							FileHelper.delete(from, mediaStoreDeletes);
						} else {// rename, the media store update will be
								// handled later
							if (from.getContent() instanceof File) {
								mediaStoreDeletes.add(fromPath);
							}
						}
					}
				} else {
					// skip the file
					failedFiles.add(from);
				}
			} else {
				failedFiles.add(from);
			}

			// have to wait the new file is completed to send the broadcast
			if (!failedFiles.contains(from)) {
				if (to.getContent() instanceof File && to.exists()) {
					FileHelper.sendMediaScanBroadcast((File) to.getContent(), fileManager);
				}
			}

			signalFileFinish(length);
		}
	}

	private void signalOperationError(List<IFileWrapper> failedFiles) {
		Message msg = new Message();
		msg.what = MSG_OPERATION_ERROR;
		msg.obj = failedFiles;
		handler.sendMessage(msg);
	}

	private void signalRefreshActionBar() {
		Message msg = new Message();
		msg.what = MSG_REFRESH_ACTION_BAR;
		handler.sendMessage(msg);
	}

	private void signalSubFolderError(IFileWrapper from) {
		if (runInBackground) {
			// In background mode no dialog is shown: a toast appears and the worker does not wait.
			signalToast(fileManager.getString(R.string.operation_failed));
		} else {
			Message msg = new Message();
			msg.what = MSG_SUBFOLDER_ERROR;
			msg.obj = from;
			// Reset before the message is sent, so the loop below waits until a button stores
			// STAT_SKIP or STAT_CANCEL.
			subFolderErrorState = -1;
			handler.sendMessage(msg);

			// The worker blocks here until the subfolder dialog stores subFolderErrorState and
			// notifies lock.
			synchronized (lock) {
				try {
					// The loop guards against waking without a new state. An interrupt leaves the
					// state at -1, which is not STAT_CANCEL, so the paste goes on as if the folder
					// were skipped.
					while (subFolderErrorState == -1)
						lock.wait();
				} catch (InterruptedException ignore) {
					// ignore
				}
			}
		}
	}

	@Override
	protected void handleSpecialMessage(Message msg) {
		switch (msg.what) {
		case MSG_REFRESH_ACTION_BAR:
			fileManager.resetStandardToolbar();
			break;
		case MSG_SUBFOLDER_ERROR:
			IFileWrapper from = (IFileWrapper) msg.obj;
			// Built once and reused: each later subfolder error only sets the new file and shows
			// the dialog again. The anonymous subclass swaps the description and hides the check
			// box after the base prepareContents runs.
			if (subfolderErrorDlg == null) {
				subfolderErrorDlg = new OverrideDialog(fileManager) {

					@Override
					protected void prepareContents() {
						super.prepareContents();
						desc.setText(R.string.subfloder_error);
						check.setVisibility(View.GONE);
					}
				};
				subfolderErrorDlg.setPositiveButton(R.string.skip, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						synchronized (lock) {
							subFolderErrorState = STAT_SKIP;
							lock.notify();
						}
					}
				});

				subfolderErrorDlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						synchronized (lock) {
							subFolderErrorState = STAT_CANCEL;
							lock.notify();
						}
					}
				});

				subfolderErrorDlg.setCancelable(false);
			}
			subfolderErrorDlg.setFile(from);
			subfolderErrorDlg.show();
			break;
		case MSG_OPERATION_ERROR:
			finish();

			try {
				PasteErrorDialog dialog = new PasteErrorDialog(fileManager);
				dialog.setFiles((List<IFileWrapper>) msg.obj);
				dialog.show();
			} catch (Throwable e) {
				// ignore
			}
			break;
		}

	}

	@Override
	protected FileHelper.TaskInfo initTaskInfo() {
		// Sums the clipboard items into one TaskInfo. It works from a copy taken under the
		// clipboard lock and, unlike execute, does not clear the clipboard.
		FileHelper.TaskInfo info = new FileHelper.TaskInfo();

		List<IFileWrapper> contents = new ArrayList<IFileWrapper>();

		synchronized (Clipboard.getInstance()) {
			contents.addAll(Clipboard.getInstance().getContents());
		}

		for (IFileWrapper file : contents) {
			FileHelper.getTaskInfo(file, info, this);
		}

		return info;
	}

	@Override
	public void abort() {
		super.abort();

		// Also passes the abort to the listener of the file being copied.
		if (listener != null) {
			listener.abort();
		}
	}
}
