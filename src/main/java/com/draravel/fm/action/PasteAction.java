/*
 * Pastes the clipboard contents into the file manager's current folder through a paste dialog. It
 * is visible whenever the clipboard holds something, and enabled only if the folder is writable,
 * an unencrypted zip, or on external storage. A single non-directory source whose name already
 * exists in the target first asks for a new name or an overwrite.
 */
package com.draravel.fm.action;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.widget.Toast;

import com.draravel.fm.core.Clipboard;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.dialog.NewNameDialog;
import com.draravel.fm.dialog.PasteDialog;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.ZipEntryWrapper;
import com.draravel.fm.model.ZipFileWrapper;
import com.draravel.fm.pro.FileManager;
import com.draravel.fm.pro.R;

public class PasteAction extends BaseAction<FileManager> {

	public PasteAction(FileManager context) {
		super(R.drawable.l_paste, R.string.paste, R.drawable.d_paste, context);
	}

	@Override
	public boolean isEnabled() {
		IFileWrapper currentFolder = context.getCurrentFolder();
		if (currentFolder == null || Clipboard.getInstance().isEmpty())
			return false;

		if (currentFolder.canWrite()) {
			return true;
		} else {
			// An unwritable target can still accept a paste: zip files and entries when not
			// encrypted, other folders only on an external-storage path.
			if (currentFolder instanceof ZipFileWrapper) {
				return !((ZipFileWrapper) currentFolder).isEncrypted();
			} else if (currentFolder instanceof ZipEntryWrapper) {
				return !((ZipEntryWrapper) currentFolder).isEncrypted();
			} else {
				return FileHelper.externalFile(currentFolder.getPath());
			}
		}
	}

	@Override
	public void onAction() {
		// Only a single clipboard item gets the name-clash check; several items go straight to the
		// generic paste dialog.
		if (Clipboard.getInstance().getContents().size() == 1) {
			final IFileWrapper source = Clipboard.getInstance().getContents().get(0);
			final IFileWrapper target = context.getCurrentFolder();
			if (target == null) {
				Toast.makeText(context, R.string.operation_failed, Toast.LENGTH_SHORT).show();
				return;
			}
			// Directories skip the check, so a folder with the same name goes straight to the
			// generic paste dialog.
			if (!source.isDirectory() && target.checkExist(context, source.getName())) {
				// The first button pastes under the name typed in the dialog; the override button
				// pastes with STAT_SINGLE_OVERRIDE.
				new NewNameDialog(context, source.getName(), R.string.pasteFile, R.string.nameDuplicate, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String newName = ((NewNameDialog) dialog).getNewName();
						PasteDialog pasteDlg = new PasteDialog(context, newName);
						pasteDlg.show();
					}

				}, R.string.override, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						PasteDialog pasteDlg = new PasteDialog(context, PasteDialog.STAT_SINGLE_OVERRIDE);
						pasteDlg.show();
					}

				}).show();
				return;
			}
		}
		PasteDialog pasteDlg = new PasteDialog(context);
		pasteDlg.show();
	}

	@Override
	public boolean isVisible() {
		return !Clipboard.getInstance().isEmpty();
	}
}
