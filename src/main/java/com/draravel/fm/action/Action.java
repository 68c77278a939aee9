/*
 * Abstract file action: callers set the selected file, ask whether it is enabled and visible, then
 * run it; public fields carry icon and label resource ids.
 */
package com.draravel.fm.action;

import com.draravel.fm.model.IFileWrapper;

/**
 * <code>Action</code> is the abstraction of actions in this APP.
 *
 */
public abstract class Action {

    public abstract void setSelection(IFileWrapper selectedFile);

    public abstract boolean isEnabled();

    public abstract boolean isVisible();

    public abstract void onAction();

    public int iconRes;

    public int darkIconRes = -1;

    public int labelRes;

    enum ActionType {
        SINGLE, MULTI, NONE
    }
}
