/*
 * Lets the user edit an SFTPInfo connection record, plus the extra fields of an FTPInfo or
 * FTPSInfo, and saves it through the activity's network DAO. createContents inflates the form and
 * wires the listeners; prepareContents uses those widgets to copy the record's fields in. Each
 * edit to address, port or username and each anonymous toggle calls refreshButtonStatus, which
 * keeps Save enabled only while the form can be parsed. The Save listener writes the widgets back
 * into the same info object and persists it. It then adds the object to the activity's list
 * adapter if the list lacks it.
 */
package com.draravel.fm.dialog;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.draravel.fm.core.POJOListAdapter;
import com.draravel.fm.network.FTPInfo;
import com.draravel.fm.network.FTPSInfo;
import com.draravel.fm.network.NetInfo;
import com.draravel.fm.network.SFTPInfo;
import com.draravel.fm.pro.NetworkViewer;
import com.draravel.fm.pro.R;
import com.draravel.fm.pro.TextEditor;

import org.apache.commons.net.ftp.FTPClient;

/**
 * The dialog to let the user fill in information to create or edit a network connection.
 * 
 */
public class FTPConnectionDialog extends BaseDialog implements TextWatcher {

	private EditText label;
	private EditText address;
	private EditText port;
	private EditText username;
	private EditText password;
	private CheckBox anonymous;
	private Spinner encoding;
	private LinearLayout mode;
	private LinearLayout encryption;
	private RadioButton passive;
	private RadioButton active;
	private RadioButton implicit;
	private RadioButton explicit;

	private String[] charsets = TextEditor.charsets();
	/**
	 * The record being edited; Save writes into this same object in place, so the adapter list
	 * holds the updated instance.
	 */
	private SFTPInfo info;
	private NetworkViewer activity;

	public FTPConnectionDialog(final NetworkViewer context, final SFTPInfo conn) {
		super(context);

		info = conn;
		activity = context;

		setButton(DialogInterface.BUTTON_POSITIVE, R.string.save, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Splits at the first slash: "myhost/pub/docs" gives server "myhost" and folder
				// "/pub/docs". The folder keeps its slash, so prepareContents can rebuild the text
				// by plain concatenation; with no slash the folder is set to null.
				String path = address.getText().toString().trim();

				int index = path.indexOf("/");
				if (index == -1) {
					info.server = path;
					info.folder = null;
				} else {
					info.server = path.substring(0, index);
					info.folder = path.substring(index);
				}

				info.account = label.getText().toString();
				// Parsed without a catch: refreshButtonStatus keeps Save disabled until this text
				// parses as an int, so a value such as "21a" never reaches here.
				info.port = Integer.parseInt(port.getText().toString().trim());
				// getText().toString() is never null, so only a blank label matters here; it then
				// falls back to the server name.
				if (info.account == null || info.account.trim().length() == 0) {
					info.account = info.server;
				}

				// Anonymous login stores empty strings, which prepareContents reads back as
				// anonymous because it treats null and empty alike.
				if (anonymous.isChecked()) {
					info.username = "";
					info.password = "";
				} else {
					info.username = username.getText().toString();
					info.password = password.getText().toString();
				}

				// Falls back to UTF-8 when the spinner has no selection.
				info.encoding = (String) encoding.getSelectedItem();
				if (info.encoding == null) {
					info.encoding = "UTF-8";
				}

				if (info instanceof FTPInfo) {
					((FTPInfo) info).dataConnectionMode = passive.isChecked() ? FTPClient.PASSIVE_LOCAL_DATA_CONNECTION_MODE
							: FTPClient.ACTIVE_LOCAL_DATA_CONNECTION_MODE;
				}

				if (info instanceof FTPSInfo) {
					((FTPSInfo) info).isImplicit = implicit.isChecked();
				}

				// A result of -1 means the record is not added to the list. Otherwise it is
				// appended only when the list does not already contain it, so saving an edit adds
				// no duplicate.
				int id = activity.getNetworkDAO().update(info);

				POJOListAdapter<NetInfo> adapter = activity.getAdapter();
				if (id != -1 && !adapter.getItems().contains(info)) {
					adapter.getItems().add(info);
				}
				adapter.notifyDataSetInvalidated();

			}
		});

		this.setButton(DialogInterface.BUTTON_NEGATIVE, R.string.cancel, null);

	}

	@Override
	protected void prepareContents() {
		if (TextUtils.isEmpty(info.folder)) {
			address.setText(info.server);
		} else {
			address.setText(info.server + info.folder);
		}
		port.setText(info.port + "");
		label.setText(info.account);

		// For the exact classes FTPSInfo and SFTPInfo the anonymous box is hidden and unchecked,
		// so refreshButtonStatus always demands a username.
		if (isEncrypted()) {
			anonymous.setChecked(false);
			anonymous.setVisibility(View.GONE);

			username.setText(info.username);
			password.setText(info.password);
		} else {

			anonymous.setVisibility(View.VISIBLE);
			// Plain FTP treats a record with no username and no password as anonymous; the
			// checkbox listener then disables both fields.
			if (isNullString(info.username) && isNullString(info.password)) {

				anonymous.setChecked(true);

			} else {

				anonymous.setChecked(false);
				username.setText(info.username);
				password.setText(info.password);

			}

		}

		if (info instanceof FTPInfo) {
			mode.setVisibility(View.VISIBLE);

			// Only the passive mode shows as passive; any other value selects active.
			boolean isPassive = ((FTPInfo) info).dataConnectionMode == FTPClient.PASSIVE_LOCAL_DATA_CONNECTION_MODE;
			passive.setChecked(isPassive);
			active.setChecked(!isPassive);
		} else {
			mode.setVisibility(View.GONE);
		}

		if (info instanceof FTPSInfo) {
			encryption.setVisibility(View.VISIBLE);

			boolean isImplicit = ((FTPSInfo) info).isImplicit;
			implicit.setChecked(isImplicit);
			explicit.setChecked(!isImplicit);
		} else {
			encryption.setVisibility(View.GONE);
		}

		// Selects the charset equal to the stored encoding; if none matches, the spinner keeps its
		// initial selection. info.encoding must not be null here.
		for (int i = 0; i < charsets.length; i++) {
			if (info.encoding.equals(charsets[i])) {
				encoding.setSelection(i);
				break;
			}
		}

		// Runs last so the Save state reflects the values just loaded.
		refreshButtonStatus();
	}

	private boolean isEncrypted() {
		// Compares exact classes, so a subclass of either type does not count as encrypted.
		return (FTPSInfo.class == info.getClass() || SFTPInfo.class == info.getClass());
	}

	@Override
	protected View createContents() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View content = inflater.inflate(R.layout.ftp, null, false);

		label = (EditText) content.findViewById(R.id.label);
		address = (EditText) content.findViewById(R.id.address);
		// Only address, port and username are watched; label and password edits do not change the
		// Save state.
		address.addTextChangedListener(this);

		port = (EditText) content.findViewById(R.id.port);
		port.addTextChangedListener(this);

		username = (EditText) content.findViewById(R.id.username);
		username.addTextChangedListener(this);

		password = (EditText) content.findViewById(R.id.password);

		anonymous = (CheckBox) content.findViewById(R.id.anonymous);

		// Toggling enables or disables the credential fields and revalidates, since the username
		// rule depends on this box.
		anonymous.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					username.setEnabled(false);
					password.setEnabled(false);
				} else {
					username.setEnabled(true);
					password.setEnabled(true);
				}

				refreshButtonStatus();
			}
		});

		encoding = (Spinner) content.findViewById(R.id.encoding);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, charsets);
		encoding.setAdapter(spinnerArrayAdapter);

		mode = (LinearLayout) content.findViewById(R.id.mode);
		encryption = (LinearLayout) content.findViewById(R.id.encryption);
		passive = (RadioButton) content.findViewById(R.id.passive);
		active = (RadioButton) content.findViewById(R.id.active);
		implicit = (RadioButton) content.findViewById(R.id.implicit);
		explicit = (RadioButton) content.findViewById(R.id.explicit);

		return content;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {

		refreshButtonStatus();
	}

	/**
	 * Save is enabled only when the address is not blank, the trimmed port parses as an int ("21"
	 * passes, "" or "21a" fail), a charset is selected and, unless anonymous, the username is not
	 * blank.
	 */
	public void refreshButtonStatus() {
		boolean enabled = true;
		if (address.getText().toString().trim().length() == 0) {
			enabled = false;
		} else {
			String sPort = port.getText().toString().trim();

			if (sPort.length() > 0) {
				try {
					Integer.parseInt(sPort);
				} catch (NumberFormatException e) {
					enabled = false;
				}
			} else {
				enabled = false;
			}
		}

		if (encoding.getSelectedItem() == null) {
			enabled = false;
		}

		if (!anonymous.isChecked()) {
			if (username.getText().toString().trim().length() == 0) {
				enabled = false;
			}
		}

		getButton(BUTTON_POSITIVE).setEnabled(enabled);
	}

	@Override
	protected void prepareTitle(TextView nameView, ImageView iconView) {
		nameView.setText(info.getLabelRes());
		iconView.setImageResource(info.getIconRes());
	}

	private boolean isNullString(String str) {
		return str == null || str.length() == 0;
	}

}
