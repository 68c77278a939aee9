/*
 * Declares a cleanup hook that is handed an Android Context.
 */
package com.draravel.fm.network;

import android.content.Context;

public interface IDisposable {
	public void dispose(Context context);
}
