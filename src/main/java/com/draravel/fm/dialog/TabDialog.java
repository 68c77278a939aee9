/*
 * Shows the open tabs as a list in which the user can switch to a tab, create a tab at the
 * external storage root, or delete checked tabs. The caller hands over its live tab list and
 * current tab through prepare before the dialog is shown, and prepareContents then binds that list
 * to the adapter. Every change of the current tab is reported through onTabSelected. Creating a
 * tab, deleting tabs and item clicks all edit that same list directly, and the dismiss listener
 * repairs the current tab if it was deleted.
 */
package com.draravel.fm.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.fm.core.FileParser;
import com.draravel.fm.core.NavigateHelper;
import com.draravel.fm.core.POJOListAdapter;
import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.model.TabInfo;
import com.draravel.fm.pro.FileManager;
import com.draravel.fm.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for user to select tab, create tab and delete tabs.
 */
public abstract class TabDialog extends BaseDialog {
	/**
	 * The tab whose path is drawn in the selection colour; it is compared by identity, not equals.
	 */
	private TabInfo activeTab = null;
	private FileManager fileManager;

	private List<TabInfo> tabs;
	/**
	 * Tabs whose check box is ticked; cleared on every prepareContents so that ticks from an
	 * earlier showing do not carry over.
	 */
	private List<TabInfo> checkedTabs = new ArrayList<TabInfo>();
	private POJOListAdapter<TabInfo> adapter;

	public TabDialog(FileManager context) {
		super(context);

		fileManager = context;

		setButton(AlertDialog.BUTTON_POSITIVE,
				R.string.create,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String path = Environment.getExternalStorageDirectory()
								.getPath();
						// The new tab is appended to the caller's list and made current at once,
						// so the dismiss listener will not replace it.
						activeTab = new TabInfo(path, new NavigateHelper(
								fileManager));
						tabs.add(activeTab);
						onTabSelected(activeTab);
					}
				});

		setButton(AlertDialog.BUTTON_NEUTRAL,
				R.string.delete,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// delete all checked tabs
						for (TabInfo tab : checkedTabs) {
							// The current tab may be removed here; the dismiss listener picks a
							// new one afterwards.
							tabs.remove(tab);
						}
						adapter.notifyDataSetChanged();

						checkedTabs.clear();
						refreshDeleteButton();
					}
				}, false);

		setButton(AlertDialog.BUTTON_NEGATIVE,
				R.string.cancel, null);

		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {

				// If the current tab was deleted, the first remaining tab becomes current so the
				// caller is never left on a tab that is gone.
				if (!tabs.contains(activeTab) && tabs.size() > 0) {
					activeTab = tabs.get(0);
					onTabSelected(activeTab);
				}
			}
		});
	}

	protected abstract void onTabSelected(TabInfo tab);

	/**
	 * Must be called before the dialog is shown, because prepareContents and refreshDeleteButton
	 * read tabs.
	 */
	public void prepare(List<TabInfo> tabs, TabInfo activeTab) {
		this.tabs = tabs;
		this.activeTab = activeTab;
	}

	@Override
	protected void prepareContents() {
		checkedTabs.clear();
		refreshDeleteButton();

		adapter.setInput(tabs);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Delete is enabled only when at least one tab but not every tab is checked, so at least one
	 * tab always survives: with 3 tabs, 3 checked gives false and 2 checked gives true.
	 */
	private void refreshDeleteButton() {
		boolean enabled = true;

		if (checkedTabs.size() == 0) {
			enabled = false;
		}

		if (checkedTabs.size() == tabs.size()) {
			enabled = false;
		}

		getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(enabled);
	}

	@Override
	protected View createContents() {
		ListView listView = new ListView(getContext());
		listView.setCacheColorHint(Color.TRANSPARENT);

		adapter = new POJOListAdapter<TabInfo>(getContext(), R.layout.tab_item) {
			private int textColor;
			private int textColorSelection;

			@Override
			protected View newView(ViewGroup parent, int position) {
				View view = super.newView(parent, position);

				ViewHolder holder = new ViewHolder();
				holder.pathText = (TextView) view.findViewById(R.id.path);
				holder.checkBtn = (CheckBox) view.findViewById(R.id.check);
				holder.iconView = (ImageView) view.findViewById(R.id.icon);

				view.setTag(holder);

				return view;
			}

			@Override
			protected void bindView(View view, Context context,
					final TabInfo obj) {
				ViewHolder holder = (ViewHolder) view.getTag();

				// Identity check, matching how activeTab is chosen elsewhere in this dialog.
				boolean isCurrent = obj == activeTab;

				holder.iconView.setImageResource(PropertiesHelper
						.getIconResourceId(obj.path));
				holder.pathText.setText(FileParser.toDisplayedPath(obj.path));
				holder.pathText.setTextColor(isCurrent ? textColorSelection
						: textColor);
				// A lone tab cannot be deleted, so its check box is hidden.
				holder.checkBtn.setVisibility(tabs.size() <= 1 ? View.GONE
						: View.VISIBLE);

				// Recycled rows still hold the listener for their previous tab; it is detached
				// first so setChecked does not toggle the wrong entry in checkedTabs.
				holder.checkBtn.setOnCheckedChangeListener(null);
				holder.checkBtn.setChecked(checkedTabs.contains(obj));
				holder.checkBtn
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								// Toggles membership instead of reading isChecked, relying on the
								// check box and checkedTabs staying in step.
								if (checkedTabs.contains(obj)) {
									checkedTabs.remove(obj);
								} else {
									checkedTabs.add(obj);
								}

								refreshDeleteButton();
							}
						});
			}

			// Reads both colours from the current theme attributes, falling back to black and the
			// app's blue when an attribute is unset.
			private void resetStyles() {
				TypedArray a = TabDialog.this.getContext().obtainStyledAttributes(
						new int[] { R.attr.textColor,
								R.attr.textColorSelection });
				textColor = a.getColor(0, TabDialog.this.getContext().getResources().getColor(android.R.color.black));
				textColorSelection = a.getColor(1, TabDialog.this.getContext().getResources().getColor(R.color.blue));
				a.recycle();

			}

			@Override
			public void notifyDataSetChanged() {
				// Colours are re-read before every redraw so rows pick up the theme in effect at
				// that moment.
				resetStyles();
				super.notifyDataSetChanged();
			}

			final class ViewHolder {
				TextView pathText;
				CheckBox checkBtn;
				ImageView iconView;
			}
		};

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				TabInfo selected = tabs.get(position);
				// onTabSelected fires only on a real change; the dialog closes either way.
				if (selected != activeTab) {
					activeTab = selected;
					onTabSelected(selected);
				}

				dismiss();
			}
		});

		return listView;
	}

	@Override
	protected void prepareTitle(TextView nameView, ImageView iconView) {
		nameView.setText(R.string.tabs);
		iconView.setImageResource(R.drawable.n_tabs);
	}

}
