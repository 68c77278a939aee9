/*
 * On API level 11 and up, first deletes matching rows from the media store files table, then lets
 * the base class clear the image, audio and video tables.
 */
package com.draravel.fm.core;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.provider.MediaStore;

public class MediaAPI11 extends MediaAPI {

	protected MediaAPI11() {
		super();
	}

	@TargetApi(11)
	@Override
	protected void deleteRecordInMediaStore(ContentResolver cr, String where) {
		cr.delete(MediaStore.Files.getContentUri("external"), where, null);
		super.deleteRecordInMediaStore(cr, where);
	}

}
