/*
 * Holds one SkyDrive account entry and maps it to and from a database row. After NetInfo's shared
 * columns, the refresh token, cookies and account id go in the extra, extra2 and extra3 columns.
 * SkyDriveHelper passes CLIENT_ID and SCOPES to its login client.
 */
package com.draravel.fm.network;

import android.content.ContentValues;
import android.database.Cursor;

import com.draravel.fm.pro.R;

public class SkyDriveInfo extends NetInfo {
	public static final String PREFIX = "skydrive://";
	public static final String CLIENT_ID = "YOUR_CLIENT_ID";
	public static final String[] SCOPES = { "wl.offline_access",
			"wl.skydrive_update" };

	public static final String ROOT_FOLDER = "me/skydrive";

	public String refreshToken;
	public String cookies;
	public String accountId;

	public void initializeFrom(Cursor cursor) {
		super.initializeFrom(cursor);
		refreshToken = cursor.getString(cursor.getColumnIndex("extra"));
		cookies = cursor.getString(cursor.getColumnIndex("extra2"));
		accountId = cursor.getString(cursor.getColumnIndex("extra3"));
	}

	public void saveTo(ContentValues values) {
		super.saveTo(values);
		values.put("extra", refreshToken);
		values.put("extra2", cookies);
		values.put("extra3", accountId);
	}

	@Override
	public int getType() {
		return NetType.SKYDRIVE.value();
	}

	@Override
	public int getIconRes() {
		return R.drawable.l_skydrive;
	}

	@Override
	public int getLabelRes() {
		return R.string.skydrive;
	}

	@Override
	public String getPrefix() {
		return PREFIX;
	}
	
	public String toPath(){
		StringBuilder builder = new StringBuilder();
		builder.append(PREFIX).append(accountId).append("%40").append('/');
		
		return builder.toString();
	}
}
