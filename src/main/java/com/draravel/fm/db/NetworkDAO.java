/*
 * Reads and writes network connection entries in the network table through the given
 * SQLiteOpenHelper. Each row becomes a NetInfo: NetType.newInstance builds it from the type
 * column, and the object then fills itself from the cursor. update writes a NetInfo back through
 * its saveTo. An id of -1 marks an entry that is not yet stored, so update inserts it and writes
 * the new row id back into the object, and a later update of the same object reaches the same row.
 */
package com.draravel.fm.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.draravel.fm.network.NetInfo;
import com.draravel.fm.network.NetType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkDAO {
	
	private SQLiteOpenHelper helper;
	
	public NetworkDAO(SQLiteOpenHelper helper) {
		this.helper = helper;
	}
	
	public int update(NetInfo info) {
		// Returns the new id only after an insert; updating an existing row returns -1.
		int result = -1;

		ContentValues cv = new ContentValues();
		info.saveTo(cv);

		if (info.id == -1) {
			long id = helper.getWritableDatabase().insert("network", "account", cv);
			// SQLiteDatabase.insert returns -1 on failure, which leaves info.id at -1, so the next
			// call tries an insert again.
			info.id = (int)id;
			result = info.id;
		} else {
			helper.getWritableDatabase().update("network", cv, "_id=" + info.id, null);
		}
		
		return result;
	}
	
	public void remove(NetInfo info) {
		helper.getWritableDatabase().delete("network", "_id=" + info.id, null);
	}
	
	/**
	 * where is used unchanged as the selection, and null matches every row. Only the first
	 * matching row is returned, or null when no row matches.
	 */
	public NetInfo queryNetworkInfo(String where) {
		NetInfo conn = null;
		Cursor cursor = helper.getWritableDatabase().query("network", null, where, null, null, null, null);
		if (cursor.moveToFirst()) {
			conn = create(cursor);
		}
		cursor.close();
		return conn;
	}
	
	public List<NetInfo> queryNetworkInfos(String where) {
		List<NetInfo> infos = new ArrayList<NetInfo>();
		Cursor cursor = helper.getWritableDatabase().query("network", null, where, null, null, null, null);
		while (cursor.moveToNext()) {
			infos.add(create(cursor));
		}
		cursor.close();
		return infos;
	}

	public List<NetInfo> query() {
		List<NetInfo> result = new ArrayList<NetInfo>();
		Cursor cursor = helper.getWritableDatabase().query("network", null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			result.add(create(cursor));
		}
		cursor.close();

		// Only this query sorts, using NetInfo's natural order; the where-based queries keep the
		// order the query yields.
		Collections.sort(result);
		return result;
	}
	
	private NetInfo create(Cursor cursor) {
		int type = cursor.getInt(cursor.getColumnIndex("type"));
		NetInfo conn = NetType.newInstance(type);
		conn.initializeFrom(cursor);
		return conn;
	}

}
