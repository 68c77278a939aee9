/*
 * Holds the OAuth state of a Google Drive connection in the network table's generic columns: extra
 * for the access token, extra2 for the refresh token, extra3 for the expiration in milliseconds
 * and extra4 for the authorization code.
 */
package com.draravel.fm.network;

import android.content.ContentValues;
import android.database.Cursor;

import com.draravel.fm.pro.R;

public class GDriveInfo extends NetInfo {

	public static final String REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob";
	public static final String PREFIX = "gdrive://";

	public static final String CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";

	public String accessToken;
	public String refreshToken;
	public long expiration;

	public String accessCode;

	@Override
	public void initializeFrom(Cursor c) {
		super.initializeFrom(c);
		
		accessToken = c.getString(c.getColumnIndex("extra"));
		refreshToken = c.getString(c.getColumnIndex("extra2"));

		try {
			// A null or non-numeric value falls back to 0, which makes the next GDriveHelper call
			// refresh the token at once.
			expiration = Long.parseLong(c.getString(c.getColumnIndex("extra3")));
		} catch (NumberFormatException e) {
			expiration = 0;
		}

		accessCode = c.getString(c.getColumnIndex("extra4"));
	}

	@Override
	public void saveTo(ContentValues values) {
		super.saveTo(values);

		values.put("extra", accessToken);
		values.put("extra2", refreshToken);
		values.put("extra3", expiration);
		values.put("extra4", accessCode);
	}

	@Override
	public int getType() {
		return NetType.GDRIVE.value();
	}

	@Override
	public int getIconRes() {
		return R.drawable.l_gdrive;
	}

	@Override
	public int getLabelRes() {
		return R.string.gdrive;
	}

	@Override
	public String getPrefix() {
		return PREFIX;
	}

	@Override
	public String toPath() {
		StringBuilder builder = new StringBuilder();
		builder.append(PREFIX).append(accessCode).append("%40").append("root");
		return builder.toString();
	}

}
