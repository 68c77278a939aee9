/*
 * Pairs a toolbar action descriptor with whether it is shown.
 */
package com.draravel.fm.core;

public class ToolbarActionDescriptorStatus {
	public ToolbarActionDescriptor descriptor;
	public boolean visible;

	public ToolbarActionDescriptorStatus(ToolbarActionDescriptor descriptor, boolean visible) {
		super();
		this.descriptor = descriptor;
		this.visible = visible;
	}

}
