/*
 * Asks for a password while another thread waits on a shared lock object. Both buttons store a
 * result in password and then notify the lock: OK stores the typed text and Cancel stores null.
 * The waiting thread reads getPassword after it wakes and treats null as a cancel. The OK button
 * starts disabled, and the text watcher enables it only while the field holds text.
 */
package com.draravel.fm.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.pro.R;

public class PasswordDialog extends BaseDialog {

	/**
	 * Written on the thread that handles the click and read through getPassword. Because the write
	 * comes before the notify under the same lock, the waiter sees it once it has reacquired the
	 * lock.
	 */
	private String password;
	private IFileWrapper file;
	private EditText passwordText;

	private Object lock;

	public PasswordDialog(Context context, IFileWrapper file, Object lock) {
		super(context);
		this.lock = lock;
		this.file = file;
		this.setButton(DialogInterface.BUTTON_POSITIVE, R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				password = passwordText.getText().toString();
				// notify needs the monitor of lock, so it is done inside synchronized.
				synchronized (PasswordDialog.this.lock) {
					PasswordDialog.this.lock.notify();
				}
			}
		});

		this.setButton(DialogInterface.BUTTON_NEGATIVE, R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				password = null;
				synchronized (PasswordDialog.this.lock) {
					PasswordDialog.this.lock.notify();
				}
			}
		});

		// Not cancelable, so the back key cannot close the dialog without one of the two notifies;
		// that would leave the waiter blocked.
		this.setCancelable(false);
	}

	@Override
	protected void prepareContents() {
		getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}

	@Override
	protected View createContents() {
		LayoutInflater inflater = LayoutInflater.from(getContext());

		// Reuses the new_name layout, and its name field becomes the password field.
		View passwordView = inflater.inflate(R.layout.new_name, null, false);
		TextView descText = (TextView) passwordView.findViewById(R.id.desc);
		descText.setText(getContext().getString(R.string.password) + ":");

		this.passwordText = (EditText) passwordView.findViewById(R.id.name);
		passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordText.setHint("");
		passwordText.addTextChangedListener(new TextWatcher() {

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
				getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.toString().length() > 0);
			}
		});

		return passwordView;
	}

	@Override
	protected void prepareTitle(TextView titleView, ImageView titleIcon) {
		if (file != null) {
			titleView.setText(file.getName());
			titleIcon.setImageResource(PropertiesHelper.getIconResourceId(file));
		} else {
			titleView.setText(R.string.password);
		}
	}

	public String getPassword() {
		return password;
	}

}
