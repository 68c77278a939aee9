/*
 * Turns a selected IFileWrapper into the menu's title. setSelection stores the file and installs a
 * MenuOwner whose name and icon come from it.
 */
package com.draravel.fm.dialog;

import android.content.Context;

import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.pro.R;

/**
 * A context menu dialog for a file.
 */
public class ContextMenuDialog extends ContextMenuBaseDialog<IFileWrapper> {

    protected IFileWrapper selection;

    public ContextMenuDialog(Context context) {
        super(context);
    }

    @Override
    public void setSelection(final IFileWrapper selection) {
        this.selection = selection;

        super.setMenuOwner(new MenuOwner<IFileWrapper>(selection) {

            @Override
            public String getName() {
                // A null selection gives an empty title and the x_unknown icon instead of
                // throwing.
                return item == null ? "" : item.getName();
            }

            @Override
            public int getIcon() {

                return item == null ? R.drawable.x_unknown : PropertiesHelper.getIconResourceId(item);
            }
        });
    }
}
