/*
 * Searches a folder tree for files that match the intent's criteria and lists them, letting the
 * user open, inspect, share, locate or delete each hit. onCreate shows a cancelable spinner and
 * starts a worker thread. The worker builds filters from intent extras and preferences, walks the
 * tree, sorts the hits and posts a message. handleMessage then dismisses the spinner and either
 * closes the activity or fills the adapter. The volatile stop flag links the cancel listener, the
 * walk loop and handleMessage, and the dialog callbacks act on the row stored in selection.
 */
package com.draravel.fm.pro;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.fm.action.Action;
import com.draravel.fm.action.BaseAction;
import com.draravel.fm.action.DetailsAction;
import com.draravel.fm.action.SelectionAwareAction;
import com.draravel.fm.action.ShareAction;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.FileListAdapter;
import com.draravel.fm.core.NavigateHelper;
import com.draravel.fm.core.SortHelper;
import com.draravel.fm.core.StaticHandler;
import com.draravel.fm.core.ThemeManager;
import com.draravel.fm.dialog.BaseDialog;
import com.draravel.fm.dialog.ContextMenuDialog;
import com.draravel.fm.dialog.DeleteConfirmDialog;
import com.draravel.fm.dialog.FileDetailsDialog;
import com.draravel.fm.dialog.FolderDetailsDialog;
import com.draravel.fm.model.FileWrapper;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.ShellWrapper;
import com.draravel.fm.search.FileNameFilter;
import com.draravel.fm.search.FileTypeFilter;
import com.draravel.fm.search.IFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SearchViewer extends BaseActivity implements StaticHandler.MessageHandler {
	/**
	 * Spinner shown while the search runs; it is set to null after dismissal so a later message
	 * cannot dismiss it twice.
	 */
	private ProgressDialog progressDialog;

	private FileListAdapter adapter;

	/**
	 * Ids passed to showDialog and mapped to dialog classes in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_CONTEXT = 0;
	private static final int DIALOG_FILE_DETAILS = 1;
	private static final int DIALOG_FOLDER_DETAILS = 2;

	/**
	 * Built with this activity as its MessageHandler, so handleMessage receives the worker
	 * thread's completion message.
	 */
	private Handler handler = new StaticHandler(this);

	/**
	 * Written by the worker thread before it posts its message, then read and edited on the UI
	 * thread; null until a search with at least one filter finishes.
	 */
	private List<IFileWrapper> searchResult;

	/**
	 * Set by the progress dialog's cancel listener; volatile so the worker loop sees the change
	 * without other synchronization.
	 */
	private volatile boolean stop = false;

	private Thread thread;

	/**
	 * Row last clicked or long-pressed; the context menu, details dialogs and delete callback all
	 * read this value later.
	 */
	private IFileWrapper selection;

	/**
	 * The message's fields are never read; its arrival alone signals that the search ended.
	 */
	public void handleMessage(Message msg) {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Throwable e) {
			// ignore, maybe the progress dialog have already been destroyed.
		}

		// After a cancel the walk may have stopped part way, so the partial result is dropped and
		// the caller receives RESULT_CANCELED.
		if (stop) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			ListView entryList = (ListView) findViewById(R.id.entryList);

			TextView textView = (TextView) findViewById(R.id.empty);
			textView.setText(getResources().getText(R.string.noResult));

			// The empty view is attached only here, so the no-result text appears only after a
			// completed search.
			entryList.setEmptyView(textView);
			// The hit count is appended in parentheses, so 12 hits adds " (12)" to the title.
			setTitle(getString(R.string.searchResult) + " ("
					+ searchResult.size() + ")");
			adapter.setInput(searchResult);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be applied before super.onCreate so it is in effect when the window is
		// built.
		ThemeManager.applyActivityTheme(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_view);

		ListView entryList = (ListView) findViewById(R.id.entryList);

		int entryRes = R.layout.file;

		adapter = new FileListAdapter(this, entryRes);
		entryList.setAdapter(adapter);

		entryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selection = adapter.getItem(position);
				openFile(selection);
			}
		});

		entryList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				selection = adapter.getItem(position);
				if (selection != null) {
					showDialog(DIALOG_CONTEXT);
				}
				// Returning true consumes the long press, so no click event follows it.
				return true;
			}
		});

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources()
				.getText(R.string.searching));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		// Only back-key cancel raises the flag, because touching outside the dialog was disabled
		// above.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				stop = true;
			}
		});

		thread = new Thread("Search File Thread") {

			@Override
			public void run() {
				// Without a "path" extra nothing is searched and no message is posted.
				String path = getIntent().getStringExtra("path");
				if (path != null) {
					IFileWrapper folder = FileHelper.toFile(SearchViewer.this,
							path);

					// A shell-backed folder is replaced by a plain File wrapper over the same
					// path, so the walk lists folders through java.io.File.
					if (folder instanceof ShellWrapper) {
						folder = new FileWrapper(new File(((ShellWrapper) folder)
								.getPath()));
					}

					List<IFilter> fileFilters = new ArrayList<IFilter>();

					String keyword = getIntent().getStringExtra("file_keyword");

					// An empty keyword adds no name filter.
					if (keyword != null && keyword.length() > 0) {
						fileFilters.add(new FileNameFilter(keyword));
					}

					int type = getIntent().getIntExtra("file_type", 0);

					// Type 0 adds no type filter.
					if (type != 0) {
						fileFilters.add(new FileTypeFilter(type));
					}

					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(SearchViewer.this);

					// Hidden files stay in the results unless the preference is explicitly false.
					boolean showHidden = prefs.getBoolean("showHidden", true);
					if (!showHidden) {
						fileFilters.add(new IFilter() {

							public boolean filter(IFileWrapper wrapper) {
								return !wrapper.isHidden();
							}

						});
					}

					// With no filters at all, no search runs and no message is posted.
					if (fileFilters.size() > 0) {
						searchResult = search(folder, fileFilters);
						Collections.sort(searchResult,
								SortHelper.getComparator(SortHelper.TYPE_NAME, true));
						handler.sendEmptyMessage(-1);
					}
				}
			}

			// Depth-first walk: dirs acts as a stack, so the most recently found folder is listed
			// next. Only descendants are tested against the filters, never the target itself, and
			// a matching directory is both added to the result and descended into.
			private List<IFileWrapper> search(IFileWrapper target,
					List<IFilter> filters) {
				List<IFileWrapper> result = new ArrayList<IFileWrapper>();

				if (filters != null) {
					LinkedList<IFileWrapper> dirs = new LinkedList<IFileWrapper>();
					dirs.addFirst(target);

					// The flag is checked once per folder, so a cancel takes effect only after the
					// current folder's children are processed.
					while (dirs.peek() != null && !stop) {
						IFileWrapper folder = dirs.removeFirst();
						// Folders that FileHelper.isLinkedFile reports as linked are not listed,
						// although they can still be hits themselves.
						if (!FileHelper.isLinkedFile(folder)) {
							IFileWrapper[] children = folder.listFiles();
							// A folder that cannot be listed yields null and is skipped.
							if (children != null) {
								for (IFileWrapper content : children) {
									if (filterFile(content, filters)) {
										result.add(content);
									}

									if (content.isDirectory()) {
										dirs.addFirst(content);
									}
								}
							}
						}
					}
				}
				return result;
			}

			// Filters are combined with AND: the first one that returns false rejects the file,
			// and an empty list accepts every file.
			private boolean filterFile(IFileWrapper target,
					List<IFilter> filters) {
				for (IFilter filter : filters) {
					if (!filter.filter(target)) {
						return false;
					}
				}
				return true;
			}
		};

		thread.start();
	}

	private void openFile(IFileWrapper file) {
		NavigateHelper.openFile(this, file);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// An unknown id leaves dialog null, so null is returned.
		BaseDialog dialog = null;
		switch (id) {
		case DIALOG_CONTEXT:
			dialog = new ContextMenuDialog(this);
			break;
		case DIALOG_FILE_DETAILS:
			dialog = new FileDetailsDialog(this);
			break;
		case DIALOG_FOLDER_DETAILS:
			dialog = new FolderDetailsDialog(this);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The context menu is rebuilt on every showing so its actions capture the current
		// selection.
		switch (id) {
		case DIALOG_FOLDER_DETAILS:
			FolderDetailsDialog folderDetailsDlg = (FolderDetailsDialog) dialog;
			folderDetailsDlg.setInput(selection);
			break;
		case DIALOG_FILE_DETAILS:
			FileDetailsDialog fileDetailsDlg = (FileDetailsDialog) dialog;
			fileDetailsDlg.setInput(selection);
			break;
		case DIALOG_CONTEXT:
			ContextMenuDialog contextMenuDialog = (ContextMenuDialog) dialog;

			List<Action> infos = new ArrayList<Action>();

			DetailsAction detailsAction = new DetailsAction(this,
					SelectionAwareAction.ActionType.SINGLE);
			detailsAction.setSelection(selection);
			infos.add(detailsAction);

			infos.add(new BaseAction<Context>(R.drawable.l_open,
					R.string.open, this) {
				public void onAction() {
					openFile(selection);
				}
			});

			ShareAction shareAction = new ShareAction(this, SelectionAwareAction.ActionType.SINGLE);
			shareAction.setSelection(selection);
			// Share is offered only when ShareAction reports itself enabled for this selection.
			if (shareAction.isEnabled()) {
				infos.add(shareAction);
			}

			infos.add(new BaseAction<Context>(R.drawable.l_edit,
					R.string.locateFile, this) {
				public void onAction() {
					// Locate opens the containing folder, and does nothing when getParentFile is
					// null.
					if (selection != null && selection.getParentFile() != null) {
						openFile(selection.getParentFile());
					}
				}
			});

			infos.add(new BaseAction<Context>(R.drawable.l_delete,
					R.string.delete, SearchViewer.this) {
				public void onAction() {
					DeleteConfirmDialog deleteConfirmDlg = new DeleteConfirmDialog(
							SearchViewer.this) {
						@Override
						protected void refreshContent() {
							// The row is removed only if the file is really gone; the list and
							// count then refresh, and RESULT_OK tells the caller that files
							// changed.
							if(selection != null && !selection.exists() && searchResult != null){
								searchResult.remove(selection);
								SearchViewer.this.adapter.setInput(searchResult);
								SearchViewer.this.adapter.notifyDataSetChanged();
								SearchViewer.this.setTitle(SearchViewer.this.getString(R.string.searchResult)
										+ " (" + searchResult.size() + ")");
								SearchViewer.this.setResult(Activity.RESULT_OK);
							}
						}

					};

					// The dialog takes a list, which here always holds one file.
					List<IFileWrapper> files = new ArrayList<IFileWrapper>();
					files.add(selection);
					deleteConfirmDlg.setFiles(files);

					deleteConfirmDlg.show();
				}
			});

			contextMenuDialog.setSelection(selection);
			contextMenuDialog.setInput(infos);

			break;
		}
	}

}
