/*
 * Splits an action into single-file and multi-selection variants: the type fixed at construction
 * makes the final isEnabled, isVisible and onAction dispatch to the matching hook. Subclasses
 * implement multi enablement and both action hooks; single enablement only needs a selection, and
 * visibility defaults to true.
 */
package com.draravel.fm.action;

import android.content.Context;

/**
 * <code>SelectionAwareAction</code> is a <code>BaseAction</code> that aware of current selection.
 *
 */
public abstract class SelectionAwareAction<T extends Context> extends BaseAction<T> {

	public enum ActionType {
		SINGLE, MULTI
	}

	/**
	 * Any value other than MULTI, null included, routes to the single hooks.
	 */
	private ActionType type;

	public SelectionAwareAction(int iconRes, int labelRes, T context, ActionType actionType) {
		super(iconRes, labelRes, context);
		this.type = actionType;
	}

	public SelectionAwareAction(int iconRes, int labelRes, int darkIconRes, T context, ActionType actionType) {
		super(iconRes, labelRes, darkIconRes, context);
		this.type = actionType;
	}

	protected boolean isSingleEnabled() {
		return selectedFile != null;
	}

	@Override
	public final boolean isEnabled() {
		if (type == ActionType.MULTI)
			return isMultiEnabled();
		else
			return isSingleEnabled();
	}

	@Override
	public final void onAction() {
		if (type == ActionType.MULTI)
			onMultiAction();
		else
			onSingleAction();
	}

	@Override
	public final boolean isVisible() {
		if (type == ActionType.MULTI)
			return isMultiVisible();
		else
			return isSingleVisible();
	}

	protected boolean isSingleVisible() {
		return true;
	}

	protected boolean isMultiVisible() {
		return true;
	}

	protected abstract boolean isMultiEnabled();

	protected abstract void onMultiAction();

	protected abstract void onSingleAction();
}
