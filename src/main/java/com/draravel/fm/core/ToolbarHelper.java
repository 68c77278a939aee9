/*
 * Builds the button row of the file manager's toolbar from Action objects and keeps each button's
 * enabled state, icon and label in step with them. initNormalToolbar takes its actions from
 * ToolbarActionRegistry, initMultiToolbar builds a fixed set for multi-selection, and both pass
 * through initToolbar, which stores each action as its button's tag. refreshStatus reads those
 * tags back to re-query each action, so it has to run whenever the state behind the actions
 * changes. changeSelectionMode flips MultiSelectionHelper's mode and rebuilds whichever toolbar
 * matches the new mode.
 */
package com.draravel.fm.core;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.draravel.fm.action.Action;
import com.draravel.fm.action.ActionTextWatcher;
import com.draravel.fm.action.BaseAction;
import com.draravel.fm.action.CopyAction;
import com.draravel.fm.action.CutAction;
import com.draravel.fm.action.DeleteAction;
import com.draravel.fm.action.PasteAction;
import com.draravel.fm.action.SelectionAwareAction;
import com.draravel.fm.action.ShareAction;
import com.draravel.fm.action.ZipAction;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.pro.FileManager;
import com.draravel.fm.pro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ToolbarHelper {

	private LinearLayout toolbar;

	private FileManager fileManager;

	/**
	 * Static, so shared by every instance: raised when a normal toolbar is built without a paste
	 * button and lowered once the paste button has flashed.
	 */
	private static boolean pasteAnimation = true;

	public final static List<String> ACCEPTABLE_SHARE_INBOUND_TYPES = Arrays.asList("image/*",
			"video/*");

	public ToolbarHelper(FileManager fileManager, LinearLayout toolbar) {
		this.fileManager = fileManager;
		this.toolbar = toolbar;
	}

	public void initNormalToolbar() {
		List<Action> items = ToolbarActionRegistry
				.initializeToolbarActions(fileManager);
		initToolbar(items, true);

	}

	private void initToolbar(List<Action> items, boolean normalToolbar) {
		// Old buttons are dropped first, so each call replaces the row instead of appending to it.
		toolbar.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(fileManager);

		Button pasteBtn = null;

		for (final Action action : items) {
			// An action whose isVisible is false gets no button, so refreshStatus cannot show it
			// later; only a rebuild can.
			if (action.isVisible()) {
				Button button = (Button) inflater.inflate(R.layout.button, null,
						false);
				setButtonDrawable(button, action.iconRes);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						action.onAction();
					}
				});
				button.setText(action.labelRes);
				// The tag is how refreshStatus finds the action behind each button.
				button.setTag(action);

				toolbar.addView(button);

				if (action instanceof PasteAction) {
					pasteBtn = button;
				}
			}
		}

		// Run after all buttons exist, so enabled state and icons match the current folder from
		// the first draw.
		refreshStatus();

		// Example: a normal toolbar without paste raises the flag; the next build that has a paste
		// button fades it in over 1000 ms, repeats once and lowers the flag, so later builds don't
		// flash it. A multi toolbar has no paste button and leaves the flag alone.
		if (pasteBtn == null && normalToolbar) {
			pasteAnimation = true;
		} else if (pasteAnimation && pasteBtn != null) {
			Animation animation = new AlphaAnimation(0, 1);
			animation.setDuration(1000);
			animation.setRepeatCount(1);

			pasteBtn.startAnimation(animation);
			pasteAnimation = false;
		}
	}

	public void initMultiToolbar() {
		List<Action> items = new ArrayList<Action>();
		// cancel button
		items.add(new BaseAction<Context>(R.drawable.l_cancel,
				R.string.cancel, fileManager) {
			@Override
			public void onAction() {
				changeSelectionMode();
			}
		});
		items.add(new CopyAction(fileManager, SelectionAwareAction.ActionType.MULTI));
		items.add(new CutAction(fileManager, SelectionAwareAction.ActionType.MULTI));
		items.add(new DeleteAction(fileManager, SelectionAwareAction.ActionType.MULTI));
		items.add(new ShareAction(fileManager, SelectionAwareAction.ActionType.MULTI));
		items.add(new ZipAction(fileManager, SelectionAwareAction.ActionType.MULTI));

		// select all button
		items.add(new BaseAction<Context>(R.drawable.l_select,
				R.string.select_all, R.drawable.d_select, fileManager) {
			@Override
			public void onAction() {
				// The selection is rebuilt from scratch to hold exactly the current folder's
				// files.
				MultiSelectionHelper.getInstance().clear();

				List<IFileWrapper> files = fileManager
						.getCurrentFiles();
				MultiSelectionHelper.getInstance().getSelections()
						.addAll(files);

				fileManager.refreshVisuals();
				// Called here because select all and unselect all change each other's enabled
				// state.
				refreshStatus();
			}

			@Override
			public boolean isEnabled() {
				List<IFileWrapper> files = fileManager
						.getCurrentFiles();
				// Enabled while at least one current file is unselected; an empty folder leaves it
				// disabled.
				for (IFileWrapper file : files) {
					if (!MultiSelectionHelper.getInstance().contains(
							file)) {
						return true;
					}
				}
				return false;
			}
		});

		items.add(new BaseAction<Context>(R.drawable.l_deselect,
				R.string.unselect_all, R.drawable.d_deselect, fileManager) {
			@Override
			public void onAction() {
				MultiSelectionHelper.getInstance().clear();

				fileManager.refreshVisuals();
				refreshStatus();
			}

			@Override
			public boolean isEnabled() {
				return !MultiSelectionHelper.getInstance().isEmpty();
			}
		});

		initToolbar(items, false);
	}

	public void refreshStatus() {
		// With no toolbar or no current folder nothing is updated, so the buttons keep their
		// previous state.
		if (toolbar == null || fileManager.getCurrentFolder() == null) {
			return;
		}

		for (int i = 0; i < toolbar.getChildCount(); i++) {
			View v = toolbar.getChildAt(i);
			if (v instanceof Button) {
				Button b = (Button) v;
				if (b.getTag() instanceof Action) {
					Action action = (Action) b.getTag();
					boolean enabled = action.isEnabled();
					b.setEnabled(enabled);

					// -1 marks an action without a disabled icon, whose icon is then left as set
					// in initToolbar.
					if (action.darkIconRes != -1) {
						if (enabled) {
							setButtonDrawable(b, action.iconRes);
						} else {
							setButtonDrawable(b, action.darkIconRes);
						}
					}
					
					if(action instanceof ActionTextWatcher) {
						((ActionTextWatcher) action).refreshText(b);
					}
				}
			}
		}
	}

	private void setButtonDrawable(Button btn, int id) {
		// setCompoundDrawables draws using the drawable's existing bounds, so bitmap icons get
		// bounds from their pixel size here; other drawable types keep whatever bounds they
		// already carry.
		Drawable icon = fileManager.getResources().getDrawable(id);
		if (icon instanceof BitmapDrawable) {
			icon.setBounds(0, 0, ((BitmapDrawable) icon).getBitmap().getWidth(), ((BitmapDrawable) icon)
					.getBitmap().getHeight());
		}
		btn.setCompoundDrawables(null, icon, null, null);
	}

	public void changeSelectionMode() {
		// Visuals are refreshed only when the helper returns true.
		if (MultiSelectionHelper.getInstance().changeSelectionMode()) {
			fileManager.refreshVisuals();
		}

		String append;
		if (MultiSelectionHelper.getInstance().isMultiSelection()) {
			append = fileManager.getString(R.string.capital_on);
		} else {
			append = fileManager.getString(R.string.capital_off);
		}

		CharSequence baseText = fileManager
				.getText(R.string.multiSelection);
		CharSequence msg = baseText + ": " + append;

		Toast.makeText(fileManager, msg, Toast.LENGTH_SHORT)
				.show();

		// The mode is read after the toggle, so the toast and the rebuilt toolbar both reflect the
		// new state.
		if (MultiSelectionHelper.getInstance().isMultiSelection()) {
			initMultiToolbar();
		} else {
			initNormalToolbar();
		}
	}
}
