package com.draravel.fm.network;

import android.content.ContentValues;
import android.database.Cursor;

import com.draravel.fm.pro.R;

/**
 * Yandex.Disk over WebDAV. Column mapping: extra holds the username and extra2 the password; the
 * account column holds the label the user gave.
 */
public class YandexInfo extends NetInfo {

	public static final String PREFIX = "yandex://";

	public String username, password;

	@Override
	public void initializeFrom(Cursor cr) {
		super.initializeFrom(cr);
		this.username = cr.getString(cr.getColumnIndex("extra"));
		this.password = cr.getString(cr.getColumnIndex("extra2"));
	}

	@Override
	public void saveTo(ContentValues values) {
		super.saveTo(values);
		values.put("extra", this.username);
		values.put("extra2", this.password);
	}

	@Override
	public int getType() {
		return NetType.YANDEX.value();
	}

	@Override
	public int getIconRes() {
		return R.drawable.l_yandex;
	}

	@Override
	public int getLabelRes() {
		return R.string.yandex;
	}

	@Override
	public String getPrefix() {
		return PREFIX;
	}

	@Override
	public String toPath() {
		// same form as YandexWrapper.getPath for the root "https://webdav.yandex.ru/"
		StringBuilder builder = new StringBuilder();
		builder.append(PREFIX).append(username).append("%3A").append(password).append("%40")
				.append("webdav.yandex.ru/");
		return builder.toString();
	}
}
