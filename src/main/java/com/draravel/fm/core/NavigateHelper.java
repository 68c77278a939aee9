/*
 * Tracks folder history for the file manager screen and opens files or folders from a wrapper or a
 * path. Two stacks of paths hold the history. Opening a new folder pushes the current path on the
 * back stack and clears the forward stack; back and next move paths between the two. Opening a
 * file runs an OpenTask, which resolves it off the UI thread and treats zip and rar archives as
 * folders. For a locked archive it asks the UI thread for a password. The result is either shown
 * as a folder or handed to a viewer, another app or an open-as dialog.
 */
package com.draravel.fm.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.draravel.fm.dialog.DummyProgressDialog;
import com.draravel.fm.dialog.OpenAsDialog;
import com.draravel.fm.dialog.PasswordDialog;
import com.draravel.fm.model.CompressFileWrapper;
import com.draravel.fm.model.FileWrapper;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.pro.FileManager;
import com.draravel.fm.pro.ImageGallery;
import com.draravel.fm.pro.R;
import com.draravel.fm.pro.TextEditor;

import java.io.File;
import java.util.EmptyStackException;
import java.util.Stack;

public class NavigateHelper {

	/**
	 * Paths of folders left behind; the top is the folder back() returns to.
	 */
	private Stack<String> backStack;
	/**
	 * Paths left by back() and reached again by next(); cleared when a different folder is opened.
	 */
	private Stack<String> nextStack;

	private FileManager fileManager;

	public NavigateHelper(FileManager fileManager) {
		this.fileManager = fileManager;
		initStacks();
	}

	private void initStacks() {
		if (backStack == null)
			backStack = new Stack<String>();
		if (nextStack == null)
			nextStack = new Stack<String>();
	}

	public boolean canBack() {
		return !backStack.isEmpty();
	}

	public boolean canNext() {
		return !nextStack.isEmpty();
	}

	/**
	 * Entry point for user navigation. Opening a folder other than the current one drops forward
	 * history, and gotoFolder then records the old folder. Reopening the current folder leaves
	 * both stacks as they are.
	 */
	public void openFolder(IFileWrapper folder, boolean retainPosition) {
		IFileWrapper old = fileManager.getCurrentFolder();
		if (folder != null && !folder.equals(old)) {
			nextStack.clear();
		}

		gotoFolder(folder, retainPosition);
	}

	/**
	 * Pushes the current folder only when it differs from the target, so refreshing a folder adds
	 * no duplicate history entry.
	 */
	private void gotoFolder(IFileWrapper folder, boolean retainPosition) {
		IFileWrapper old = fileManager.getCurrentFolder();
		if (old != null && !old.equals(folder)) {
			backStack.push(old.getPath());
		}

		fileManager.setInput(folder, retainPosition);
	}

	/**
	 * Popping an empty forward stack throws; that is logged and the toolbar is refreshed instead
	 * of navigating. Going forward through gotoFolder pushes the current folder on the back stack.
	 */
	public void next() {
		try {
			String folder = nextStack.pop();
			gotoFolder(FileHelper.toFile(fileManager, folder), true);
		} catch (EmptyStackException e) {
			Log.e("com.draravel.fm", "Unable to next: ", e);
			fileManager.refreshToolbar();
		}
	}

	/**
	 * Pops the back stack and pushes the current folder on the forward stack. It calls setInput
	 * directly rather than gotoFolder, so the current folder is not pushed back on the back stack
	 * as well.
	 */
	public void back() {
		try {
			String folder = backStack.pop();
			IFileWrapper old = fileManager.getCurrentFolder();
			if (old != null)
				nextStack.push(old.getPath());
			fileManager.setInput(FileHelper.toFile(fileManager, folder), true);
		} catch (EmptyStackException e) {
			Log.e("com.draravel.fm", "Unable to back: ", e);
			fileManager.refreshToolbar();
		}
	}

	/**
	 * Returns at once for a null activity or file; the rest of the work runs in an OpenTask.
	 */
	public static void openFile(Activity activity, IFileWrapper file) {
		if (activity == null || file == null)
			return;

		new OpenTask(activity, file).execute();
	}

	public static void openFile(Activity activity, String path) {
		openFile(activity, path, null);
	}

	public static void openFile(Activity activity, String path, CallBack callBack) {
		if (activity == null || path == null)
			return;
		new OpenTask(activity, path, callBack).execute();
	}

	/**
	 * Starts FileManager on the given path; the reorder flag brings a running instance to the
	 * front instead of adding a new one.
	 */
	private static void openDirectory(Context context, IFileWrapper file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(context, FileManager.class);
		intent.putExtra("path", file.getPath());
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
	}

	public static void openSingleFile(Context context, IFileWrapper file) {
		openSingleFile(context, file, null);
	}

	/**
	 * Chooses how to show one file from the MIME type looked up from its extension. The callback,
	 * if any, runs when opening is done or given up.
	 */
	private static void openSingleFile(final Context context, IFileWrapper file, CallBack callBack) {
		final String ext = PropertiesHelper.getFileExtension(file);
		final String mime = PropertiesHelper.getMimeTypeFromExtension(ext);

		// remote images and text files are opened by the built-in viewers
		if (mime != null && mime.startsWith("image/") && PropertiesHelper.isRemoteFile(file)) {
			Uri uri = Uri.parse(file.getPath());
			Intent it = new Intent();
			it.setClass(context, ImageGallery.class);
			it.setDataAndType(uri, mime);
			context.startActivity(it);
			if (callBack != null)
				callBack.callBack();

		} else if (mime != null && mime.startsWith("text/") && PropertiesHelper.isRemoteFile(file)) {
			Uri uri = Uri.parse(file.getPath());
			Intent it = new Intent();
			it.setClass(context, TextEditor.class);
			it.setDataAndType(uri, mime);
			context.startActivity(it);
			if (callBack != null)
				callBack.callBack();

		} else {
			// Other files are made local first. Their callback tries a plain view intent for the
			// MIME type, then falls back to the open-as dialog on the local file.
			file.toLocalFile(context, new IFileWrapper.CallBack(context) {

				@Override
				public void callBack(Uri uri, File file) {
					boolean directOpen = false;
					boolean onOpenAs = false;
					if (mime != null) {
						Intent it = new Intent(Intent.ACTION_VIEW);
						it.setDataAndType(uri, mime);
						// Any failure to start a viewer, including no matching activity, leaves
						// directOpen false, so the dialog is tried next.
						try {
							getContext().startActivity(it);
							directOpen = true;
						} catch (ActivityNotFoundException e) {
						} catch (SecurityException e) {
						} catch (Throwable e) {
						}
					}

					if (!directOpen && file != null) {
						try {
							OpenAsDialog openAs = new OpenAsDialog(getContext());
							openAs.setSelection(new FileWrapper(file));
							openAs.show();

							// Once the dialog is shown, the caller's callback waits for its
							// dismissal; onOpenAs stops it from also running right away below.
							openAs.setOnDismissListener(new DialogInterface.OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialog) {
									if (callBack != null)
										callBack.callBack();
								}
							});
							onOpenAs = true;

						} catch (Throwable e) {
							Toast.makeText(getContext(), R.string.operation_failed, Toast.LENGTH_LONG)
									.show();
						}
					}

					if (!onOpenAs && callBack != null)
						callBack.callBack();
				}

				@Override
				public void onCanceled() {
					if (callBack != null)
						callBack.callBack();
				}
			});

		}
	}

	/**
	 * Runs in three steps. onPreExecute may show a cancelable progress dialog, and doInBackground
	 * resolves the target and decides whether it opens as a folder. onPostExecute then acts on
	 * that answer on the UI thread.
	 */
	private static class OpenTask extends AsyncTask<Void, Void, Boolean> implements
			StaticHandler.MessageHandler, DialogInterface.OnCancelListener {

		protected Activity activity;
		private IFileWrapper file;
		private String path;
		private CallBack callBack;

		private static final int MSG_PASSWORD = 1;

		/**
		 * passwordDialog and passwordLock carry the password prompt between the background thread
		 * and the UI thread.
		 */
		private PasswordDialog passwordDialog;
		private Object passwordLock = new Object();

		private Dialog progressDialog;
		private boolean isCancelled = false;

		/**
		 * Routes messages to handleMessage; doInBackground uses it to ask for a password.
		 */
		private Handler handler = new StaticHandler(this);

		public OpenTask(Activity activity, IFileWrapper file) {
			this.file = file;
			this.activity = activity;
		}

		public OpenTask(Activity activity, String path, CallBack callBack) {
			this.path = path;
			this.activity = activity;
			this.callBack = callBack;
		}

		@Override
		public void handleMessage(Message msg) {
			// Shows the password dialog and gives it passwordLock, so the waiting background
			// thread can be woken.
			if (msg.what == MSG_PASSWORD && activity != null) {
				try {
					passwordDialog = new PasswordDialog(activity, file, passwordLock);
					passwordDialog.show();
				} catch (Throwable e) {
					// No prompt, so no password: the waiting task goes on and fails.
					synchronized (passwordLock) {
						passwordLock.notify();
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			boolean showProgress = false;

			// Progress is shown for wrappers that load asynchronously or for local zip or rar
			// files; for a bare path, only when the path is remote.
			if (file != null || path == null) {
				if (file.asyncLoad() || isCompressFile(file)) {
					showProgress = true;
				}
			} else {
				showProgress = PropertiesHelper.isRemoteFile(path);
			}

			if (showProgress) {
				// Inside FileManager its own progress dialog is used, with this task as cancel
				// listener; elsewhere a dummy dialog is shown.
				if (activity instanceof FileManager) {
					progressDialog = ((FileManager) activity).showProgressDialog(true, this);
				} else {
					progressDialog = new DummyProgressDialog(activity, true);
					progressDialog.setOnCancelListener(this);
					progressDialog.show();
				}
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			isCancelled = true;
			if (callBack != null)
				callBack.callBack();
		}

		/**
		 * True for a local, non-directory file whose path ends in .zip or .rar, ignoring case.
		 */
		private boolean isCompressFile(IFileWrapper file) {
			return file.getContent() instanceof File
					&& !file.isDirectory()
					&& (file.getPath().toLowerCase().endsWith(".zip") || file.getPath()
							.toLowerCase().endsWith(".rar"));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// A task built from a path resolves it here, off the UI thread.
			if (file == null && path != null) {
				file = FileHelper.toFile(activity, path);
			}

			if (file == null)
				return false;

			boolean compressFile = false;

			// zip and rar files are opened as folders, asking for a password if needed
			if (file.getContent() instanceof File && file.exists() && !file.isDirectory()) {
				boolean tryZip = file.getName().toLowerCase().endsWith(".zip");
				if (tryZip || file.getName().toLowerCase().endsWith(".rar")) {
					// A plain wrapper, or a compress wrapper that still needs a password, is
					// reopened through testPasswordForCompressFile. A null result means the
					// archive could not be opened.
					if (!(file instanceof CompressFileWrapper) || ((CompressFileWrapper) file).needInputPassword()) {
						file = testPasswordForCompressFile(activity, (File) file.getContent(),
								null, tryZip);
					}
					compressFile = true;
				}
			} else if (!file.exists()) {
				file = null;
			}

			// True means open as a folder: a directory, or an archive that opened. False with a
			// non-null file means open as a single file.
			return file != null && (file.isDirectory() || compressFile);
		}

		/**
		 * Tries the archive with the given password. On WRONG_PASSWORD it asks the user once and
		 * retries with the entered password. Any other status, no password entered or a second
		 * failure returns null.
		 */
		private CompressFileWrapper testPasswordForCompressFile(final Context context, File file,
				final String password, final boolean isZip) {
			CompressFileWrapper wrapper = null;
			CompressFileWrapper.CompressStatus<? extends CompressFileWrapper> result = CompressFileWrapper
					.newInstance(context, file, password, isZip);
			if (result.status == CompressFileWrapper.Status.OK) {
				wrapper = result.content;
			} else if (result.status == CompressFileWrapper.Status.WRONG_PASSWORD) {
				// show the password dialog on the UI thread and wait for it
				Message msg = new Message();
				msg.what = MSG_PASSWORD;
				// Blocks this background thread until passwordLock is notified; an interrupt also
				// resumes it. The request is sent under the lock, so no notify comes before the wait.
				synchronized (passwordLock) {
					handler.sendMessage(msg);
					try {
						passwordLock.wait();
					} catch (InterruptedException e) {
					}
				}

				// With no dialog or no password entered, wrapper stays null.
				if (passwordDialog != null && passwordDialog.getPassword() != null) {
					result = CompressFileWrapper.newInstance(context, file,
							passwordDialog.getPassword(), isZip);
					if (result.status == CompressFileWrapper.Status.OK) {
						wrapper = result.content;
					}
				}
			}

			return wrapper;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task stops here; onCancel has already run the callback.
			if (isCancelled)
				return;

			super.onPostExecute(result);
			// file is null when resolving the path, finding the file or opening the archive
			// failed.
			if (file == null) {
				Toast.makeText(activity, activity.getString(R.string.operation_failed),
						Toast.LENGTH_LONG).show();
				try {
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
				} catch (Throwable e) {
				}
				if (callBack != null)
					callBack.callBack();
				return;
			}

			if (result) {
				// Inside FileManager the folder opens in place and enters history. From any other
				// activity a FileManager is started on it and this activity finishes.
				if (activity instanceof FileManager) {
					((FileManager) activity).getNavigator().openFolder(file, true);
				} else {
					openDirectory(activity, file);
					try {
						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
					} catch (Throwable e) {
					}
					activity.finish();
				}

				if (callBack != null)
					callBack.callBack();

			} else {
				// Not a folder, so the file goes to a viewer; openSingleFile runs the callback
				// itself, so it is not run here.
				openSingleFile(activity, file, callBack);
				if (progressDialog != null) {
					try {
						progressDialog.dismiss();
					} catch (Throwable e) {
					}
				}
			}
		}
	}

	/**
	 * Notified when an open request finishes, fails or is cancelled.
	 */
	public static interface CallBack {

		void callBack();
	}
}
