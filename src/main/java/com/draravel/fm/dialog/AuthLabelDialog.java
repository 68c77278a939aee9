/*
 * Collects a user name, password and label and hands all three to the subclass's onAuth when OK is
 * pressed. The buttons are registered in the constructor, createContents inflates the three fields
 * and watches each one, and refreshButtonStatus decides whether OK is enabled. That check runs on
 * every start and after every edit.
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
 * A dialog used to get user name, password and label.
 */
public abstract class AuthLabelDialog extends BaseDialog implements TextWatcher {

    /**
     * These fields are protected so subclasses can read or prefill them; they stay null until
     * createContents runs in onCreate.
     */
    protected EditText userName;
    protected EditText password;
    protected EditText label;

    public AuthLabelDialog(Context context) {
        super(context);

        // With dismiss=false the dialog stays open after onAuth, leaving the subclass to close it.
        setButton(DialogInterface.BUTTON_POSITIVE, R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onAuth(userName.getText().toString(), password.getText().toString(), label.getText().toString());
            }
        }, false);
        setButton(DialogInterface.BUTTON_NEGATIVE, R.string.cancel, null);
    }

    protected abstract void onAuth(String userName, String password, String label);

    @Override
    protected void prepareContents() {
        // This evaluates the current text rather than forcing OK off, so fields a subclass
        // prefilled enable OK as soon as the dialog starts.
        refreshButtonStatus();
    }

    @Override
    protected View createContents() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.auth_label, null, false);
        userName = (EditText) view.findViewById(R.id.username);
        userName.addTextChangedListener(this);
        password = (EditText) view.findViewById(R.id.password);
        password.addTextChangedListener(this);
        label = (EditText) view.findViewById(R.id.label);
        label.addTextChangedListener(this);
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
        refreshButtonStatus();
    }

    /**
     * OK is enabled only when all three trimmed values are non-empty, so a blank label alone keeps
     * it disabled.
     */
    protected void refreshButtonStatus() {
        getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
                userName.getText().toString().trim().length() > 0 && password.getText().toString().trim()
                        .length() > 0 && label.getText().toString().trim().length() > 0);
    }

}
