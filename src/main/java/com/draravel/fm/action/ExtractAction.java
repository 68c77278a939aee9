/*
 * Extracts a zip or rar archive: the user picks a destination in an extract-to dialog, whose
 * overridden extractTo opens the extraction dialog for that directory and the archive file.
 */
package com.draravel.fm.action;

import com.draravel.fm.dialog.ExtractDialog;
import com.draravel.fm.dialog.ExtractToDialog;
import com.draravel.fm.pro.FileManager;
import com.draravel.fm.pro.R;

import java.io.File;

public class ExtractAction extends BaseAction<FileManager> {

	public ExtractAction(FileManager context) {
		super(R.drawable.l_unzip, R.string.extract, context);
	}

	@Override
	public boolean isEnabled() {
		// Requires a non-directory whose name ends in .zip or .rar, ignoring case, and whose
		// content is a java.io.File, so the cast in onAction holds.
		return selectedFile != null && !selectedFile.isDirectory() && (selectedFile.getName().toLowerCase().endsWith(".zip") || selectedFile.getName().toLowerCase().endsWith(".rar")) && selectedFile.getContent() instanceof File;
	}

	@Override
	public void onAction() {
		ExtractToDialog dialog = new ExtractToDialog(context, selectedFile) {
			protected void extractTo(String directory) {
				ExtractDialog extractDialog = new ExtractDialog(fileManager, directory, (File) ExtractAction.this.selectedFile.getContent());
				extractDialog.show();
			}
		};

		dialog.show();
	}

}
