/*
 * Lets the user choose where to extract an archive: into the current folder, or into a new folder
 * inside it. The new folder's name is suggested from PropertiesHelper.getFileNameWithoutExtension.
 * Either choice ends in the subclass's extractTo with the chosen path.
 */
package com.draravel.fm.dialog;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.pro.FileManager;
import com.draravel.fm.pro.R;

public abstract class ExtractToDialog extends BaseDialog {

	protected FileManager fileManager;
	private String fileName;

	public ExtractToDialog(FileManager fileManager, IFileWrapper zipFile) {
		super(fileManager);
		this.fileManager = fileManager;

		// Used as the suggested name when the user picks a new folder.
		this.fileName = PropertiesHelper
				.getFileNameWithoutExtension(zipFile);

	}

	@Override
	protected void prepareTitle(TextView nameView, ImageView imageView) {
		nameView.setText(R.string.extractFiles);
	}

	@Override
	protected View createContents() {
		View group = LayoutInflater.from(getContext()).inflate(
				R.layout.extract, null, false);

		Button thisDir = (Button) group.findViewById(R.id.extractThis);
		thisDir.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The path is read before dismissing, and extractTo runs only after this dialog
				// has closed.
				String dir = fileManager.getCurrentFolder().getPath();
				dismiss();
				extractTo(dir);
			}
		});

		Button newDir = (Button) group.findViewById(R.id.extractNew);
		newDir.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// This dialog closes right after the name prompt opens. extractTo runs only if the
				// prompt's listener fires, and not at all if the prompt is cancelled.
				new NewNameDialog(fileManager, fileName, R.string.newDir, R.string.newDirDesc,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								String dirName = ((NewNameDialog) dialog)
										.getNewName();

								// getFile only resolves the name inside the current folder.
								// Nothing in this method creates the folder.
								IFileWrapper dir = fileManager
										.getCurrentFolder().getFile(fileManager,
												dirName);
								extractTo(dir.getPath());
							}
						}).show();
				dismiss();
			}
		});

		return group;
	}

	protected abstract void extractTo(String path);

	@Override
	protected void prepareContents() {
	}
}
