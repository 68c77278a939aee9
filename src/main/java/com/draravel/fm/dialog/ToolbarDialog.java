/*
 * Lets the user arrange the toolbar: reorder actions by dragging, remove them, and toggle each
 * one's visibility. Every prepareContents reloads the saved descriptors from ToolbarActionRegistry
 * into the adapter, and all edits change only the adapter's item list and its objects. OK writes
 * that list back to the registry; Restore swaps in the defaults, which are saved only if OK
 * follows.
 */
package com.draravel.fm.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.draravel.fm.core.POJOListAdapter;
import com.draravel.fm.core.ToolbarActionDescriptorStatus;
import com.draravel.fm.core.ToolbarActionRegistry;
import com.draravel.fm.pro.R;
import com.draravel.fm.view.DragSortListView;

import java.util.List;

public class ToolbarDialog extends BaseDialog {
	private POJOListAdapter<ToolbarActionDescriptorStatus> adapter;

	public ToolbarDialog(Context context) {
		super(context);

		setButton(AlertDialog.BUTTON_POSITIVE, R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Saves the list in its current order, including drag moves, removals and
						// visibility toggles.
						ToolbarActionRegistry
								.persistToolbarActionDescriptors(
										adapter.getItems(), getContext());
					}
				});
		setButton(AlertDialog.BUTTON_NEGATIVE,
				R.string.cancel, null);

		setButton(AlertDialog.BUTTON_NEUTRAL,
				R.string.restore,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						adapter.setInput(ToolbarActionRegistry
								.loadDefaultToolbarActionDescriptors(getContext()));
						adapter.notifyDataSetChanged();
					}
				}, false);
	}

	@Override
	protected void prepareContents() {
		List<ToolbarActionDescriptorStatus> inputs = ToolbarActionRegistry
				.loadToolbarActionDescriptors(getContext());
		adapter.setInput(inputs);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected View createContents() {
		DragSortListView list = new DragSortListView(getContext());
		list.setCacheColorHint(Color.TRANSPARENT);

		adapter = new POJOListAdapter<ToolbarActionDescriptorStatus>(
				getContext(), R.layout.toolbar_entry) {

			@Override
			protected View newView(ViewGroup parent, int position) {
				View view = super.newView(parent, position);

				ViewHolder holder = new ViewHolder();
				holder.nameText = (TextView) view.findViewById(R.id.name);
				holder.iconView = (ImageView) view.findViewById(R.id.icon);
				holder.toggleButton = (ToggleButton) view
						.findViewById(R.id.enabled);

				view.setTag(holder);
				return view;
			}

			@Override
			protected void bindView(View view, Context context,
					final ToolbarActionDescriptorStatus obj) {
				ViewHolder holder = (ViewHolder) view.getTag();

				holder.nameText
						.setText(obj.descriptor.labelRes);
				holder.iconView
						.setImageResource(obj.descriptor.iconRes);
				holder.toggleButton
						.setChecked(obj.visible);
				// A click listener rather than a check-change listener, so the setChecked call
				// above does not write back into obj while rows are rebound.
				holder.toggleButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						obj.visible = ((ToggleButton) v)
								.isChecked();
					}
				});
			}

			final class ViewHolder {
				TextView nameText;
				ImageView iconView;
				ToggleButton toggleButton;
			}
		};

		list.setDropListener(new DragSortListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				ToolbarActionDescriptorStatus item = adapter
						.getItem(from);
				if (item != null) {
					// Removing first shifts later indices before the insert: for [A, B, C] with
					// from 0 and to 2, removal gives [B, C] and the insert gives [B, C, A].
					adapter.getItems().remove(from);
					adapter.getItems().add(to, item);
					adapter.notifyDataSetChanged();
				}
			}
		});

		list.setRemoveListener(new DragSortListView.RemoveListener() {
			@Override
			public void remove(int which) {
				// The action is dropped only from the in-memory list; it leaves the saved toolbar
				// only when OK persists it.
				adapter.getItems().remove(which);
				adapter.notifyDataSetChanged();
			}
		});

		list.setAdapter(adapter);

		return list;
	}

	@Override
	protected void prepareTitle(TextView nameView, ImageView iconView) {
		nameView.setText(R.string.toolbarConf);
		iconView.setImageResource(R.drawable.icon);
	}
}
