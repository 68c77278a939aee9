/*
 * Works like the copy action but puts files on the clipboard in move mode, and is hidden when the
 * source cannot be written, since a move has to remove it from there.
 */
package com.draravel.fm.action;

import com.draravel.fm.core.Clipboard;
import com.draravel.fm.core.MultiSelectionHelper;
import com.draravel.fm.pro.FileManager;
import com.draravel.fm.pro.R;

public class CutAction extends SelectionAwareAction<FileManager> {

	public CutAction(FileManager context, ActionType actionType) {
		super(R.drawable.l_cut, R.string.cut, R.drawable.d_cut, context, actionType);
	}

	@Override
	protected boolean isMultiEnabled() {
		return !MultiSelectionHelper.getInstance().isEmpty();
	}

	@Override
	protected void onMultiAction() {
		Clipboard.getInstance().setContents(MultiSelectionHelper.getInstance().getSelections(), Clipboard.MODE_MOVE);

		context.changeSelectionMode();
	}

	@Override
	protected void onSingleAction() {
		Clipboard.getInstance().setContent(selectedFile, Clipboard.MODE_MOVE);

		if (MultiSelectionHelper.getInstance().isMultiSelection())
			context.changeSelectionMode();
		else
			context.resetStandardToolbar();
	}

	@Override
	protected boolean isSingleVisible() {
		// Hidden for a null selection or a file that is not writable.
		return selectedFile != null ? selectedFile.canWrite() : false;
	}
	
	@Override
	protected boolean isMultiVisible() {
		// The multi variant checks the current folder's write access rather than each selected
		// file, and is hidden when there is no current folder.
		return context.getCurrentFolder() != null ? context.getCurrentFolder().canWrite() : false;
	}
}
