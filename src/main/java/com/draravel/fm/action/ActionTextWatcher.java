package com.draravel.fm.action;

import android.widget.Button;

/**
 * <code>ActionTextWatcher</code> send notification when a action button text need to refresh.
 *
 */
public interface ActionTextWatcher {

    /**
     * Called with the button whose label needs to be recomputed.
     */
    void refreshText(Button button);

}
