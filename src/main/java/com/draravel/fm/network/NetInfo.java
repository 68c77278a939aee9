/*
 * Base class for saved network connections; subclasses extend initializeFrom and saveTo to map
 * their own columns, and id stays -1 until it is set from a row.
 */
package com.draravel.fm.network;

import android.content.ContentValues;
import android.database.Cursor;

public abstract class NetInfo implements Comparable<NetInfo> {

	public int id = -1;
	public String account;

	public abstract int getType();

	public abstract String toPath();

	public abstract int getIconRes();

	public abstract int getLabelRes();

	public abstract String getPrefix();

	public void initializeFrom(Cursor c) {
		id = c.getInt(c.getColumnIndex("_id"));
		account = c.getString(c.getColumnIndex("account"));
	}

	public void saveTo(ContentValues values) {
		values.put("account", account);
		values.put("type", getType());
	}

	@Override
	public int compareTo(NetInfo another) {
		// Orders by the prefix's position in NetType.types, then by account ignoring case; an
		// unlisted prefix gives -1 and sorts first, and a null account on either side counts as
		// equal.
		int result = Integer.valueOf(NetType.types.indexOf(getPrefix())).compareTo(
				NetType.types.indexOf(another.getPrefix()));

		if (result == 0) {
			if (account != null && another != null && another.account != null)
				result = account.toLowerCase().compareTo(another.account.toLowerCase());
			else
				result = 0;
		}
		return result;
	}
}
