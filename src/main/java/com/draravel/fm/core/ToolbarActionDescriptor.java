/*
 * Describes a toolbar entry by an action id plus icon and label resources, and leaves creating the
 * Action for a FileManager activity to subclasses. Equality and hashing use only actionId.
 */
package com.draravel.fm.core;

import com.draravel.fm.action.Action;
import com.draravel.fm.pro.FileManager;

public abstract class ToolbarActionDescriptor {
	public int actionId;
	public int iconRes;
	public int labelRes;

	public ToolbarActionDescriptor(int actionId, int iconRes, int labelRes) {
		super();
		this.iconRes = iconRes;
		this.labelRes = labelRes;
		this.actionId = actionId;
	}

	public abstract Action createToolbarAction(FileManager activity);

	/**
	 * Two descriptors with the same actionId are equal whatever their resources, so they collapse
	 * to one entry in sets and map keys.
	 */
	public boolean equals(Object other) {
		if (other instanceof ToolbarActionDescriptor) {
			return actionId == ((ToolbarActionDescriptor) other).actionId;
		}
		return false;
	}

	public int hashCode() {
		return actionId;
	}
}
