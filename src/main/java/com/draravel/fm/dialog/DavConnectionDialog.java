/*
 * Edits a DavInfo connection record in a dialog and saves it through the activity's network DAO.
 * createContents inflates the layout, keeps the fields and registers this object as a text
 * watcher. prepareContents then copies the record into those fields, so it relies on
 * createContents having run first. Every text change re-runs refreshButtonStatus. Save writes the
 * fields back into the same DavInfo object, persists it, adds it to the activity's list when
 * needed, and refreshes the list and the root paths.
 */
package com.draravel.fm.dialog;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.draravel.fm.core.POJOListAdapter;
import com.draravel.fm.network.DavHelper;
import com.draravel.fm.network.DavInfo;
import com.draravel.fm.network.NetInfo;
import com.draravel.fm.pro.NetworkViewer;
import com.draravel.fm.pro.R;

public class DavConnectionDialog extends BaseDialog implements TextWatcher {

	/**
	 * Save writes into this object in place, so the reference handed to the constructor holds the
	 * new values even when nothing is added to the list.
	 */
	private DavInfo info;
	private EditText label;
	private EditText address;
	private RadioButton http;
	private RadioButton https;
	private EditText username;
	private EditText password;

	private NetworkViewer activity;

	public DavConnectionDialog(NetworkViewer activity, DavInfo info) {
		super(activity);
		this.activity = activity;
		this.info = info;

		setButton(BUTTON_POSITIVE, R.string.save, new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The address is trimmed before saving, while the label is kept as typed.
				info.address = address.getText().toString().trim();
				info.account = label.getText().toString();

				// A blank or whitespace-only label falls back to the trimmed address, so the saved
				// entry still has a visible name.
				if (info.account == null || info.account.trim().length() == 0)
					info.account = info.address;

				info.https = https.isChecked();
				info.username = username.getText().toString();
				info.password = password.getText().toString();

				// A result of -1 means the record is not added to the list, but the list is still
				// invalidated and the root paths are still reset.
				int id = activity.getNetworkDAO().update(info);

				POJOListAdapter<NetInfo> adapter = activity.getAdapter();

				if (id != -1) {
					// The contains check stops an already listed record from being added a second
					// time when it is edited again.
					if (!adapter.getItems().contains(info))
						adapter.getItems().add(info);
				}
				adapter.notifyDataSetInvalidated();
				DavHelper.resetRootPaths(activity, true);
			}
		});

		setButton(BUTTON_NEGATIVE, R.string.cancel, null);
	}

	@Override
	protected void prepareContents() {
		address.setText(info.address);
		label.setText(info.account);
		// Both radio buttons are set explicitly from the one flag, so exactly one of them matches
		// the stored https value.
		http.setChecked(!info.https);
		https.setChecked(info.https);
		username.setText(info.username);
		password.setText(info.password);
		refreshButtonStatus();
	}

	@Override
	protected View createContents() {
		View group = LayoutInflater.from(getContext()).inflate(R.layout.dav,
				null, false);

		label = (EditText) group.findViewById(R.id.label);
		address = (EditText) group.findViewById(R.id.address);
		// Only the address decides whether Save is enabled. The label has no watcher, and edits to
		// the username or password just re-run the same address check.
		address.addTextChangedListener(this);

		username = (EditText) group.findViewById(R.id.username);
		username.addTextChangedListener(this);
		password = (EditText) group.findViewById(R.id.password);
		password.addTextChangedListener(this);

		http = (RadioButton) group.findViewById(R.id.http);
		https = (RadioButton) group.findViewById(R.id.https);
		return group;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		refreshButtonStatus();
	}

	/**
	 * Save is enabled only when the address has a non-whitespace character, so an address of "   "
	 * disables it.
	 */
	private void refreshButtonStatus() {
		getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
				address.getText().toString().trim().length() > 0);
	}

	@Override
	protected void prepareTitle(TextView nameView, ImageView imageView) {
		nameView.setText(info.getLabelRes());
		imageView.setImageResource(info.getIconRes());
	}

}
