/*
 * Gets a Live Connect client for one stored SkyDrive account. On first use it logs in through a
 * LiveAuthDBClient built from the account info and blocks until the asynchronous auth answer
 * arrives. After a connected login the client is cached in liveClient, and the lock object with a
 * per-call flag hands the listener's answer to the waiting thread. createLiveConnectClient builds
 * the client, with its own SSL socket factory on API level 8, and JsonKeys collects JSON field
 * names.
 */
package com.draravel.fm.network;

import android.content.Context;
import android.util.Log;

import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;
import com.draravel.fm.core.Constants;
import com.draravel.fm.pro.R;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class SkyDriveHelper {

	private SkyDriveInfo info;
	public LiveConnectClient liveClient;

	/**
	 * Monitor shared by the wait in getClient and the notifyAll calls in its listener; it guards
	 * the done flag.
	 */
	private Object lock = new Object();

	private Context context;

	public SkyDriveHelper(Context context, SkyDriveInfo info) {
		this.info = info;
		this.context = context;
	}

	public SkyDriveInfo getSkyDriveInfo() {
		return info;
	}

	public final Context getContext() {
		return this.context;
	}

	/**
	 * Blocks the calling thread until the auth listener has answered. If login fails, liveClient
	 * stays null, so null is returned and the next call tries again.
	 */
	public LiveConnectClient getClient() {
		if (liveClient == null) {
			// Set by this call's listener under the lock, so an answer that comes before the wait is
			// not lost; other callers woken by it wait on for their own.
			final boolean[] done = new boolean[1];
			LiveAuthDBClient liveAuthClient = new LiveAuthDBClient(context,
					SkyDriveInfo.CLIENT_ID, info);
			// Both listener callbacks raise the flag and notify, so a failed or rejected login
			// still wakes the waiter. Only a CONNECTED status stores a client.
			liveAuthClient.initialize(new LiveAuthListener() {
				@Override
				public void onAuthComplete(LiveStatus status,
						LiveConnectSession session, Object userState) {
					if (status == LiveStatus.CONNECTED) {
						liveClient = createLiveConnectClient(session, context);
					} else {
						Log.e("com.draravel.fm",
								"SkyDrive login did not connect. Status is "
										+ status + ".");
					}

					synchronized (lock) {
						done[0] = true;
						lock.notifyAll();
					}
				}

				@Override
				public void onAuthError(LiveAuthException exception,
						Object userState) {
					Log.e("com.draravel.fm",
							"Error when auth with SkyDrive: ", exception);
					synchronized (lock) {
						done[0] = true;
						lock.notifyAll();
					}
				}
			}, SkyDriveInfo.SCOPES);

			synchronized (lock) {
				try {
					// The loop re-checks the flag after each wakeup. An interrupt ends the wait
					// early, and the call returns liveClient as it stands, possibly null.
					while (!done[0])
						lock.wait();
				} catch (InterruptedException e) {

				}
			}
		}

		return liveClient;
	}

	/**
	 * On API level 8 only, overrides createSSLSocketFactory to trust the certificates in a BKS
	 * keystore read from the raw resource livecacerts. If building that subclass throws, control
	 * falls through to a plain LiveConnectClient, as on every other level.
	 */
	public static LiveConnectClient createLiveConnectClient(
			LiveConnectSession session, final Context context) {
		if (Constants.API_LEVEL == 8) {
			try {
				return new LiveConnectClient(session) {
					@Override
					protected SSLSocketFactory createSSLSocketFactory() {
						try {
							KeyStore ks = KeyStore.getInstance("BKS");

							InputStream in = context.getResources()
									.openRawResource(R.raw.livecacerts);
							try {
								ks.load(in, "skdrive".toCharArray());
							} finally {
								// Closed in finally so the resource stream is released even when
								// load throws.
								in.close();
							}

							return new SSLSocketFactory(ks);
						} catch (Exception e) {
							Log.e("com.draravel.fm",
									"Error when create ssl socket factory: ", e);
							// Wrapped unchecked because the overriding method declares no checked
							// exceptions.
							throw new RuntimeException(e);
						}
					}
				};
			} catch (Throwable t) {

			}
		}

		return new LiveConnectClient(session);
	}

	/**
	 * String constants naming JSON fields; interface fields are implicitly public static final.
	 */
	public interface JsonKeys {
		String ERROR = "error";
		String MESSAGE = "message";
		String CODE = "code";

		String DATA = "data";
		String ID = "id";
		String CREATED_TIME = "created_time";
		String NAME = "name";
		String FIRST_NAME = "first_name";
		String LAST_NAME = "last_name";
		String LOCATION = "location";
		String GENDER = "gender";
		String LINK = "link";
		String TYPE = "type";

		String IS_FRIEND = "is_friend";
		String IS_DEFAULT = "is_default";
		String IS_FAVORITE = "is_favorite";
		String PERMISSIONS = "permissions";

		String USER_ID = "user_id";

		String FROM = "from";
		String PARENT_ID = "parent_id";
		String DESCRIPTION = "description";
		String SOURCE = "source";

		String EMAIL_HASHES = "email_hashes";

		String SUBSCRIPTION_LOCATION = "subscription_location";

		String UPDATED_TIME = "updated_time";
		String LOCALE = "locale";
	}

}
