/*
 * Overrides the Live SDK client's preference storage hooks so the refresh token and cookies are
 * kept on a SkyDriveInfo record, and each change is written straight to the network database.
 */
package com.draravel.fm.network;

import android.content.Context;

import com.microsoft.live.LiveAuthClient;
import com.draravel.fm.db.FileDBHelper;
import com.draravel.fm.db.NetworkDAO;

public class LiveAuthDBClient extends LiveAuthClient {

	private Context context;
	private SkyDriveInfo info;

	public LiveAuthDBClient(Context context, String clientId, SkyDriveInfo info) {
		super(context, clientId);
		this.context = context;
		this.info = info;
	}

	@Override
	protected boolean clearRefreshTokenFromPreferences() {
		info.refreshToken = null;
		saveToDB();
		// Each save hook reports success whatever the database outcome.
		return true;
	}

	@Override
	protected String getCookiesFromPreferences() {
		return info.cookies == null ? "" : info.cookies;
	}

	@Override
	protected String getRefreshTokenFromPreferences() {
		return info.refreshToken;
	}

	@Override
	protected boolean saveRefreshTokenToPerferences(String refreshToken) {
		info.refreshToken = refreshToken;
		saveToDB();
		return true;
	}

	@Override
	protected boolean saveCookiesToPreferences(Context context, String cookies) {
		info.cookies = cookies;
		saveToDB();
		return true;
	}

	/**
	 * dao.update returns the row id or -1; the -1 case leaves info.id untouched so a known id is
	 * not lost, and each save opens and closes its own helper.
	 */
	private void saveToDB() {
		FileDBHelper helper = new FileDBHelper(context);
		NetworkDAO dao = new NetworkDAO(helper);
		int id = dao.update(info);
		if (id != -1) {
			info.id = id;
		}
		helper.close();
	}

}
