/*
 * Edits a LAN connection entry and saves it through the activity's network DAO. prepareContents
 * copies the given LANInfo into the fields and buildLanInfo copies them back. Save writes the
 * result into that same object, updates storage and adds the entry to the activity's list adapter
 * when it is new. The Test button instead builds a throwaway LANInfo and checks in a ProgressTask
 * whether its path can be opened, reporting the outcome in a toast. The address field gates Save,
 * which is enabled only while the address has non-blank text.
 */
package com.draravel.fm.dialog;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.POJOListAdapter;
import com.draravel.fm.core.ProgressTask;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.network.LANInfo;
import com.draravel.fm.network.NetInfo;
import com.draravel.fm.pro.NetworkViewer;
import com.draravel.fm.pro.R;

public class LANConnectionDialog extends BaseDialog{

	private LANInfo conn;
	private NetworkViewer activity;
	
	private EditText label;
	private EditText address;
	private EditText domain;
	private EditText username;
	private EditText password;
	private CheckBox anonymous;
	private Button test;
	
	public LANConnectionDialog(NetworkViewer activity, LANInfo conn) {
		super(activity);
		this.conn = conn;
		this.activity = activity;
		setButton(DialogInterface.BUTTON_POSITIVE, R.string.save, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Mutates the LANInfo passed to the constructor, so the caller's object holds the
				// edits even if the update then fails.
				buildLanInfo(LANConnectionDialog.this.conn);
				
				int id = LANConnectionDialog.this.activity.getNetworkDAO().update(LANConnectionDialog.this.conn);
				POJOListAdapter<NetInfo> adapter = LANConnectionDialog.this.activity.getAdapter();
				// A return of -1 is treated as a failed update; otherwise the entry is appended
				// once, and the contains check keeps an edited existing entry from being listed
				// twice.
				if(id != -1 && !adapter.getItems().contains(LANConnectionDialog.this.conn)){
					adapter.getItems().add(LANConnectionDialog.this.conn);
				}
				
				// Called on every save, so edits to an entry already in the list are shown as
				// well.
				adapter.notifyDataSetInvalidated();
			}
		});
		setButton(DialogInterface.BUTTON_NEGATIVE, R.string.cancel, null);
	}

	@Override
	protected View createContents() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.connection, null, false);
		
		label = (EditText)view.findViewById(R.id.label);
		
		address = (EditText)view.findViewById(R.id.address);
		address.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Whitespace-only text counts as empty: "  " keeps Save disabled, while a host
				// name with surrounding spaces enables it.
				if(s.toString().trim().length() > 0){
					getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}
				else{
					getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		domain = (EditText)view.findViewById(R.id.domain);
		username = (EditText)view.findViewById(R.id.username);
		password = (EditText)view.findViewById(R.id.password);
		anonymous = (CheckBox)view.findViewById(R.id.anonymous);
		anonymous.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Anonymous mode greys out the credentials, and buildLanInfo then stores empty
				// strings instead of their text.
				if(isChecked){
					username.setEnabled(false);
					password.setEnabled(false);
				}
				else{
					username.setEnabled(true);
					password.setEnabled(true);
				}
			}
		});
		
		test = (Button)view.findViewById(R.id.test);
		test.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				new ProgressTask<Void, Boolean>(LANConnectionDialog.this.getContext()) {

					@Override
					protected void doPostExecute(Boolean success) {
						if(success){
							Toast.makeText(LANConnectionDialog.this.getContext(), R.string.test_success, Toast.LENGTH_SHORT).show();
						}
						else{
							Toast.makeText(LANConnectionDialog.this.getContext(), R.string.test_fail, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					protected Boolean doInBackground(Void... arg0) {
						// A fresh LANInfo is used so that testing never changes the stored
						// connection.
						LANInfo info = new LANInfo();
						buildLanInfo(info);
						
						// A non-null lookup result counts as success; the path comes from
						// LANInfo.toPath on the fields as currently typed.
						IFileWrapper file = FileHelper.getFileExist(LANConnectionDialog.this.getContext(), info.toPath());
						
						return file != null;
					}
				}.execute();
			}
		});
		
		return view;
	}

	@Override
	protected void prepareContents() {
		address.setText(conn.address);
		// Disables Save explicitly for an entry without an address, so a new connection starts out
		// unsavable until one is typed.
		if(isNullString(conn.address)){
			getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		}
		domain.setText(conn.domain);
		label.setText(conn.account);
		
		// Empty or null values for both credentials mean the entry was saved as anonymous, as
		// buildLanInfo's empty strings produce, so the checkbox is restored.
		if(isNullString(conn.username) && isNullString(conn.password)){
			anonymous.setChecked(true);
		}
		else{
			anonymous.setChecked(false);
			username.setText(conn.username);
			password.setText(conn.password);
		}
		
	}

	
	private void buildLanInfo(LANInfo conn){
		conn.address = address.getText().toString();
		
		conn.account = label.getText().toString();
		// A blank label falls back to the address: label "" with address "server1" stores account
		// "server1".
		if(conn.account == null || conn.account.trim().length() == 0){
			conn.account = conn.address;
		}
		
		conn.domain = domain.getText().toString();
		
		if(anonymous.isChecked()){
			conn.username = "";
			conn.password = "";
		}
		else{
			conn.username = username.getText().toString();
			conn.password = password.getText().toString();
		}
	}
	
	private boolean isNullString(String str){
		return str == null || str.length() == 0;
	}
	
	@Override
	protected void prepareTitle(TextView nameView, ImageView iconView) {
		nameView.setText(R.string.lan_connection);
		iconView.setImageResource(R.drawable.l_lan);
	}

    
}
