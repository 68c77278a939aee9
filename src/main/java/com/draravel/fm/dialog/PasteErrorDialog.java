/*
 * Lists the files a paste failed on, under a fixed title and description, with an OK button that
 * has no listener.
 */
package com.draravel.fm.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.draravel.fm.pro.R;

public class PasteErrorDialog extends TextListDialog {

	protected PasteErrorDialog(Context context) {
		super(context);
		this.setText(R.string.pasteErrorDesc);
		this.setTitle(R.string.pasteError);
		setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.ok), null);
	}

}
