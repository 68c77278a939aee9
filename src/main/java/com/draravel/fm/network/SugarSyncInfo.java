/*
 * Holds a SugarSync account record. It reads and writes the refresh token, access token and
 * expiration alongside the common NetInfo columns, and reports the type, icon, label, prefix and
 * root path. SugarSyncHelper changes the tokens in memory and writes the record back after each
 * refresh.
 */
package com.draravel.fm.network;

import android.content.ContentValues;
import android.database.Cursor;

import com.draravel.fm.pro.R;

/**
 * Column mapping: extra holds the refresh token, extra2 the access token and extra3 the access
 * token's expiration in ms.
 */
public class SugarSyncInfo extends NetInfo {

	public static final String PREFIX = "sugarsync://";

	/**
	 * refreshToken holds only the last path segment of the token url, as set by
	 * SugarSyncHelper.checkAuth.
	 */
	public String refreshToken, accessToken;
	/**
	 * SugarSyncHelper compares this with System.currentTimeMillis() to decide when to refresh.
	 */
	public long expiration;

	@Override
	public void initializeFrom(Cursor cr) {
		super.initializeFrom(cr);
		this.refreshToken = cr.getString(cr.getColumnIndex("extra"));
		this.accessToken = cr.getString(cr.getColumnIndex("extra2"));
		// A null or non-numeric extra3 gives 0, so the access token is refreshed on first use.
		this.expiration = cr.getLong(cr.getColumnIndex("extra3"));
	}

	@Override
	public void saveTo(ContentValues values) {
		super.saveTo(values);
		values.put("extra", this.refreshToken);
		values.put("extra2", this.accessToken);
		values.put("extra3", this.expiration);
	}

	@Override
	public int getType() {
		return NetType.SUGARSYNC.value();
	}

	@Override
	public int getIconRes() {
		return R.drawable.l_sugarsync;
	}

	@Override
	public int getLabelRes() {
		return R.string.sugarsync;
	}

	@Override
	public String getPrefix() {
		return PREFIX;
	}

	@Override
	public String toPath() {
		// The top level is the "user" resource with an empty path: SugarSyncWrapper names the root
		// folders "/" + name and gives them "" as the parent path.
		StringBuilder builder = new StringBuilder();
		builder.append(PREFIX).append(refreshToken).append("%3A").append("user").append("%40");
		return builder.toString();
	}
}
