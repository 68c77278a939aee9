package com.draravel.fm.network;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.draravel.fm.pro.R;

public class SFTPInfo extends NetInfo {
	public static final String PREFIX = "sftp://";

	public String server, username, password;

	public String folder;
	public String encoding = "UTF-8";
	/**
	 * Keeps its default when the stored address has no port part or the port is not a number.
	 */
	public int port = 22;

	public void initializeFrom(Cursor cursor) {
		super.initializeFrom(cursor);

		server = cursor.getString(cursor.getColumnIndex("address"));
		// "example.com:2222/home" gives server "example.com", port 2222 and folder "/home". The port
		// follows the last colon before the folder, so a host with colons (IPv6) stays whole. With
		// no colon, server keeps the whole value and port stays 22.
		String[] adds = server.split(":(?=[^:/]*(/|$))", 2);
		if (adds.length == 2) {
			server = adds[0].trim();
			try {
				// "2222/home" gives index 4, so port 2222 and folder "/home". A non-numeric port
				// throws and is swallowed, leaving port and folder unchanged.
				int index = adds[1].indexOf("/");
				if (index == -1) {
					port = Integer.parseInt(adds[1]);
				} else {
					port = Integer.parseInt(adds[1].substring(0, index));
					folder = adds[1].substring(index);
				}

			} catch (Throwable t) {

			}
		}

		username = cursor.getString(cursor.getColumnIndex("extra"));
		password = cursor.getString(cursor.getColumnIndex("extra2"));
		encoding = cursor.getString(cursor.getColumnIndex("extra3"));
	}

	public void saveTo(ContentValues values) {
		super.saveTo(values);
		// Written through formatServer so the value round-trips with initializeFrom: server
		// example.com, port 2222 and folder /home are stored as "example.com:2222/home".
		values.put("address", formatServer(server, folder, port));

		values.put("extra", username);
		values.put("extra2", password);
		values.put("extra3", encoding);
	}

	@Override
	public int getType() {
		return NetType.SFTP.value();
	}

	@Override
	public int getIconRes() {
		return R.drawable.l_ftp;
	}

	@Override
	public int getLabelRes() {
		return R.string.sftp;
	}

	@Override
	public String getPrefix() {
		return PREFIX;
	}

	public String toPath() {
		StringBuilder builder = new StringBuilder();
		builder.append(getPrefix());
		if (username != null && username.trim().length() > 0) {
			builder.append(username);
			if (password != null && password.length() > 0) {
				builder.append("%3A");
				builder.append(password);
			}
			builder.append("%40");
		}

		builder.append(formatServer(server, folder, port));

		return builder.toString();
	}

	private String formatServer(String server, String folder, int port) {
		StringBuilder builder = new StringBuilder();
		if (TextUtils.isEmpty(folder)) {
			builder.append(server).append(":").append(port);
		} else {
			builder.append(server).append(":").append(port).append(folder);
		}
		return builder.toString();
	}

	@Override
	public String toString() {
		// Unlike toPath, uses a plain '@' and never shows the password.
		if (username != null && username.trim().length() > 0) {
			return getPrefix() + username + "@" + formatServer(server, folder, port);
		} else {
			return getPrefix() + formatServer(server, folder, port);
		}
	}
}
