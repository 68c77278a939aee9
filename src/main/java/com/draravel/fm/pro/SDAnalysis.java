/*
 * Shows how much space each entry of a storage folder takes, with folders listed first and then by
 * size, a bar scaled to the folder's total and a percentage of the volume's capacity. onCreate
 * builds the toolbar, reads volume totals through updateTotalStorage, installs the list adapter
 * and opens the primary external storage root through setInput. setInput runs a ProgressTask whose
 * background step lists the children and sizes them with calculateFolderLength, which fills
 * folderLengthCache so later visits to the same paths can reuse the sizes. A long press opens a
 * context dialog whose delete action subtracts the removed size from cached ancestors and drops
 * the row. updateTotalStorage must run before the first setInput, because setInput needs
 * externalPath to be non-null.
 */
package com.draravel.fm.pro;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draravel.fm.action.Action;
import com.draravel.fm.action.BaseAction;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.POJOListAdapter;
import com.draravel.fm.core.ProgressTask;
import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.core.ThemeManager;
import com.draravel.fm.dialog.ContextMenuBaseDialog;
import com.draravel.fm.dialog.DeleteConfirmDialog;
import com.draravel.fm.model.FileWrapper;
import com.draravel.fm.model.IFileWrapper;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SDAnalysis extends BaseActivity {

	/**
	 * Id for showDialog; onCreateDialog builds the dialog and onPrepareDialog refills its actions
	 * and header each time it is shown.
	 */
	private static final int DIALOG_CONTEXT = 0;

	private DisplayMetrics metrics;
	private ListView entryList;
	private POJOListAdapter<FileInfo> adapter;
	/**
	 * Byte total of the shown folder, written by the background task and used by bindView as the
	 * denominator for bar widths.
	 */
	private long currentLength;
	private File current;
	/**
	 * Entry last long-pressed; read by onPrepareDialog and by the delete callback after the dialog
	 * closes.
	 */
	private FileInfo selection;
	private Button up;
	private AnalysisInfo deviceInfo;
	private AnalysisInfo sdcardInfo;
	/**
	 * True when the shown folder's path starts with externalPath; getAnalysisInfo uses it to pick
	 * which volume the percentages divide by.
	 */
	private boolean extFolder = false;
	/**
	 * Secondary card path from FileHelper; if there is none, updateTotalStorage replaces it with
	 * the primary external storage path.
	 */
	private String externalPath = null;
	
	/**
	 * This cache is used to for performance reason. We analyze the folder length data for the first time, 
	 * and cache it for the the current activity lifecycle. 
	 */
	private Map<String, Long> folderLengthCache = new HashMap<String, Long>();

	@Override
	protected void onCreate(Bundle icicle) {
		ThemeManager.applyActivityTheme(this);
		super.onCreate(icicle);

		setContentView(R.layout.sd_analysis);

		// Without mounted storage only a toast appears, and the list, adapter and up button are
		// never set up.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {

			folderLengthCache.clear();

			LinearLayout toolbar = (LinearLayout) findViewById(R.id.toolbar);

			LayoutInflater inflater = LayoutInflater.from(this);
			Button home = (Button) inflater.inflate(R.layout.button, null, false);
			setButtonDrawable(home, R.drawable.l_home);
			home.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					File home = Environment.getExternalStorageDirectory();
					setInput(home);
				}
			});
			home.setText(R.string.home);
			toolbar.addView(home);

			up = (Button) inflater.inflate(R.layout.button, null, false);
			setButtonDrawable(up, R.drawable.l_up);
			up.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onClickUp();
				}
			});
			up.setText(R.string.up);
			toolbar.addView(up);
			
			// The card button is added only when FileHelper reports a separate path; the same
			// value also marks where up stops.
			externalPath = FileHelper.getExternalPath();
			if (externalPath != null) {
				Button sdcard = (Button) inflater.inflate(R.layout.button, null, false);
				setButtonDrawable(sdcard, R.drawable.l_sdcard);
				sdcard.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						File sdcardDir = new File(FileHelper.getExternalPath());
						setInput(sdcardDir);
					}
				});
				sdcard.setText(R.string.sd_card);
				toolbar.addView(sdcard);
			}

			Button exit = (Button) inflater.inflate(R.layout.button, null, false);
			setButtonDrawable(exit, R.drawable.l_exit);
			exit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					finish();
				}
			});
			exit.setText(R.string.exit);
			toolbar.addView(exit);

			// Runs before setInput so that externalPath is non-null for its startsWith check.
			updateTotalStorage();

			entryList = (ListView) findViewById(R.id.entryList);
			View emptyView = findViewById(R.id.empty);
			entryList.setEmptyView(emptyView);

			adapter = new POJOListAdapter<FileInfo>(this, R.layout.sd_analysis_entry, Collections.<FileInfo> emptyList()) {

				private NumberFormat percentFormat = new DecimalFormat("0.00");

				@Override
				protected View newView(ViewGroup parent, int position) {
					View view = super.newView(parent, position);

					// cache views
					ViewHolder holder = new ViewHolder();
					holder.nameText = (TextView) view.findViewById(R.id.name);
					holder.percentageView = (ImageView) view.findViewById(R.id.percentage);
					holder.typeText = (TextView) view.findViewById(R.id.type);
					holder.iconView = (ImageView) view.findViewById(R.id.icon);

					view.setTag(holder);
					return view;
				}

				@Override
				protected void bindView(View view, Context context, FileInfo entry) {
					ViewHolder holder = (ViewHolder) view.getTag();

					holder.iconView.setImageResource(PropertiesHelper.getIconResourceId(new FileWrapper(entry.file)));
					holder.nameText.setText(entry.file.getName());

					String slen = PropertiesHelper.lengthToSize(entry.length);
					
					// The percentage is relative to the whole volume, not the folder: a 512 MiB
					// entry on an 8 GiB volume gives 512 * 100 / 8192 = 6.25, shown as "6.25%".
					String percentage = percentFormat.format((double) (entry.length * 100) / SDAnalysis.this.getAnalysisInfo().totalLength) + "%";
					holder.typeText.setText(slen + " | " + percentage);

					// Bar height of 6 dp converted to pixels.
					int height = (int) (6 * getDisplayMetrics().density);

					GradientDrawable barGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
							new int[] { Color.WHITE, Color.YELLOW, Color.GRAY });
					// Room left for the bar after 145 dp of icon and text; a 720 px wide screen at
					// density 2 gives 720 - 290 = 430 px.
					int optimalWidth = (int) (getDisplayMetrics().widthPixels - 145 * getDisplayMetrics().density);

					holder.percentageView.setImageDrawable(barGradient);

					int len = 0;
					if (currentLength > 0) {
						// Multiplying before dividing keeps precision in long arithmetic: a 300 MB
						// entry in a 1200 MB folder with 430 px of room gets 300 * 430 / 1200 =
						// 107 px. An empty folder total leaves the width at 0 and avoids dividing
						// by zero.
						len = (int) (entry.length * optimalWidth / currentLength);
					}

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(len, height);
					holder.percentageView.setLayoutParams(params);

				}

				final class ViewHolder {
					TextView nameText;
					ImageView percentageView;
					TextView typeText;
					ImageView iconView;
				}

			};

			entryList.setAdapter(adapter);

			// Starts hidden; AdapterView shows it again when the adapter reports no items after a
			// scan.
			emptyView.setVisibility(View.INVISIBLE);
			entryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					FileInfo item = (FileInfo) parent.getItemAtPosition(position);
					if (item != null && item.file != null) {
						File file = item.file;
						// Only folders open; a click on a plain file does nothing.
						if (file.isDirectory()) {
							setInput(file);
						}
					}
				}
			});

			entryList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// The entry is stored before showDialog so that onPrepareDialog and the delete
					// callback can read it; returning true consumes the press, so no click
					// follows.
					SDAnalysis.this.selection = (FileInfo) parent.getItemAtPosition(position);
					if (SDAnalysis.this.selection != null) {
						showDialog(DIALOG_CONTEXT);
					}

					return true;
				}
			});

			File sdRoot = Environment.getExternalStorageDirectory();
			setInput(sdRoot);
		} else {
			Toast.makeText(this, R.string.no_sd, Toast.LENGTH_LONG).show();
		}
	}

	private void updateTotalStorage() {

		File data = Environment.getDataDirectory();

		deviceInfo = new AnalysisInfo(data.getPath());
		
		if(externalPath == null){
			externalPath = Environment.getExternalStorageDirectory().getPath();
		}
		
		// StatFs on the external path can fail; falling back to deviceInfo keeps sdcardInfo
		// non-null, so both rows then show the device numbers.
		try {
			sdcardInfo = new AnalysisInfo(externalPath);
		} catch (Throwable th) {
			Log.e("com.draravel.fm", "Error when parse storage info for external storage: " + externalPath, th);

			sdcardInfo = deviceInfo;
		}

		
		TextView sdtotal = (TextView) findViewById(R.id.sd_total);
		sdtotal.setText(PropertiesHelper.lengthToSize(sdcardInfo.totalLength));

		TextView sdavail = (TextView) findViewById(R.id.sd_avail);
		sdavail.setText(PropertiesHelper.lengthToSize(sdcardInfo.availLength));

		TextView deviceTotal = (TextView) findViewById(R.id.device_total);
		deviceTotal.setText(PropertiesHelper.lengthToSize(deviceInfo.totalLength));

		TextView deviceAvail = (TextView) findViewById(R.id.device_avail);
		deviceAvail.setText(PropertiesHelper.lengthToSize(deviceInfo.availLength));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (folderLengthCache != null) {
			folderLengthCache.clear();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Unknown ids yield null.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CONTEXT: {
			dialog = new AnalysisContextDialog(this);
			break;
		}
		}
		
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_CONTEXT: {
			AnalysisContextDialog contextMenuDialog = (AnalysisContextDialog) dialog;
			// The action list is rebuilt on every prepare and holds only delete.
			List<Action> infos = new ArrayList<Action>();

			infos.add(new BaseAction<Context>(R.drawable.l_delete, R.string.delete, this) {
				public void onAction() {
					DeleteConfirmDialog deleteConfirmDlg = new DeleteConfirmDialog(SDAnalysis.this) {

						@Override
						protected void refreshContent() {
							// Runs after the delete dialog finishes; acting only when the file is
							// gone leaves the cache and the list unchanged if deletion failed.
							if (SDAnalysis.this.selection != null) {
								if (!SDAnalysis.this.selection.file.exists()) {
									long filelen = SDAnalysis.this.selection.length;

									// update cache
									File sdcardRoot = Environment.getExternalStorageDirectory();
									File parentFile = SDAnalysis.this.selection.file.getParentFile();

									// Subtracts the deleted size from every cached ancestor,
									// clamped at 0. The walk ends after the primary storage root,
									// which is adjusted too, or at the top of the path.
									while (parentFile != null && !parentFile.equals(sdcardRoot.getParentFile())) {
										String key = parentFile.getPath();
										if (folderLengthCache.containsKey(key)) {
											long val = folderLengthCache.get(parentFile.getPath()) - filelen;
											folderLengthCache.put(key, val < 0 ? 0 : val);
										}

										parentFile = parentFile.getParentFile();
									}

									// update storage info
									updateTotalStorage();

									// Qualified: inside this dialog "adapter" is the dialog's own list.
									SDAnalysis.this.adapter.getItems().remove(SDAnalysis.this.selection);
									SDAnalysis.this.adapter.notifyDataSetChanged();
									// Signals to the calling activity that storage contents
									// changed.
									setResult(RESULT_OK);
								}
							}
						}

					};

					List<IFileWrapper> files = new ArrayList<IFileWrapper>();
					files.add(new FileWrapper(SDAnalysis.this.selection.file));
					deleteConfirmDlg.setFiles(files);
					deleteConfirmDlg.show();

				}
			});

			// Wraps the selection so the menu header shows its icon and name.
			contextMenuDialog.setSelection(selection);

			contextMenuDialog.setInput(infos);
			break;
		}

		}
	}

	/**
	 * Get the Android attached screen metrics.
	 */
	private DisplayMetrics getDisplayMetrics() {
		// Read once and reused for every bound row.
		if (metrics == null) {
			metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}
		return metrics;
	}

	private void onClickUp() {
		if (current != null) {
			File parent = current.getParentFile();

			File sdcardRoot = Environment.getExternalStorageDirectory();
			// Up never climbs above the primary root or the external path; at either of them it
			// closes the screen instead.
			if (!current.equals(sdcardRoot) && !current.getPath().equals(FileHelper.getExternalPath())) {
				setInput(parent);
			} else {
				finish();
			}
		} else {
			// No folder is shown (storage not mounted), so up closes the screen.
			finish();
		}
	}

	private void setInput(File folder) {
		if (folder != null) {
			String folderPath = folder.getPath();
			// With externalPath "/storage/sdcard1", the folder "/storage/sdcard1/DCIM" gives true
			// and percentages use sdcardInfo. When externalPath fell back to the primary path,
			// every folder under it counts as external.
			extFolder = folderPath.startsWith(externalPath);
			
			// Set before the task starts, so the title, the button state and onCancelled all refer
			// to the folder being loaded.
			current = folder;
			new ProgressTask<File, List<FileInfo>>(this, true) {

				@Override
				protected void doPostExecute(List<FileInfo> result) {
					SDAnalysis.this.adapter.setInput(result);
					SDAnalysis.this.adapter.notifyDataSetInvalidated();

					SDAnalysis.this.setTitle(current.getPath());

					// refresh button status
					SDAnalysis.this.refreshButtons();
				}

				@Override
				protected void onCancelled() {
					super.onCancelled();
					File sdRoot = Environment.getExternalStorageDirectory();
					// Cancelling at the primary root with nothing listed closes the screen;
					// elsewhere only the up button is refreshed for current.
					if (current.equals(sdRoot) && adapter.getCount() == 0) {
						finish();
					} else {
						refreshButtons();
					}
				}

				@Override
				protected List<FileInfo> doInBackground(File... params) {
					File folder = params[0];

					List<FileInfo> list = analyzeFileInfo(folder, this);

					// When cancelled, the partial list is returned unsorted and currentLength
					// keeps its old value.
					if (!isCancelled()) {
						Collections.sort(list);

						// Written on the background thread; bindView reads it only after
						// doPostExecute hands over the list.
						currentLength = calculateFolderLength(folder, this);
					}

					return list;
				}

			}.execute(folder);
		}
	}

	private void refreshButtons() {
		File sdRoot = Environment.getExternalStorageDirectory();

		if (current != null && (current.equals(sdRoot) || current.getPath().equals(externalPath))) {
			up.setEnabled(false);
			setButtonDrawable(up, R.drawable.d_up);
		} else {
			up.setEnabled(true);
			setButtonDrawable(up, R.drawable.l_up);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		boolean done = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onClickUp();
			done = true;
			break;
		default:
			done = super.onKeyDown(keyCode, e);
			break;
		}

		return done;
	}

	private List<FileInfo> analyzeFileInfo(File file, ProgressTask<File, List<FileInfo>> task) {
		List<FileInfo> list = new ArrayList<FileInfo>();
		File[] files = null;
		try {
			// listFiles returns null for unreadable folders, which yields an empty list; a
			// SecurityException is turned into an empty list too.
			files = file.listFiles();
		} catch (SecurityException e) {
			files = new File[0];
		}

		if (files != null) {
			for (File child : files) {
				if (task.isCancelled()) {
					return list;
				}
				FileInfo info = new FileInfo(child);
				// Entries that FileHelper reports as links are sized by their own length and are
				// not walked, so their targets are not counted.
				if (child.isDirectory() && !FileHelper.isLinkedFile(new FileWrapper(child))) {
					info.length = calculateFolderLength(child, task);
				} else {
					// file length
					try {
						info.length = child.length();
					} catch (SecurityException e) {
						info.length = 0;
					}
				}
				list.add(info);
			}
		}

		return list;
	}

	/**
	 * Sums every non-link file under the folder without recursion. Folder A holding file a (10)
	 * and folder B holding file b (5): the first pass fills allDirList as [B, A]; the second pass
	 * caches B = 5, then A = 10 + 5 = 15, and returns 15. Only the top folder is checked against
	 * the cache up front; subfolders are listed again and their entries overwritten.
	 */
	private long calculateFolderLength(File folder, ProgressTask<File, List<FileInfo>> task) {
		String folderPath = folder.getPath();
		if (folderLengthCache.containsKey(folderPath)) {
			return folderLengthCache.get(folderPath);
		}

		long result = 0;
		// dirList is the stack still to be listed; allDirList records every folder found, newest
		// first.
		LinkedList<File> dirList = new LinkedList<File>();
		LinkedList<File> allDirList = new LinkedList<File>();
		// Children FileHelper reports as links; the second pass skips them, so nothing is counted
		// through a link and no link target is walked.
		Set<File> linkSet = new HashSet<File>();

		dirList.addFirst(folder);
		allDirList.addFirst(folder);

		// Non recursion, break if user wants
		while (dirList.peek() != null) {
			// A cancel during discovery returns 0 and caches nothing.
			if (task.isCancelled()) {
				return result;
			}

			File file = dirList.removeFirst();
			File[] files = null;
			try {
				files = file.listFiles();
			} catch (SecurityException e) {
				files = new File[0];
			}

			if (files != null) {
				for (File child : files) {
					if (FileHelper.isLinkedFile(new FileWrapper(child))) {
						linkSet.add(child);
					} else if (child.isDirectory()) {
						dirList.addFirst(child);
						allDirList.addFirst(child);
					}
				}
			}
		}

		// check if the folder is already got the length, if so, we simple
		// select from cache
		while (allDirList.peek() != null && !task.isCancelled()) {
			// Each folder is added ahead of its parent, so taking from the head finishes children
			// before parents and their cached lengths are ready for the lookup below.
			File file = allDirList.removeFirst();
			long len = 0;

			File[] files = null;
			try {
				files = file.listFiles();
			} catch (SecurityException e) {
				files = new File[0];
			}

			if (files != null) {
				for (File child : files) {
					// ignore symbolic link

					if (!linkSet.contains(child)) {
						if (child.isDirectory()) {
							String path = child.getPath();
							if (folderLengthCache.containsKey(path)) {
								len += folderLengthCache.get(path);
							} else {
								// A child folder missing from the cache is logged and counted as
								// 0.
								Log.e("com.draravel.fm", "Error when analyze folder length, algrithm is wrong at " + path);
							}
						} else {
							// file length
							try {
								long l = child.length();
								result += l;
								len += l;
							} catch (SecurityException e) {
								// A file whose length cannot be read adds nothing.
								result += 0;
							}
						}
					}
				}
			}

			// add folder cache
			folderLengthCache.put(file.getPath(), len);
		}

		// Equals the length cached for the top folder when the walk was not cancelled.
		return result;
	}

	@SuppressWarnings("deprecation")
	private void setButtonDrawable(Button btn, int imageResId) {
		Drawable d = this.getResources().getDrawable(imageResId);
		if (d instanceof BitmapDrawable) {
			// setCompoundDrawables uses the bounds as given, so bitmaps get their own pixel size;
			// other drawable types keep whatever bounds they have.
			d.setBounds(0, 0, ((BitmapDrawable) d).getBitmap().getWidth(), ((BitmapDrawable) d).getBitmap().getHeight());
		}
		// The icon goes in the top slot, above the button text.
		btn.setCompoundDrawables(null, d, null, null);
	}
	
	public AnalysisInfo getAnalysisInfo(){
		// The folder volume decides the basis: sdcardInfo for paths under externalPath, otherwise
		// deviceInfo.
		return extFolder ? sdcardInfo : deviceInfo;
	}

	public class AnalysisInfo {
		public long totalLength;
		public long availLength;

		public AnalysisInfo(String path) {
			initialize(path);
		}

		void initialize(String path) {
			// Block counts are widened to long before multiplying: 4096-byte blocks × 2,000,000
			// blocks = 8,192,000,000 bytes, beyond the int range.
			StatFs stat = new StatFs(path);
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			long availableBlocks = stat.getAvailableBlocks();
			totalLength = totalBlocks * blockSize;
			availLength = availableBlocks * blockSize;
		}
	}

	/**
	 * Pairs a child with its computed size; the size stays 0 when the scan was cancelled before it
	 * was reached.
	 */
	class FileInfo implements Comparable<FileInfo> {
		public File file;
		public long length = 0;

		public FileInfo(File file) {
			this.file = file;
		}

		@Override
		public int compareTo(FileInfo another) {
			int result = -1;

			if (file.isDirectory() && !another.file.isDirectory()) {
				result = -1;
			} else if (!file.isDirectory() && another.file.isDirectory()) {
				result = 1;
			} else {
				if (length > another.length) {
					result = -1;
				} else if (length < another.length) {
					result = 1;
				} else {
					result = 0;
				}
			}
			return result;
		}
	}

	/**
	 * Static, so it holds no reference to the activity; the activity passes in both the actions
	 * and the selection.
	 */
	private static class AnalysisContextDialog extends ContextMenuBaseDialog<FileInfo> {

		public AnalysisContextDialog(Context context) {
			super(context);
		}

		@Override
		public void setSelection(FileInfo selection) {
			this.setMenuOwner(new MenuOwner<FileInfo>(selection) {

				@Override
				public int getIcon() {
					// A null selection shows the unknown icon and an empty name.
					return this.item == null ? R.drawable.x_unknown : PropertiesHelper.getIconResourceId(this.item.file.getPath());
				}

				@Override
				public String getName() {
					return this.item == null ? "" : this.item.file.getName();
				}

			});
		}

	}

}
