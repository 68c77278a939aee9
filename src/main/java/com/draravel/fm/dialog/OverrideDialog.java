/*
 * Shows a dialog about a file that already exists at a paste target. createContents inflates the
 * layout and keeps its description, name, icon and check box views, and prepareContents then fills
 * them, so it relies on createContents having run first. The file passed to setFile supplies the
 * name and icon; with no file set, those views keep what they showed before. The button setters
 * take a string resource id and return the dialog, so the calls can be chained.
 */
package com.draravel.fm.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.pro.R;

public class OverrideDialog extends BaseDialog {

	private ImageView icon;
	private TextView name;
	private IFileWrapper file;

	/**
	 * Protected so a subclass can replace the text or hide the box after prepareContents, as
	 * PasteDialog does for its subfolder error.
	 */
	protected CheckBox check;
	protected TextView desc;

	public OverrideDialog(Context context) {
		super(context);
	}

	@Override
	protected View createContents() {
		LayoutInflater inflater = LayoutInflater.from(getContext());

		View overrideView = inflater.inflate(R.layout.override, null, false);
		desc = (TextView) overrideView.findViewById(R.id.desc);

		name = (TextView) overrideView.findViewById(R.id.name);

		icon = (ImageView) overrideView.findViewById(R.id.icon);

		check = (CheckBox) overrideView.findViewById(R.id.check);

		return overrideView;
	}

	protected void prepareContents() {
		desc.setText(R.string.overrideFile);

		if (file != null) {
			name.setText(file.getName());
			icon.setImageResource(PropertiesHelper.getIconResourceId(file));
		}

		check.setChecked(false);

	}

	@Override
	protected void prepareTitle(TextView titleView, ImageView titleIcon) {
		titleView.setText(R.string.duplicateFile);
	}

	public void setFile(IFileWrapper file) {
		this.file = file;
	}

	public OverrideDialog setPositiveButton(int id, DialogInterface.OnClickListener listener) {
		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getText(id), listener);
		return this;
	}

	public OverrideDialog setNeutralButton(int id, DialogInterface.OnClickListener listener) {
		setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getText(id), listener);
		return this;
	}

	public OverrideDialog setNegativeButton(int id, DialogInterface.OnClickListener listener) {
		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getText(id), listener);
		return this;
	}

}
