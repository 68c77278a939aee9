/*
 * Shows a details dialog: the multi variant always opens a summary dialog, while the single
 * variant picks a folder or file dialog from the selection's type and hands it the selection.
 */
package com.draravel.fm.action;

import android.content.Context;

import com.draravel.fm.dialog.FileDetailsDialog;
import com.draravel.fm.dialog.FolderDetailsDialog;
import com.draravel.fm.dialog.MultiDetailsDialog;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.pro.R;

public class DetailsAction extends SelectionAwareAction<Context> {

	public DetailsAction(Context context, ActionType actionType) {
		super(R.drawable.l_detail, R.string.details, context, actionType);
	}

	@Override
	protected boolean isMultiEnabled() {
		// Always enabled, even when nothing is multi-selected.
		return true;
	}

	@Override
	protected void onMultiAction() {
		MultiDetailsDialog multiDetailsDialog = new MultiDetailsDialog(context);
		multiDetailsDialog.show();
	}

	@Override
	protected void onSingleAction() {
		// A null selection does nothing, although isSingleEnabled already disables the action in
		// that case.
		if (selectedFile != null)
			showDetails(selectedFile);
	}

	private void showDetails(IFileWrapper selectedFile) {
		if (selectedFile.isDirectory()) {
			FolderDetailsDialog dlg = new FolderDetailsDialog(context);
			dlg.setInput(selectedFile);
			dlg.show();
		} else {
			FileDetailsDialog dlg = new FileDetailsDialog(context);
			dlg.setInput(selectedFile);
			dlg.show();
		}
	}

}
