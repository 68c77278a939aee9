/*
 * FTPS record that adds a choice between implicit and explicit TLS, defaults to port 990 and
 * implicit mode, and packs a data mode digit and an implicit flag digit together into extra4.
 */
package com.draravel.fm.network;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.draravel.fm.pro.R;

import org.apache.commons.net.ftp.FTPClient;

public class FTPSInfo extends FTPInfo {
	public static final String PREFIX = "ftps://";

	public boolean isImplicit = true;

	public FTPSInfo() {
		this.port = 990;
	}

	@Override
	public void initializeFrom(Cursor cr) {
		// The FTPInfo step first parses the whole two-digit value, such as "21", as one number; it
		// becomes active only for "00", and the digits are read again separately below.
		super.initializeFrom(cr);

		String flags = cr.getString(cr.getColumnIndex("extra4"));
		try {
			// Example: "20" gives passive data mode and explicit TLS, and "01" gives active mode
			// and implicit TLS. A value that is null or too short throws, is logged, and keeps
			// whatever was already set.
			int dataMode = Integer.parseInt(flags.substring(0, 1));
			if (dataMode == 0) {
				this.dataConnectionMode = FTPClient.ACTIVE_LOCAL_DATA_CONNECTION_MODE;
			}

			int implicit = Integer.parseInt(flags.substring(1));

			if (implicit == 0) {
				this.isImplicit = false;
			}
		} catch (Exception e) {
			Log.e("com.draravel.fm", "Error when parsing FTPS flags: " + flags, e);
		}

	}

	@Override
	public void saveTo(ContentValues values) {
		super.saveTo(values);
		// Example: passive mode with implicit TLS saves "21", which replaces the single-digit
		// value that FTPInfo.saveTo put in extra4.
		values.put("extra4", "" + this.dataConnectionMode + "" + (isImplicit ? 1 : 0));
	}

	@Override
	public int getType() {
		return NetType.FTPS.value();
	}

	@Override
	public int getLabelRes() {
		return R.string.ftps;
	}

	@Override
	public String getPrefix() {
		return PREFIX;
	}

}
