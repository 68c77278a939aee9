/*
 * Implements the backup hook by telling Android's BackupManager that this app's data has changed,
 * which schedules a backup rather than running one.
 */
package com.draravel.fm.core;

import android.annotation.TargetApi;
import android.app.backup.BackupManager;
import android.content.Context;

public class BackupAPI8 extends BackupAPI {

	@TargetApi(8)
	@Override
	protected void doRequestBackup(Context context) {
		BackupManager bm = new BackupManager(context);
		bm.dataChanged();
	}

}
