/*
 * Collects a keyword, a file type and a search scope, then opens SearchViewer with them. evaluate
 * copies the keyword and spinner position into sKeyword and type, and enables Search only when
 * there is a keyword or a type other than the first. It runs on each edit, each spinner change and
 * in prepareContents, so the extras match the widgets as last changed. Search dismisses the dialog
 * before sending the path, type and keyword as extras.
 */
package com.draravel.fm.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.draravel.fm.pro.FileManager;
import com.draravel.fm.pro.R;
import com.draravel.fm.pro.SearchViewer;

public class SearchDialog extends BaseDialog {

	private Spinner fileType;
	private RadioGroup searchScope;
	private EditText keyword;

	/**
	 * Spinner position; position 0 on its own does not enable Search.
	 */
	private int type = 0;
	private String sKeyword = "";

	private FileManager fileManager;

	public SearchDialog(FileManager context) {
		super(context);
		this.fileManager = context;

		this.setButton(DialogInterface.BUTTON_POSITIVE, R.string.search, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String path = null;
				// Only the current-folder scope uses the folder on screen. The other scope, or a
				// current-folder search with no folder open, falls back to the external storage
				// root.
				if (searchScope.getCheckedRadioButtonId() == R.id.currentFolder) {
					path = SearchDialog.this.fileManager.getCurrentFolder() == null ? null : SearchDialog.this.fileManager.getCurrentFolder().getPath();
				}

				if (path == null) {
					path = Environment.getExternalStorageDirectory().getPath();
				}

				dialog.dismiss();

				Intent intent = new Intent();
				intent.setClass(SearchDialog.this.fileManager, SearchViewer.class);
				intent.putExtra("path", path);
				intent.putExtra("file_type", type);
				intent.putExtra("file_keyword", sKeyword);

				// The search result comes back to fileManager under REQUEST_SEARCH.
				SearchDialog.this.fileManager.startActivityForResult(intent, FileManager.REQUEST_SEARCH);
			}
		});

		this.setButton(DialogInterface.BUTTON_NEGATIVE, R.string.cancel, null);
	}

	@Override
	protected View createContents() {
		LayoutInflater inflater = LayoutInflater.from(getContext());

		View searchView = inflater.inflate(R.layout.search, null, false);

		fileType = (Spinner) searchView.findViewById(R.id.file_type);
		fileType.setSelection(0);
		fileType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				evaluate();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// no op
			}
		});
		searchScope = (RadioGroup) searchView.findViewById(R.id.searchScope);
		keyword = (EditText) searchView.findViewById(R.id.keyword);
		keyword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// no op
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// no op
			}

			@Override
			public void afterTextChanged(Editable s) {
				evaluate();
			}
		});

		return searchView;
	}

	/**
	 * For example, an empty keyword with position 0 disables Search; the same empty keyword with
	 * position 2, or "abc" with position 0, enables it.
	 */
	private void evaluate() {
		boolean enabled = false;

		sKeyword = keyword.getText().toString();

		if (sKeyword != null && sKeyword.length() > 0) {
			enabled = true;
		}

		type = fileType.getSelectedItemPosition();

		if (type > 0) {
			enabled = true;
		}

		getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
	}

	@Override
	protected void prepareContents() {
		// Run once when the dialog is prepared so the button matches the starting widgets; it
		// needs the views set in createContents.
		evaluate();
	}

	@Override
	protected void prepareTitle(TextView titleView, ImageView titleIcon) {
		titleView.setText(R.string.search);
		titleIcon.setImageResource(R.drawable.l_search);
	}
}
