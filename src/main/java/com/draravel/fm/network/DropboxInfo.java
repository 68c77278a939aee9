/*
 * Dropbox connection record that keeps an access key and secret in the extra and extra2 columns
 * and builds a dropbox path from them.
 */
package com.draravel.fm.network;

import android.content.ContentValues;
import android.database.Cursor;

import com.draravel.fm.pro.R;

public class DropboxInfo extends NetInfo {

	public static final String PREFIX = "dropbox://";

	public String accessKey, accessSecret;
	
    @Override
    public void initializeFrom(Cursor cr) {
        super.initializeFrom(cr);
        this.accessKey = cr.getString(cr.getColumnIndex("extra"));
        this.accessSecret = cr.getString(cr.getColumnIndex("extra2"));
    }
	
	@Override
	public int getType() {
		return NetType.DROPBOX.value();
	}
	
	@Override
	public int getIconRes() {
		return R.drawable.l_dropbox;
	}

	@Override
	public int getLabelRes() {
		return R.string.dropbox;
	}

	@Override
	public String getPrefix() {
		return PREFIX;
	}
	
	@Override
	public void saveTo(ContentValues values) {
		super.saveTo(values);
		values.put("extra", this.accessKey);
		values.put("extra2", this.accessSecret);
	}

	@Override
	public String toPath() {
		StringBuilder builder = new StringBuilder();
		
		builder.append(PREFIX).append(accessKey).append("%3A").append(accessSecret).append("%40").append('/');
		return builder.toString();
	}
}
