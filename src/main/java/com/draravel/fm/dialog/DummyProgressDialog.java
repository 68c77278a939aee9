/*
 * A dialog whose only content is a spinning ProgressBar on an untitled, transparent window. By
 * default it cannot be cancelled. When it is cancelable, Back closes it but touching outside does
 * not.
 */
package com.draravel.fm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;

public class DummyProgressDialog extends Dialog {

	public DummyProgressDialog(Context context) {
		this(context, false);
	}

	public DummyProgressDialog(Context context, boolean cancelable) {
		super(context);
		setCancelable(cancelable);
		if (cancelable)
			setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestFeature must come before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		ProgressBar progressBar = new ProgressBar(getContext());
		setContentView(progressBar);
	}

}
