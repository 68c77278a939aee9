/*
 * Holds an old-style Box account record. It reads and writes the auth token alongside the common
 * NetInfo columns, and reports the account's type, icon, label, prefix and root path.
 */
package com.draravel.fm.network;

import android.content.ContentValues;
import android.database.Cursor;

import com.draravel.fm.pro.R;

/**
 * Used for the old Box v1 accounts. Column mapping: extra holds the auth token. Such rows are
 * replaced by a BoxInfo2 under the same id once the account is authorized again.
 */
public class BoxInfo extends NetInfo {

	public static final String PREFIX = "box://";

	/**
	 * Stored in the extra column; BoxHelper2.checkAccountInfo(BoxInfo) sends it to the v1 API.
	 */
	public String authToken;

	@Override
	public void initializeFrom(Cursor cr) {
		super.initializeFrom(cr);
		this.authToken = cr.getString(cr.getColumnIndex("extra"));
	}

	@Override
	public void saveTo(ContentValues values) {
		super.saveTo(values);
		values.put("extra", this.authToken);
	}

	@Override
	public int getType() {
		return NetType.BOX.value();
	}

	@Override
	public int getIconRes() {
		return R.drawable.l_box;
	}

	@Override
	public int getLabelRes() {
		return R.string.box;
	}

	@Override
	public String getPrefix() {
		return PREFIX;
	}

	@Override
	public String toPath() {
		// the root folder has id 0, which BoxWrapper leaves out of the path
		StringBuilder builder = new StringBuilder();
		builder.append(PREFIX).append(authToken).append("%40").append('/');
		return builder.toString();
	}
}
