/*
 * An activity that lets the user browse folders or bookmarks, pick one entry, name it and hand
 * back a home-screen shortcut as its result. onCreate builds a toolbar of four buttons and a list
 * whose adapter draws each entry with a check mark. setInput and the bookmark button replace the
 * list contents, and both clear the selection. selectFile keeps a single selection through
 * selectedFile and checkedView, and the create button opens ShortcutCreateDialog for that
 * selection. The dialog calls setResult and finish. The database helper is opened only when
 * bookmarks are first shown and is closed in onDestroy.
 */
package com.draravel.fm.pro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.FileParser;
import com.draravel.fm.core.POJOListAdapter;
import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.core.SortHelper;
import com.draravel.fm.core.ThemeManager;
import com.draravel.fm.db.BookmarkDAO;
import com.draravel.fm.db.FileDBHelper;
import com.draravel.fm.model.Bookmark;
import com.draravel.fm.model.FileWrapper;
import com.draravel.fm.model.IFileWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FileShortcutsLauncher extends BaseActivity {

	private TextView titleView;
	private ListView entryList;
	private Button up;
	/**
	 * The last folder passed to setInput. Showing bookmarks leaves it unchanged.
	 */
	private IFileWrapper currentFolder;
	private Button shortcut;
	/**
	 * The single chosen entry, or null when nothing is chosen. It is reset each time the list
	 * contents are replaced.
	 */
	private IFileWrapper selectedFile;
	/**
	 * Holds the last check image set to "on", so a later selection can switch it off without
	 * rebinding the list.
	 */
	private ImageView checkedView; // checked view
	private POJOListAdapter<IFileWrapper> adapter;
	/**
	 * Created on first use by getDBHelper and closed in onDestroy.
	 */
	private SQLiteOpenHelper helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.shortcut_main);

		titleView = (TextView) findViewById(R.id.title);

		LinearLayout toolbar = (LinearLayout) findViewById(R.id.toolbar);

		LayoutInflater inflater = LayoutInflater.from(this);

		// home button

		Button home = (Button) inflater.inflate(R.layout.shortcut_button, null, false);
		setButtonDrawable(home, R.drawable.l_home);
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoHome();
			}
		});
		home.setText(R.string.home);
		toolbar.addView(home);

		// up button

		up = (Button) inflater.inflate(R.layout.shortcut_button, null, false);
		setButtonDrawable(up, R.drawable.l_up);
		up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At the root getParentFile gives null, and setInput ignores a null argument, so
				// tapping Up there does nothing.
				if (currentFolder != null) {
					setInput(currentFolder.getParentFile());
				}
			}
		});
		up.setText(R.string.up);
		toolbar.addView(up);

		// bookmark button

		Button bookmark = (Button) inflater.inflate(R.layout.shortcut_button, null, false);
		setButtonDrawable(bookmark, R.drawable.l_bookmark);
		bookmark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// display all bookmarks
				titleView.setText(R.string.bookmarks);

				BookmarkDAO bookmarkDAO = new BookmarkDAO(getDBHelper());
				List<Bookmark> bookmarks = bookmarkDAO.queryBookmarks();

				List<BookmarkWrapper> wrappers = new ArrayList<FileShortcutsLauncher.BookmarkWrapper>();
				for (Bookmark bookmark : bookmarks) {
					wrappers.add(new BookmarkWrapper(bookmark));
				}
				// Sorted by BookmarkWrapper.compareTo, which orders by file type and then by
				// lowercase name.
				Collections.sort(wrappers);

				// Copied into a List of the interface type because the adapter is typed to
				// IFileWrapper.
				List<IFileWrapper> input = new ArrayList<IFileWrapper>(wrappers);
				adapter.setInput(input);
				selectedFile = null;
				adapter.notifyDataSetChanged();

				// Bookmarks start unselected. Up is disabled because this view has no parent
				// folder.
				refreshShortcutButton(false);
				refreshUpButton(false);
			}
		});
		bookmark.setText(R.string.bookmarks);
		toolbar.addView(bookmark);

		// shortcut button
		shortcut = (Button) inflater.inflate(R.layout.shortcut_button, null, false);
		// This icon is replaced before display, because gotoHome at the end of onCreate calls
		// refreshShortcutButton(false).
		setButtonDrawable(shortcut, R.drawable.l_up);
		shortcut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedFile != null) {
					new ShortcutCreateDialog(FileShortcutsLauncher.this, selectedFile).show();
				}
			}
		});
		shortcut.setText(R.string.create);
		toolbar.addView(shortcut);

		entryList = (ListView) findViewById(R.id.entryList);
		entryList.setEmptyView(findViewById(R.id.empty));

		// Starts empty; gotoHome fills the list at the end of onCreate.
		adapter = new POJOListAdapter<IFileWrapper>(this, R.layout.shortcut_item, Collections.<IFileWrapper> emptyList()) {
			@Override
			protected View newView(ViewGroup parent, int layoutId) {
				// The holder caches the three child views, so bindView avoids a findViewById call
				// on every bind.
				View view = super.newView(parent, layoutId);

				ViewHolder holder = new ViewHolder();

				holder.nameText = (TextView) view.findViewById(R.id.name);
				holder.iconView = (ImageView) view.findViewById(R.id.icon);
				holder.checkView = (ImageView) view.findViewById(R.id.star);

				view.setTag(holder);

				return view;
			}

			@Override
			protected void bindView(View view, Context context, final IFileWrapper file) {
				ViewHolder holder = (ViewHolder) view.getTag();

				holder.iconView.setImageResource(getIconResourceId(file));

				holder.nameText.setText(file.getName());
				holder.nameText.setTextSize(ThemeManager.getFontSize(context, ThemeManager.FontSize.FONT_SINGLE));

				if (file.equals(selectedFile)) {
					holder.checkView.setImageResource(R.drawable.btn_check_on);
					// Remembers which image shows the check, so selectFile can clear it later.
					checkedView = holder.checkView;
				} else {
					holder.checkView.setImageResource(R.drawable.btn_check_off);
				}

				// Tapping the check image selects the entry even for a directory, whereas tapping
				// the row opens a directory.
				holder.checkView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectFile(file, (ImageView) v);
					}
				});
			}

			final class ViewHolder {
				TextView nameText;

				ImageView iconView;

				ImageView checkView;
			}
		};

		entryList.setAdapter(adapter);

		entryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				IFileWrapper file = (IFileWrapper) parent.getItemAtPosition(position);

				// BookmarkWrapper.isDirectory is always false, so tapping a bookmark selects it
				// instead of opening it.
				if (file.isDirectory()) {
					setInput(file);
				} else {
					selectFile(file, (ImageView) view.findViewById(R.id.star));
				}

			}
		});

		gotoHome();
	}

	private void gotoHome() {
		setInput(FileHelper.toFile(this, FileHelper.getHomeDirectory(this)));
	}

	/**
	 * Toggles a single selection. For example, tapping A checks A. Tapping A again unchecks it and
	 * sets the selection to null. Tapping B after A unchecks A's image and checks B's.
	 */
	private void selectFile(IFileWrapper file, ImageView view) {
		// The previous check is cleared first, even when it belongs to the same entry; the branch
		// below then sets that entry's state.
		if (checkedView != null) {
			checkedView.setImageResource(R.drawable.btn_check_off);
		}

		if (file.equals(selectedFile)) {
			selectedFile = null;
			view.setImageResource(R.drawable.btn_check_off);
		} else {
			selectedFile = file;
			view.setImageResource(R.drawable.btn_check_on);
			checkedView = view;
		}

		refreshShortcutButton(selectedFile != null);
	}

	/**
	 * A null argument is ignored, which covers Up at the root.
	 */
	private void setInput(IFileWrapper wrapper) {
		if (wrapper != null) {
			currentFolder = wrapper;

			titleView.setText(FileParser.toDisplayedPath(wrapper.getPath()));

			IFileWrapper[] files = wrapper.listFiles();

			// Arrays.asList gives a fixed-size view over the array, and the sort reorders that
			// array in place.
			List<IFileWrapper> input = Arrays.asList(files);
			Collections.sort(input, SortHelper.getComparator(this));

			adapter.setInput(input);
			// The old selection is dropped because it need not exist in the new listing.
			selectedFile = null;
			adapter.notifyDataSetChanged();

			refreshShortcutButton(false);
			// Up is enabled only when the new folder has a parent.
			refreshUpButton(currentFolder.getParentFile() != null);
		}
	}

	private void refreshUpButton(boolean enabled) {
		refreshButton(up, R.drawable.l_up, R.drawable.d_up, enabled);
	}

	private void refreshShortcutButton(boolean enabled) {
		refreshButton(shortcut, R.drawable.l_shortcut, R.drawable.d_shortcut, enabled);
	}

	/**
	 * The enabled state and the icon are switched together, so a disabled button shows its grey
	 * icon.
	 */
	private void refreshButton(Button btn, int drawableId, int disabledId, boolean enabled) {
		btn.setEnabled(enabled);

		if (enabled) {
			setButtonDrawable(btn, drawableId);
		} else {
			setButtonDrawable(btn, disabledId);
		}
	}

	private void setButtonDrawable(Button btn, int resId) {
		// setCompoundDrawables draws each drawable inside its bounds. A bitmap gets bounds equal
		// to its pixel size here, and any other drawable keeps the bounds it already has.
		Drawable drawable = getResources().getDrawable(resId);
		if (drawable instanceof BitmapDrawable) {
			drawable.setBounds(0, 0, ((BitmapDrawable) drawable).getBitmap().getWidth(), ((BitmapDrawable) drawable).getBitmap().getHeight());
		}
		// The icon goes in the top slot, so it sits above the button text.
		btn.setCompoundDrawables(null, drawable, null, null);
	}

	// creation of shortcut dialog
	class ShortcutCreateDialog extends AlertDialog {

		/**
		 * The dialog keeps its own reference to the file, so later selection changes in the
		 * activity do not alter the shortcut being built.
		 */
		private IFileWrapper selectedFile;
		private EditText editText;
		/**
		 * Kept current by the text watcher and read when OK is pressed.
		 */
		private String name;

		protected ShortcutCreateDialog(Context context, final IFileWrapper selectedFile) {
			super(context);

			this.selectedFile = selectedFile;

			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.shortcut_create, null, false);

			ImageView imageView = (ImageView) view.findViewById(R.id.icon);
			imageView.setImageResource(getIconResourceId(selectedFile));

			TextView textView = (TextView) view.findViewById(R.id.name);
			textView.setText(FileParser.toDisplayedPath(selectedFile.getPath()));

			editText = (EditText) view.findViewById(R.id.text);

			// The default name is the file name. It is set before the watcher is attached, so it
			// does not trigger the watcher before the dialog buttons exist.
			name = selectedFile.getName();
			editText.setText(name);
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					name = s.toString();

					// OK is disabled while the name is empty, so a shortcut can never be created
					// without a label.
					if (name.length() == 0) {
						getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					} else {
						getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					}
				}
			});

			setIcon(R.drawable.l_shortcut);
			setTitle(R.string.create_shortcut);
			setView(view);

			// dialog button
			setButton(BUTTON_POSITIVE, context.getText(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent shortcutIntent = new Intent();
					shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);

					int iconRes = getIconResourceId(ShortcutCreateDialog.this.selectedFile);
					// A folder shortcut uses the l_folder icon instead of x_folder.
					if (iconRes == R.drawable.x_folder) {
						iconRes = R.drawable.l_folder;
					}

					// The icon is referenced by resource id from this app's package instead of
					// being sent as a bitmap.
					Parcelable iconResource = Intent.ShortcutIconResource.fromContext(FileShortcutsLauncher.this, iconRes);
					shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

					// The shortcut fires ACTION_VIEW on the rfm scheme, with the file path placed
					// after "path=", encoded so that characters such as '#', '&' or '%' stay in it.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("rfm://com.draravel.fm/view?path="
							+ Uri.encode(ShortcutCreateDialog.this.selectedFile.getPath(), "/")));
					// Uri.encode keeps "/" unescaped. For example, "/sdcard/a b#1" becomes
					// "/sdcard/a%20b%231".
					shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

					// The shortcut intent becomes the result delivered to the caller, and finish
					// closes the activity.
					setResult(RESULT_OK, shortcutIntent);
					finish();
				}
			});
			// With a null listener, Cancel only dismisses the dialog.
			setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel), (OnClickListener) null);
		}
	}

	private SQLiteOpenHelper getDBHelper() {
		if (helper == null) {
			helper = new FileDBHelper(this);
		}

		return helper;
	}

	@Override
	protected void onDestroy() {
		// The helper is closed only if bookmarks were ever shown.
		if (helper != null) {
			helper.close();
		}
		super.onDestroy();
	}

	/**
	 * A bookmark wrapper is built with a null file, so its icon is looked up from the stored path
	 * string.
	 */
	private int getIconResourceId(IFileWrapper wrapper) {
		if (wrapper instanceof BookmarkWrapper) {
			return PropertiesHelper.getIconResourceId(((BookmarkWrapper) wrapper).bookmark.path);
		}

		return PropertiesHelper.getIconResourceId(wrapper);
	}

	/**
	 * Shows a Bookmark as a list entry. It passes null to FileWrapper and takes its name and path
	 * from the bookmark.
	 */
	class BookmarkWrapper extends FileWrapper implements Comparable<BookmarkWrapper> {

		private Bookmark bookmark;

		public BookmarkWrapper(Bookmark bookmark) {
			super(null);
			this.bookmark = bookmark;
		}

		@Override
		public String getName() {
			return bookmark.getName();
		}

		@Override
		public String getPath() {
			return bookmark.path;
		}

		@Override
		public boolean isDirectory() {
			// Reporting false means the row-click handler never opens a bookmark as a folder.
			return false;
		}

		@Override
		public int compareTo(BookmarkWrapper another) {
			// Orders by file type number first. For example, type 1 sorts before type 2. When the
			// types are equal, names are compared lowercased, so "apple" comes before "Banana".
			int typeCompare = Integer.valueOf(this.bookmark.getFileType()).compareTo(Integer.valueOf(another.bookmark.getFileType()));

			if (typeCompare == 0) {
				return this.bookmark.getName().toLowerCase().compareTo(another.bookmark.getName().toLowerCase());
			}

			return typeCompare;
		}

		@Override
		public boolean equals(Object o) {
			// Two bookmark wrappers are equal when their paths match. This is what lets bindView
			// find the selected bookmark again after a redraw.
			return o instanceof BookmarkWrapper ? this.bookmark.path.equals(((BookmarkWrapper) o).bookmark.path) : false;
		}
	}
}
