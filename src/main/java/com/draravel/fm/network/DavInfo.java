/*
 * WebDAV connection record that loads and stores an address, user name, password and HTTPS flag in
 * a network table row and renders them as a dav path. On dispose it asks DavHelper to reset its
 * root paths.
 */
package com.draravel.fm.network;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.draravel.fm.pro.R;

public class DavInfo extends NetInfo implements IDisposable {

	public static final String PREFIX = "dav://";

	/**
	 * This field is not final, so any code can change the marker that toPath puts in front of the
	 * user name when https is set.
	 */
	public static String HTTPS_PREFIX = "https;";

	public String address, username, password;
	public boolean https = false;
	
	@Override
	public int getIconRes() {
		return R.drawable.l_dav;
	}

	@Override
	public int getLabelRes() {
		return R.string.dav;
	}

	@Override
	public void initializeFrom(Cursor cr) {
		super.initializeFrom(cr);
		this.address = cr.getString(cr.getColumnIndex("address"));

		this.username = cr.getString(cr.getColumnIndex("extra"));
		this.password = cr.getString(cr.getColumnIndex("extra2"));

		// A null or non-numeric extra3 falls into the catch and leaves https false, and only the
		// number 1 turns it on.
		String ssl = cr.getString(cr.getColumnIndex("extra3"));
		try {
			https = Integer.parseInt(ssl) == 1;
		} catch (NumberFormatException e) {
			Log.e("com.draravel.fm", "Error when parsing webdav ssl flags: " + ssl, e);
			https = false;
		}
	}

	@Override
	public void saveTo(ContentValues values) {
		super.saveTo(values);
		values.put("address", this.address);
		values.put("extra", this.username);
		values.put("extra2", this.password);
		values.put("extra3", https ? "1" : "0");
	}

	@Override
	public String toPath() {
		StringBuilder builder = new StringBuilder();

		builder.append(PREFIX);

		String user = this.username != null ? this.username : "";
		// The HTTPS marker goes into the user part, so an HTTPS account always gets a user section
		// even when it has no user name.
		if (https) {
			user = HTTPS_PREFIX + user;
		}

		if (user.length() > 0) {
			builder.append(user).append("%3A");
			if (password != null && password.length() > 0) {
				builder.append(password);
			}
			builder.append("%40");
		}
		// address must be non-null here, or the endsWith check throws.
		builder.append(address);
		if (!address.endsWith("/")) {
			builder.append("/");
		}

		return builder.toString();
	}

	@Override
	public int getType() {
		return NetType.DAV.value();
	}

	@Override
	public String getPrefix() {
		return PREFIX;
	}

	@Override
	public void dispose(Context context) {
		// reset the root paths
		DavHelper.resetRootPaths(context, true);
	}
}
