/*
 * Shows a fixed message above a list of files, each drawn with its name and type icon. Subclasses
 * set the title, message and file list before the dialog is shown. prepareTitle and
 * prepareContents then copy those values into the views built by createContents.
 */
package com.draravel.fm.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.fm.core.POJOListAdapter;
import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.pro.R;

import java.util.Collections;
import java.util.List;

public abstract class TextListDialog extends BaseDialog {

	/**
	 * -1 marks an unset resource ID; the title and message are applied only when one was given.
	 */
	private int titleId = -1;
	private int textId = -1;
	private TextView textView;
	private List<IFileWrapper> files;

	protected POJOListAdapter<IFileWrapper> adapter;

	protected TextListDialog(Context context) {
		super(context);
	}

	@Override
	protected View createContents() {
		// createContents must run before prepareContents, which writes to textView and adapter.
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.text_list, null, false);
		textView = (TextView) view.findViewById(R.id.text);

		ListView list = (ListView) view.findViewById(R.id.entryList);

		// Starts with an empty list so the list can be drawn before setFiles supplies files.
		adapter = new POJOListAdapter<IFileWrapper>(getContext(),
				R.layout.sub_entry, Collections.<IFileWrapper> emptyList()) {

			@Override
			protected void bindView(View view, Context context, IFileWrapper f) {
				ViewHolder holder = (ViewHolder) view.getTag();

				holder.nameText.setText(f.getName());
				holder.iconView.setImageResource(PropertiesHelper
						.getIconResourceId(f));
			}

			@Override
			protected View newView(ViewGroup parent, int position) {
				View view = super.newView(parent, position);

				ViewHolder holder = new ViewHolder();

				holder.nameText = (TextView) view.findViewById(R.id.name);
				holder.iconView = (ImageView) view.findViewById(R.id.icon);

				view.setTag(holder);
				return view;
			}

			final class ViewHolder {
				TextView nameText;
				ImageView iconView;
			}

		};

		list.setAdapter(adapter);
		list.setDivider(null);

		return view;
	}

	@Override
	public void setTitle(int titleId) {
		super.setTitle(titleId);
		// The ID is kept so that prepareTitle can write it into the custom title view.
		this.titleId = titleId;
	}

	protected void setText(int textId) {
		this.textId = textId;
	}

	@Override
	protected void prepareContents() {
		if (textId != -1) {
			textView.setText(textId);
		}

		// When setFiles was never called, the adapter keeps whatever input it already has.
		if (files != null) {
			adapter.setInput(files);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void prepareTitle(TextView nameView, ImageView iconView) {
		if (titleId != -1) {
			nameView.setText(titleId);
		}
	}

	public void setFiles(List<IFileWrapper> files) {
		this.files = files;
	}
}
