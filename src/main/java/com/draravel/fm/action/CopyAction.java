/*
 * Puts the selected file, or every multi-selected file, on the shared clipboard in copy mode, then
 * moves the file manager's toolbar out of the state the action was started from.
 */
package com.draravel.fm.action;

import com.draravel.fm.core.Clipboard;
import com.draravel.fm.core.MultiSelectionHelper;
import com.draravel.fm.pro.FileManager;
import com.draravel.fm.pro.R;

public class CopyAction extends SelectionAwareAction<FileManager> {

	public CopyAction(FileManager context, ActionType actionType) {
		super(R.drawable.l_copy, R.string.copy, R.drawable.d_copy, context, actionType);
	}

	@Override
	protected void onSingleAction() {
		Clipboard.getInstance().setContent(selectedFile, Clipboard.MODE_COPY);

		// When multi-selection is active the file manager's selection mode is switched; otherwise
		// the standard toolbar is restored.
		if (MultiSelectionHelper.getInstance().isMultiSelection())
			context.changeSelectionMode();
		else
			context.resetStandardToolbar();
	}

	@Override
	protected boolean isMultiEnabled() {
		return !MultiSelectionHelper.getInstance().isEmpty();
	}

	@Override
	protected void onMultiAction() {
		Clipboard.getInstance().setContents(MultiSelectionHelper.getInstance().getSelections(), Clipboard.MODE_COPY);

		context.changeSelectionMode();
	}

}
