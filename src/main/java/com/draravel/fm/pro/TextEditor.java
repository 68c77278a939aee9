/*
 * Loads the text named by the launching intent (a content URI, a local file path or a remote path)
 * on a background task, shows it in an EditText and writes it back with the chosen charset.
 * Loading and saving both run as AsyncTasks that show one shared progress dialog before they start
 * and dismiss it when they finish. The TextWatcher callbacks set the dirty flag. That flag and the
 * file field decide which menu items are enabled and whether back or exit asks to save first.
 * Changing the charset either reloads the file or re-decodes the unsaved text.
 */
package com.draravel.fm.pro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.draravel.fm.core.Constants;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.core.ShellHelper;
import com.draravel.fm.core.ThemeManager;
import com.draravel.fm.dialog.DummyProgressDialog;
import com.draravel.fm.model.IFileWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The text editor can be used as an external text program activity.
 * 
 */
public class TextEditor extends BaseActivity implements TextWatcher {

	/**
	 * About 1M max size for editor.
	 */
	private static final long MAX_LENGTH = 1024 * 1024;

	private static final int MENU_SAVE = Menu.FIRST;

	private static final int MENU_RELOAD = Menu.FIRST + 1;

	private static final int MENU_ENCODING = Menu.FIRST + 2;

	private static final int MENU_EXIT = Menu.FIRST + 3;

	/**
	 * Dialog ids for showDialog. onCreateDialog builds each dialog once, and onPrepareDialog
	 * refreshes the encoding selection every time that dialog is shown.
	 */
	private static final int DLG_EXCEED_SIZE = 1;

	private static final int DLG_SAVE = 2;

	private static final int DLG_CANT_OPEN = 3;

	private static final int DLG_ENCODING = 4;

	/**
	 * Cache of charset names shared by all instances, filled on first use by charsets().
	 */
	private static String[] charsets;

	private EditText editor;
	/**
	 * Set by any edit made while the watcher is attached; cleared by a completed load or a
	 * successful save.
	 */
	private boolean dirty = false;
	/**
	 * Set only for file or remote URIs. It stays null for content URIs, which keeps Save disabled
	 * and skips the save prompt.
	 */
	private IFileWrapper file;
	private Dialog progressDialog;
	private String fileName = null;
	/**
	 * Charset used both for decoding on load and for encoding on save.
	 */
	private String encoding = Constants.ENCODING;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeManager.applyActivityTheme(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.text_editor);
		ScrollView scrollView = (ScrollView) findViewById(R.id.scroll);
		scrollView.setSmoothScrollingEnabled(true);

		// Keeps the soft keyboard hidden when the editor opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		editor = (EditText) findViewById(R.id.textEditor);
		editor.setTextSize(ThemeManager.getFontSize(this, ThemeManager.FontSize.FONT_TEXT));
		editor.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		editor.setVerticalFadingEdgeEnabled(true);

		loadContent();
	}

	private void loadContent() {
		// The result is typed as Object so that one value can carry either the file text or one of
		// two sentinel objects, which onPostExecute tells apart by identity.
		new AsyncTask<Void, Void, Object>() {
			private Object openError = new Object();
			private Object exceedSize = new Object();

			@Override
			protected Object doInBackground(Void... params) {
				try {
					InputStream stream = null;
					// A content URI is opened through the content resolver, and a
					// SecurityException there becomes openError.
					if ("content".equals(getIntent().getScheme())) {
						try {
							stream = getContentResolver().openInputStream(getIntent().getData());
						} catch (SecurityException se) {
							return openError;
						}
					} else {
						// "file" scheme or remote file
						Uri uri = getIntent().getData();
						if (uri == null)
							return openError;
						else {
							boolean remoteFile = PropertiesHelper.isRemoteFile(uri.toString());
							if ("file".equals(getIntent().getScheme()) || remoteFile) {
								// A remote file is resolved from the whole URI string, but a local
								// one only from the path part.
								file = remoteFile ? FileHelper.toFile(TextEditor.this, uri.toString()) : FileHelper.toFile(
										TextEditor.this, uri.getPath());
								// If the file does not exist, stream stays null and the task
								// returns openError.
								if (uri != null && file.exists()) {
									fileName = file.getName();

									// Checked before opening: a file over 1048576 bytes (1024 *
									// 1024) returns exceedSize without being read.
									if (file.length() > MAX_LENGTH)
										return exceedSize;

									try {
										stream = file.openInputStream();
									} catch (IOException openFailed) {
										// If the direct open fails, the shell read is tried; only
										// when that also yields null is the original IOException
										// rethrown, which the outer catch turns into openError.
										stream = ShellHelper.INSTANCE.readFileByShell(file);
										if (null == stream)
											throw openFailed;
									}
								}
							}
						}
					}

					if (stream != null) {
						try {
							return read(stream, encoding);
						} catch (IOException e) {
							Log.e("com.draravel.fm", "Error when reading file:" + getIntent().getData(), e);
							return openError;
						} catch (OutOfMemoryError error) {
							Log.e("com.draravel.fm", "File is too large to be opened by text editor: "
									+ getIntent().getData());
							System.gc();
							return exceedSize;
						} finally {
							try {
								stream.close();
							} catch (IOException ignore) {
							}
						}
					} else {
						return openError;
					}
				} catch (IOException e) {
					Log.e("com.draravel.fm", "Error when reading file:" + getIntent().getData(), e);
					return openError;
				}

			}

			// readLine accepts \n, \r or \r\n as line ends and one "\n" is appended per line, so
			// "a\r\nb" becomes "a\nb\n": line endings are normalised and a final newline is always
			// present.
			private String read(InputStream stream, String encoding) throws IOException {
				StringBuilder sb = new StringBuilder();

				BufferedReader in = new BufferedReader(new InputStreamReader(stream, encoding));
				String s;
				while ((s = in.readLine()) != null) {
					sb.append(s);
					sb.append("\n");
				}
				in.close();

				return sb.toString();
			}

			@Override
			protected void onPreExecute() {
				showProgressDialog();
			}

			@Override
			protected void onPostExecute(Object result) {
				dismissProgressDialog();

				// A result that is neither sentinel nor a String is also treated as an open
				// failure.
				if (result == exceedSize)
					showDialog(DLG_EXCEED_SIZE);
				else if (result == openError || !(result instanceof String))
					showDialog(DLG_CANT_OPEN);
				else {
					try {
						dirty = false;
						updateTitle();
						// The watcher is detached while the text is replaced, so loading does not
						// set dirty or add the "*" to the title.
						editor.removeTextChangedListener(TextEditor.this);
						editor.setText((String) result);
						editor.addTextChangedListener(TextEditor.this);
					} catch (Throwable t) {
						Log.e("com.draravel.fm", "Error when close progress dialog", t);
					}
				}
			}

		}.execute();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Every change marks the content dirty, which enables Save and Reload and makes back or
		// exit prompt.
		dirty = true;
		updateTitle();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dlg;
		switch (id) {
		case DLG_CANT_OPEN:
			dlg = new AlertDialog.Builder(TextEditor.this).setTitle(R.string.open_error).setMessage(R.string.open_error_desc)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).create();
			// Not cancelable, so the only way out is OK, which finishes the activity.
			dlg.setCancelable(false);
			break;
		case DLG_SAVE:
			dlg = new AlertDialog.Builder(TextEditor.this).setTitle(R.string.save).setMessage(R.string.save_file)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Yes saves and finishes only if the save succeeds; No finishes and
							// discards the edits.
							doSave(true);
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).create();
			break;
		case DLG_EXCEED_SIZE:
			dlg = new AlertDialog.Builder(TextEditor.this).setTitle(R.string.open_error).setMessage(R.string.size_exceed)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).create();
			dlg.setCancelable(false);
			break;
		case DLG_ENCODING:
			View content = LayoutInflater.from(this).inflate(R.layout.encoding, null);
			Spinner encodingSpinner = (Spinner) content.findViewById(R.id.encoding);
			
			// The spinner positions follow the order of charsets(), which onPrepareDialog relies
			// on to find the current encoding.
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, charsets());
			encodingSpinner.setAdapter(spinnerArrayAdapter);
			
			dlg = new AlertDialog.Builder(TextEditor.this).setTitle(R.string.encoding)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The spinner is looked up from the dialog passed to the click handler
							// rather than captured from onCreateDialog.
							Spinner encodingSpinner = (Spinner) ((Dialog) dialog).findViewById(R.id.encoding);
							if (encodingSpinner != null) {
								String newEncoding = (String) encodingSpinner.getSelectedItem();
								// Picking the charset already in use does nothing.
								if (newEncoding != null && !newEncoding.equals(encoding))
									updateEncoding(newEncoding);
							}
						}

					}).setView(content).create();
			break;
		default:
			dlg = super.onCreateDialog(id);
		}

		return dlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DLG_ENCODING:
			Spinner encodingSpinner = (Spinner) dialog.findViewById(R.id.encoding);
			if(encodingSpinner != null) {
				String[] charsets = charsets();
				// Selects the current encoding and returns at the first match; if the encoding is
				// not in the list, the previous selection stays.
				for(int i = 0; i < charsets.length; i++) {
					if(charsets[i].equals(encoding)) {
						encodingSpinner.setSelection(i);
						return;
					}
				}
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SAVE, 0, R.string.save).setIcon(R.drawable.l_save);
		menu.add(0, MENU_RELOAD, 1, R.string.reload).setIcon(R.drawable.l_refresh);
		menu.add(0, MENU_ENCODING, 2, R.string.encoding).setIcon(R.drawable.l_text);
		menu.add(0, MENU_EXIT, 3, R.string.exit).setIcon(R.drawable.l_exit);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem item = menu.findItem(MENU_SAVE);
		if (item != null) {
			// Save needs both a writable file and edits; Reload needs only edits.
			item.setEnabled(file != null && dirty);
		}

		item = menu.findItem(MENU_RELOAD);
		if (item != null) {
			item.setEnabled(dirty);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SAVE:
			doSave(false);
			break;
		case MENU_RELOAD:
			// Reload re-reads with the current encoding and discards any unsaved edits.
			loadContent();
			break;
		case MENU_ENCODING:
			showDialog(DLG_ENCODING);
			break;
		case MENU_EXIT:
			// Exit and back behave alike: with edits to a known file they ask to save, otherwise
			// they close at once.
			if (dirty && file != null)
				showDialog(DLG_SAVE);
			else
				finish();
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (dirty && file != null)
				showDialog(DLG_SAVE);
			else
				finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void updateTitle() {
		// With dirty set and fileName "notes.txt" this gives "*", the editor label and " -
		// notes.txt"; without a file name, the suffix is omitted.
		setTitle((dirty ? "*" : "") + getString(R.string.textEditor) + (fileName == null ? "" : " - " + fileName));
	}
	
	private void updateEncoding(String newEncoding) {
		// With unsaved edits, the text is not reloaded, which would discard the edits. Instead it
		// is encoded with the current charset and decoded with the new one, without marking it
		// dirty; the new charset is then used for saving.
		if(dirty) {
			try {
				String content = editor.getText().toString();
				// The text is turned back into bytes with the old charset and decoded with the new
				// one. An unsupported charset name throws here, so the toast is shown and encoding
				// keeps its old value.
				byte[] bytes = content.getBytes(encoding);
				String converted = new String(bytes, newEncoding);
				editor.removeTextChangedListener(TextEditor.this);
				editor.setText(converted);
				editor.addTextChangedListener(TextEditor.this);
				encoding = newEncoding;
			} catch(Throwable t) {
				Toast.makeText(this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
				Log.e("com.draravel.fm", "Error when change encoding for text editor: ", t);
				
				if(t instanceof OutOfMemoryError) {
					System.gc();
				}
			}
		} else {
			// Without edits the file is simply re-read with the new charset.
			encoding = newEncoding;
			loadContent();
		}
	}

	/**
	 * One dialog is created lazily and reused by the load and save tasks.
	 */
	public Dialog showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new DummyProgressDialog(this);
		}

		progressDialog.show();
		return progressDialog;
	}

	public void dismissProgressDialog() {
		// Any failure while dismissing is swallowed so that onPostExecute can continue.
		try {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		} catch (Throwable t) {
		}
	}

	private void doSave(final boolean exit) {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				// With no file (content URI) the task returns false and the save error toast is
				// shown.
				if (file != null) {
					String content = editor.getText().toString();
					byte[] bytes = null;
					try {
						bytes = content.getBytes(encoding);
						file.saveFile(new ByteArrayInputStream(bytes), bytes.length, Constants.INTERVAL, null);

						dirty = false;
						return true;
					} catch (IOException e) {
						if (null != bytes) {
							boolean saved = ShellHelper.INSTANCE.saveFileByShell(bytes, file);
							if (saved) {
								dirty = false;
								return true;
							}
						}
						Log.e("com.draravel.fm", "Error when save file", e);
					}
				}

				return false;
			}

			@Override
			protected void onPreExecute() {
				showProgressDialog();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				dismissProgressDialog();
				if (result) {
					Toast.makeText(TextEditor.this, getString(R.string.save_success), Toast.LENGTH_SHORT).show();
					updateTitle();
				} else {
					Toast.makeText(TextEditor.this, getString(R.string.save_error), Toast.LENGTH_SHORT).show();
				}

				// The activity finishes after save-and-exit only when the save succeeded, so a
				// failed save keeps the edits open.
				if (exit && result)
					finish();
			}

		}.execute();
	}

	/**
	 * Collects the names of all available charsets once, skips duplicates, adds "UTF-8" if it is
	 * absent and sorts them. The cached array then serves every later call and every spinner.
	 */
	public static String[] charsets() {
		if (charsets == null) {
			List<String> charList = new ArrayList<String>();

			Collection<Charset> collection = Charset.availableCharsets().values();
			for (Charset charset : collection) {
				String name = charset.name();
				if (!charList.contains(name))
					charList.add(name);
			}

			if (!charList.contains("UTF-8"))
				charList.add("UTF-8");

			Collections.sort(charList);

			charsets = charList.toArray(new String[charList.size()]);
		}

		return charsets;
	}

}
