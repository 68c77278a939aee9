/*
 * FTP connection record that builds on the SFTP record fields, defaults to port 21 and passive
 * mode, and stores its data connection mode as a number in extra4.
 */
package com.draravel.fm.network;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.draravel.fm.pro.R;

import org.apache.commons.net.ftp.FTPClient;

public class FTPInfo extends SFTPInfo {

	public static final String PREFIX = "ftp://";

	public int dataConnectionMode = FTPClient.PASSIVE_LOCAL_DATA_CONNECTION_MODE;

	public FTPInfo() {
		// the default ftp port
		this.port = 21;
	}

	@Override
	public void initializeFrom(Cursor cr) {
		super.initializeFrom(cr);

		// Only a value of 0 switches to active mode; any other number keeps passive mode, and a
		// null or non-numeric value is logged and ignored.
		String flags = cr.getString(cr.getColumnIndex("extra4"));
		try {
			int value = Integer.parseInt(flags);
			if (value == 0) {
				dataConnectionMode = FTPClient.ACTIVE_LOCAL_DATA_CONNECTION_MODE;
			}
		} catch (NumberFormatException e) {
			Log.e("com.draravel.fm", "Error when parsing FTP flags: " + flags, e);
		}

	}

	@Override
	public void saveTo(ContentValues values) {
		super.saveTo(values);

		// commons-net defines the active constant as 0 and the passive constant as 2, so this
		// writes "0" or "2", and initializeFrom maps them back.
		values.put("extra4", "" + dataConnectionMode);
	}

	@Override
	public int getType() {
		return NetType.FTP.value();
	}

	@Override
	public int getLabelRes() {
		return R.string.ftp;
	}

	@Override
	public String getPrefix() {
		return PREFIX;
	}

}
