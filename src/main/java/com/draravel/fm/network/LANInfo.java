/*
 * Describes an SMB share connection, keeping the host in the address column and username, password
 * and domain in extra, extra2 and extra3. Saving also registers the credentials with
 * LANAuthenticator so that later lookups for this host find them.
 */
package com.draravel.fm.network;

import android.content.ContentValues;
import android.database.Cursor;

import com.draravel.fm.pro.R;

public class LANInfo extends NetInfo {
	
	public static final String PREFIX = "smb://";
	
	public String address;
	public String username;
	public String password;
	public String domain;

	@Override
	public void initializeFrom(Cursor c) {
		super.initializeFrom(c);
		
		address = c.getString(c.getColumnIndex("address"));
		username = c.getString(c.getColumnIndex("extra"));
		password = c.getString(c.getColumnIndex("extra2"));
		domain = c.getString(c.getColumnIndex("extra3"));
		
	}

	@Override
	public void saveTo(ContentValues values) {
		super.saveTo(values);
		
		values.put("address", address);
		values.put("extra", username);
		values.put("extra2", password);
		values.put("extra3", domain);
		
		//register the authentication
		LANAuthenticator.getInstance().registerAuth(this);
		
	}

	@Override
	public int getType() {
		return NetType.LAN.value();
	}

	@Override
	public int getIconRes() {
		return R.drawable.l_lan;
	}

	@Override
	public int getLabelRes() {
		return R.string.lan_connection;
	}

	@Override
	public String getPrefix() {
		return PREFIX;
	}

	@Override
	public String toPath() {
		StringBuilder builder = new StringBuilder();
		builder.append(PREFIX);

		if (username != null && username.length() > 0 && !"GUEST".equals(username)) {
			if (domain != null && domain.length() > 0 && !"?".equals(domain)) {
				builder.append(domain).append(';');
			}
			builder.append(username).append("%3A");
			if (password != null && password.length() > 0)
				builder.append(password);			
			builder.append("%40");
		}
		builder.append(address);

		return builder.toString();
	}

}
