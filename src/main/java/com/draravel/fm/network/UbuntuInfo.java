/*
 * Holds an Ubuntu One account record. It reads and writes the four OAuth values that UbuntuHelper
 * signs with, alongside the common NetInfo columns, and reports the type, icon, label, prefix and
 * root path.
 */
package com.draravel.fm.network;

import android.content.ContentValues;
import android.database.Cursor;

import com.draravel.fm.pro.R;

/**
 * Ubuntu One account, signed with OAuth 1. Column mapping: extra holds the token, extra2 the
 * token secret, extra3 the consumer key and extra4 the consumer secret.
 */
public class UbuntuInfo extends NetInfo {

	public static final String PREFIX = "ubuntu://";

	/**
	 * UbuntuHelper.checkAuth sets all four, and every signature uses them: the key and token go
	 * into the header, and both secrets form the HMAC key.
	 */
	public String token, tokenSecret, consumerKey, consumerSecret;

	@Override
	public void initializeFrom(Cursor cr) {
		super.initializeFrom(cr);
		this.token = cr.getString(cr.getColumnIndex("extra"));
		this.tokenSecret = cr.getString(cr.getColumnIndex("extra2"));
		this.consumerKey = cr.getString(cr.getColumnIndex("extra3"));
		this.consumerSecret = cr.getString(cr.getColumnIndex("extra4"));
	}

	@Override
	public void saveTo(ContentValues values) {
		super.saveTo(values);
		values.put("extra", this.token);
		values.put("extra2", this.tokenSecret);
		values.put("extra3", this.consumerKey);
		values.put("extra4", this.consumerSecret);
	}

	@Override
	public int getType() {
		return NetType.UBUNTU.value();
	}

	@Override
	public int getIconRes() {
		return R.drawable.l_ubuntuone;
	}

	@Override
	public int getLabelRes() {
		return R.string.ubuntuone;
	}

	@Override
	public String getPrefix() {
		return PREFIX;
	}

	@Override
	public String toPath() {
		StringBuilder builder = new StringBuilder();
		builder.append(PREFIX).append(token).append("%40").append("/~/Ubuntu One");
		return builder.toString();
	}
}
