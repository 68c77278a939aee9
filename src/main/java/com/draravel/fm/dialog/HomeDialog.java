/*
 * Lets the user choose the home directory stored under the "home" key in the default shared
 * preferences. prepareContents loads the stored value into the text field, falling back to the
 * external storage path, and the field's watcher enables OK only while the text resolves to an
 * existing directory. OK saves the typed text and Restore saves the external storage path. Both
 * also keep the saved path in newValue, which prepareContents resets to null, so callers can tell
 * a cancelled dialog from a saved one.
 */
package com.draravel.fm.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravel.fm.core.FileHelper;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.pro.R;

public class HomeDialog extends BaseDialog{

	private String newValue = null;
	
	private EditText editText;
	
	public HomeDialog(Context context) {
		super(context);
		
		setButton(DialogInterface.BUTTON_POSITIVE, R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// commit writes synchronously, so the preference is stored before the click
				// handler returns.
				newValue = editText.getText().toString();
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
				sharedPref.edit().putString("home", newValue).commit();
			}
		});
		
		setButton(DialogInterface.BUTTON_NEUTRAL, R.string.restore, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Restore ignores whatever was typed and writes the default directly.
				newValue = Environment.getExternalStorageDirectory().getPath();
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
				sharedPref.edit().putString("home", newValue).commit();
			}
		});
		
		setButton(DialogInterface.BUTTON_NEGATIVE, R.string.cancel, null);
	}

	@Override
	protected View createContents() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.new_name, null, false);
				
		TextView descText = (TextView)view.findViewById(R.id.desc);
		descText.setText(R.string.homeDirMsg);
		
		editText = (EditText)view.findViewById(R.id.name);
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Any Throwable from resolving or probing the path is treated the same as a
					// missing directory, leaving OK disabled.
					IFileWrapper file = FileHelper.toFile(getContext(), s.toString());
					if(file.exists() && file.isDirectory()){
						getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					}
					else{
						getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					}
				} catch (Throwable e) {
					getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
			}
		});
		
		
		return view;
	}

	@Override
	protected void prepareContents() {
		newValue = null;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Setting the text fires the watcher, so OK's enabled state matches the loaded path before
		// the user edits anything.
		editText.setText(sharedPref.getString("home", Environment.getExternalStorageDirectory().getPath()));
		
	}

	@Override
	protected void prepareTitle(TextView nameView, ImageView iconView) {
		nameView.setText(R.string.homeDir);
		iconView.setImageResource(R.drawable.l_home);
	}

	public String getNewValue() {
		return newValue;
	}

}
