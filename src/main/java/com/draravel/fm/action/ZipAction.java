/*
 * Offers "compress" for the multi-selection or for a single item. The user names the archive in a
 * NewNameDialog, the name is resolved to a target in the activity's current folder, and a
 * ZipDialog does the compression. Visibility depends on the folder being writable and supporting
 * compression, and enablement depends on what is selected.
 */
package com.draravel.fm.action;

import android.content.DialogInterface;

import com.draravel.fm.core.MultiSelectionHelper;
import com.draravel.fm.dialog.NewNameDialog;
import com.draravel.fm.dialog.ZipDialog;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.pro.FileManager;
import com.draravel.fm.pro.R;

import java.io.File;

public class ZipAction extends SelectionAwareAction<FileManager> {

	public ZipAction(FileManager context, ActionType type) {
		super(R.drawable.l_zip, R.string.compress, R.drawable.d_zip, context, type);
	}

	@Override
	protected boolean isMultiEnabled() {
		return !MultiSelectionHelper.getInstance().isEmpty();
	}

	@Override
	protected void onMultiAction() {
		new NewNameDialog(context, "", R.string.zipFiles, R.string.zipFileDesc, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String name = ((NewNameDialog) dialog).getNewName();
				// The archive goes into the folder currently shown, which is not necessarily the
				// folder the selections came from.
				IFileWrapper target = context.getCurrentFolder().getFile(context, name);

				// The selections are read at click time, so changes made while the name dialog was
				// open are included.
				ZipDialog zipDialog = new ZipDialog(context, MultiSelectionHelper.getInstance().getSelections(),
						target);
				zipDialog.show();
			}
		}, "zip").show();
	}

	@Override
	protected boolean isSingleEnabled() {
		// True for directories, for names not ending in .zip or .rar (case-insensitive), or for
		// non-File content; so a local "a.ZIP" is disabled while a folder named "a.zip" stays
		// enabled.
		return selectedFile != null
				&& (selectedFile.isDirectory() || (!selectedFile.getName().toLowerCase().endsWith(".zip") && !selectedFile
						.getName().toLowerCase().endsWith(".rar")) || !(selectedFile.getContent() instanceof File));
	}

	@Override
	protected void onSingleAction() {
		new NewNameDialog(context, "", R.string.zipFiles, R.string.zipFileDesc, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String name = ((NewNameDialog) dialog).getNewName();
				IFileWrapper target = context.getCurrentFolder().getFile(context, name);

				ZipDialog zipDialog = new ZipDialog(context, selectedFile, target);
				zipDialog.show();
			}
		}, "zip").show();
	}

	@Override
	protected boolean isMultiVisible() {
		IFileWrapper currentFolder = context.getCurrentFolder();
		// A null current folder hides the action.
		return (currentFolder != null) ? currentFolder.supportCompress() && currentFolder.canWrite() : false;
	}

	@Override
	protected boolean isSingleVisible() {
		if (selectedFile != null) {
			// The single-item case checks the selected item's own parent folder instead of the
			// current folder.
			IFileWrapper parent = selectedFile.getParentFile();
			return parent.canWrite() && parent.supportCompress() && parent.canWrite();
		} else
			return false;
	}

}
