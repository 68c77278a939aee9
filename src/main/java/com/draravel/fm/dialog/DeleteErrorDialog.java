/*
 * Lists the files that could not be deleted, under an error title and description, with a single
 * OK button that just closes it.
 */
package com.draravel.fm.dialog;

import android.content.Context;

import com.draravel.fm.pro.R;

public class DeleteErrorDialog extends TextListDialog {

	public DeleteErrorDialog(Context context) {
		super(context);

		setText(R.string.deleteErrorDesc);
		setTitle(R.string.deleteError);

		setButton(BUTTON_POSITIVE, context.getText(R.string.ok),
				null);
	}

}
