/*
 * Holds the shared state for actions bound to an Android context: it stores the context and the
 * selection handed to setSelection, and defaults to always enabled and visible so subclasses
 * override only the checks they narrow.
 */
package com.draravel.fm.action;

import android.content.Context;

import com.draravel.fm.model.IFileWrapper;

/**
 * <code>BaseAction</code> is a base class of <code>Action</code> which is context aware.
 *
 */
public abstract class BaseAction<T extends Context> extends Action {

    protected T context;

    protected IFileWrapper selectedFile;

    public BaseAction(int iconRes, int labelRes, T context) {
        this.iconRes = iconRes;
        this.labelRes = labelRes;
        this.context = context;
    }

    /**
     * Chains to the three-argument constructor, then replaces the -1 default of darkIconRes.
     */
    public BaseAction(int iconRes, int labelRes, int darkIconRes, T context) {
        this(iconRes, labelRes, context);
        this.darkIconRes = darkIconRes;
    }

    public void setSelection(IFileWrapper selectedFile) {
        this.selectedFile = selectedFile;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    public boolean isVisible() {
        return true;
    }

}
