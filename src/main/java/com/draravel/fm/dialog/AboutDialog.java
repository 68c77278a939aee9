/*
 * Dialog that shows the application name followed by its installed version name, with a single OK
 * button. createContents builds the body once from the about layout, and prepareTitle fills the
 * title from the same app name.
 */
package com.draravel.fm.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravel.fm.pro.R;

import java.text.MessageFormat;

/**
 * Shows the application's name and version.
 */
public class AboutDialog extends BaseDialog {

	public AboutDialog(Context context) {
		super(context);

		setButton(DialogInterface.BUTTON_POSITIVE, R.string.ok, null);
	}

	@Override
	protected View createContents() {
		// Inflated with no parent view; the returned view becomes the dialog body.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.about, null, false);

		// The name is shown even when the version cannot be read.
		String text = getContext().getString(R.string.app_name);
		try {
			// Flag 0 asks for no extra package data, since only versionName is read. A null
			// versionName leaves the name alone, without a trailing space.
			String version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
			if (version != null) {
				text += " " + version;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// The error is only logged, and the dialog still opens.
			Log.e("com.draravel.fm", "Error when read the version of package " + getContext().getPackageName(), e);
		}

		TextView versionText = (TextView) view.findViewById(R.id.versionText);
		versionText.setText(text);

		return view;
	}

	/**
	 * Nothing is redone on each showing; the text set in createContents is kept.
	 */
	@Override
	protected void prepareContents() {
	}

	@Override
	protected void prepareTitle(TextView nameView, ImageView iconView) {
		// The same title as the preference that opens this dialog, for example "About File Manager".
		nameView.setText(MessageFormat.format(getContext().getString(R.string.aboutApp),
				getContext().getString(R.string.app_name)));
		iconView.setImageResource(R.drawable.icon);
	}
}
