/*
 * Lists the files that could not be compressed, under a fixed title and message, with a single OK
 * button.
 */
package com.draravel.fm.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.draravel.fm.pro.R;

public class ZipErrorDialog extends TextListDialog {
	protected ZipErrorDialog(Context context) {
		super(context);
		
		setText(R.string.compressErrorDesc);
		setTitle(R.string.compressError);
		setButton(AlertDialog.BUTTON_POSITIVE,
				context.getText(R.string.ok), null);
	}
}
