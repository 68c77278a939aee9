/*
 * Edits the nine rwx bits of a shell file through check boxes. prepareContents copies the file's
 * ten-character permission string into the boxes, skipping the leading type character. OK turns
 * the boxes back into a nine-character string and runs the change-permission shell command; it
 * refreshes the file list on success and shows a toast on failure. setInput must be called before
 * the dialog is prepared. With no file, or a permission string of any other length, the boxes stay
 * as they are and OK does nothing.
 */
package com.draravel.fm.dialog;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.core.ShellHelper;
import com.draravel.fm.model.ShellWrapper;
import com.draravel.fm.pro.FileManager;
import com.draravel.fm.pro.R;

/**
 * Changes file permissions through a shell command.
 * 
 */
public class PermissionDialog extends BaseDialog {

	private CheckBox[] checkBoxes;
	private ShellWrapper file;
	private FileManager fileManager;

	/**
	 * Character i is the letter for box i: boxes 0, 1, 2, 3 and 5 checked and the rest clear give
	 * "rwxr-x---".
	 */
	private static final String PERMISSION_PATTERN = "rwxrwxrwx";
	private static final char NONE = '-';

	public PermissionDialog(FileManager fileManager) {
		super(fileManager);
		checkBoxes = new CheckBox[9];
		this.fileManager = fileManager;
		this.setButton(DialogInterface.BUTTON_POSITIVE, R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Uses the same length check as prepareContents, so OK writes only when the boxes
				// were loaded from a ten-character permission string.
				if (file != null && file.getPermission().length() == 10) {
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < checkBoxes.length; i++) {
						if (checkBoxes[i].isChecked()) {
							sb.append(PERMISSION_PATTERN.charAt(i));
						} else {
							sb.append(NONE);
						}
					}

					boolean result = ShellHelper.INSTANCE.runWaitFor(ShellHelper.getChangePermissionCommand(sb.toString(), file));
					if (!result) {
						Toast.makeText(getContext(), R.string.operation_failed, Toast.LENGTH_LONG).show();
					} else {
						// force refresh the content
						PermissionDialog.this.fileManager.refreshContent(true);
					}
				}
			}
		});

		this.setButton(DialogInterface.BUTTON_NEGATIVE, R.string.cancel, null);
	}

	@Override
	protected View createContents() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View permissionsView = inflater.inflate(R.layout.permissions, null, false);

		checkBoxes[0] = (CheckBox) permissionsView.findViewById(R.id.owner_read);
		checkBoxes[1] = (CheckBox) permissionsView.findViewById(R.id.owner_write);
		checkBoxes[2] = (CheckBox) permissionsView.findViewById(R.id.owner_execute);

		checkBoxes[3] = (CheckBox) permissionsView.findViewById(R.id.group_read);
		checkBoxes[4] = (CheckBox) permissionsView.findViewById(R.id.group_write);
		checkBoxes[5] = (CheckBox) permissionsView.findViewById(R.id.group_execute);

		checkBoxes[6] = (CheckBox) permissionsView.findViewById(R.id.others_read);
		checkBoxes[7] = (CheckBox) permissionsView.findViewById(R.id.others_write);
		checkBoxes[8] = (CheckBox) permissionsView.findViewById(R.id.others_execute);

		return permissionsView;
	}

	@Override
	protected void prepareContents() {
		if (file != null) {
			String permission = file.getPermission();
			if (permission.length() == 10) {
				// Starts at 1 to skip the type character, and index i maps to box i-1: in
				// "drwxr-xr-x" the 'w' at index 2 checks box 1. Any character other than '-', such
				// as 's', checks its box.
				for (int i = 1; i < permission.length(); i++) {
					char ch = permission.charAt(i);
					switch (ch) {
					case NONE:
						checkBoxes[i - 1].setChecked(false);
						break;
					default:
						checkBoxes[i - 1].setChecked(true);
						break;
					}
				}
			}
		}
	}

	@Override
	protected void prepareTitle(TextView titleView, ImageView titleIcon) {
		if (file != null) {
			titleIcon.setImageResource(PropertiesHelper.getIconResourceId(file));
			titleView.setText(file.getName());
		}
	}

	public void setInput(ShellWrapper file) {
		this.file = file;
	}
}
