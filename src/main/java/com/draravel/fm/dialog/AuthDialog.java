/*
 * Collects a user name and password in a dialog built on BaseDialog and passes both to the
 * subclass's onAuth when OK is pressed. The constructor registers the buttons before the dialog is
 * created, and createContents later inflates the two fields and watches them. Every time the
 * dialog starts, OK is disabled, and each text edit re-enables it only when both fields hold
 * non-blank text.
 */
package com.draravel.fm.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.draravel.fm.pro.R;

/**
 * A dialog used to get user name and password.
 */
public abstract class AuthDialog extends BaseDialog implements TextWatcher {

    private EditText userName;
    private EditText password;

    public AuthDialog(Context context) {
        super(context);

        // OK is registered with dismiss=false, so the dialog stays open after onAuth and closing
        // it is left to the subclass.
        setButton(DialogInterface.BUTTON_POSITIVE, R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onAuth(userName.getText().toString(), password.getText().toString());
            }
        }, false);
        setButton(DialogInterface.BUTTON_NEGATIVE, R.string.cancel, null);
    }

    protected abstract void onAuth(String userName, String password);

    @Override
    protected void prepareContents() {
        // This runs on every onStart, so OK starts disabled even if the fields already hold text,
        // until the next edit re-checks them.
        getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    @Override
    protected View createContents() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.auth, null, false);
        userName = (EditText) view.findViewById(R.id.username);
        userName.addTextChangedListener(this);
        password = (EditText) view.findViewById(R.id.password);
        password.addTextChangedListener(this);
        return view;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both fields must be non-empty after trimming: a user name of "  " with password "x"
        // leaves OK disabled.
        getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
                userName.getText().toString().trim().length() > 0 && password.getText().toString().trim()
                        .length() > 0);
    }
}
