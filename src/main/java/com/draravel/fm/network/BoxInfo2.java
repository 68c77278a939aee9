/*
 * Box v2 connection record that maps its OAuth access token, refresh token, access code and expiry
 * time onto the generic extra columns of a network table row, and builds a box2 path from the
 * access code alone.
 */
package com.draravel.fm.network;

import android.content.ContentValues;
import android.database.Cursor;

import com.draravel.fm.pro.R;

/**
 * Used for Box v2 OAuth
 */
public class BoxInfo2  extends NetInfo {

	public static final String PREFIX = "box2://";
	
	public String accessToken, refreshToken, accessCode;
	public long expireTime;
	
	@Override
	public void initializeFrom(Cursor cr) {
		super.initializeFrom(cr);
		this.accessToken = cr.getString(cr.getColumnIndex("extra"));
		this.refreshToken = cr.getString(cr.getColumnIndex("extra2"));
		this.accessCode = cr.getString(cr.getColumnIndex("extra3"));
		// expireTime is read with getLong from extra4 and written back as a long by saveTo, so
		// both methods must keep the same column mapping: extra, extra2, extra3, extra4.
		this.expireTime = cr.getLong(cr.getColumnIndex("extra4"));
	}

	@Override
	public void saveTo(ContentValues values) {
		super.saveTo(values);
		values.put("extra", this.accessToken);
		values.put("extra2", this.refreshToken);
		values.put("extra3", this.accessCode);
		values.put("extra4", this.expireTime);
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
	public String toPath() {
		StringBuilder builder = new StringBuilder();
		builder.append(PREFIX).append(accessCode).append("%3A").append("0").append("%40").append("/");
		
		return builder.toString();
	}
	
	@Override
	public int getType() {
		return NetType.BOX2.value();
	}

	@Override
	public String getPrefix() {
		return PREFIX;
	}
}
