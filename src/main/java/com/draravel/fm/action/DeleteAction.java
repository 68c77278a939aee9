/*
 * Deletes the selection after confirmation: the single and multi paths both build a file list and
 * open a confirm-dialog subclass whose refreshContent reloads the file manager and switches out of
 * multi-selection. The enabled and visible rules keep the external storage roots from being
 * offered and require write access, an external-storage path, or an unencrypted zip entry.
 */
package com.draravel.fm.action;

import android.content.Context;
import android.os.Environment;

import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.MultiSelectionHelper;
import com.draravel.fm.dialog.DeleteConfirmDialog;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.ZipEntryWrapper;
import com.draravel.fm.pro.FileManager;
import com.draravel.fm.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>DeleteAction</code> is an action which would delete selected file/folder
 *
 */
public class DeleteAction extends SelectionAwareAction<FileManager> {

	public DeleteAction(FileManager context, ActionType actionType) {
		super(R.drawable.l_delete, R.string.delete, R.drawable.d_delete, context, actionType);
	}

	@Override
	protected void onSingleAction() {
		DeleteConfirmDialog dlg = new FMDeleteConfirmDialog(context);
		// The single file is wrapped in a list so both paths use the same dialog API.
		final List<IFileWrapper> files = new ArrayList<IFileWrapper>();
		files.add(selectedFile);
		dlg.setFiles(files);
		dlg.show();
	}

	class FMDeleteConfirmDialog extends DeleteConfirmDialog {

		public FMDeleteConfirmDialog(Context context) {
			super(context);
		}

		/**
		 * Reloads the file manager's listing and, if multi-selection is active, switches its
		 * selection mode.
		 */
		protected void refreshContent() {
			DeleteAction.this.context.refreshContent(true);

			if (MultiSelectionHelper.getInstance().isMultiSelection())
				DeleteAction.this.context.changeSelectionMode();
		}
	}

	@Override
	protected boolean isMultiEnabled() {
		if (!MultiSelectionHelper.getInstance().isEmpty()) {
			// Iterates over a local copy of the selections.
			List<IFileWrapper> selections = new ArrayList<IFileWrapper>();
			selections.addAll(MultiSelectionHelper.getInstance().getSelections());
			// One bad selection disables the whole action: a storage root, or a file that is
			// unwritable, not on an external path and not an unencrypted zip entry; for example a
			// read-only entry in an unencrypted zip passes through continue.
			for (IFileWrapper selection : selections) {
				if (selection.getPath().equals(Environment.getExternalStorageDirectory().getPath())) {
					return false;
				} else if (selection.getPath().equals(FileHelper.getExternalPath())) {
					return false;
				} else if (!selection.canWrite() && !FileHelper.externalFile(selection.getPath())) {
					if (selection instanceof ZipEntryWrapper && !((ZipEntryWrapper) selection).isEncrypted())
						continue;
					return false;
				}
			}

			return true;
		} else
			return false;
	}

	@Override
	protected void onMultiAction() {
		DeleteConfirmDialog dlg = new FMDeleteConfirmDialog(context);
		final List<IFileWrapper> files = new ArrayList<IFileWrapper>();
		files.addAll(MultiSelectionHelper.getInstance().getSelections());
		dlg.setFiles(files);
		dlg.show();
	}

	@Override
	protected boolean isSingleVisible() {
		if (selectedFile != null) {
			if (selectedFile.getPath().equals(Environment.getExternalStorageDirectory().getPath()))
				return false;
			else if (selectedFile.getPath().equals(FileHelper.getExternalPath()))
				return false;

			// Unencrypted zip entries count as deletable whatever canWrite returns.
			if (selectedFile instanceof ZipEntryWrapper && !((ZipEntryWrapper) selectedFile).isEncrypted())
				return true;

			if (selectedFile.canWrite())
				return true;
			return FileHelper.externalFile(selectedFile.getPath());
		}

		return false;
	}
}
