package com.draravel.fm.core;

import android.annotation.TargetApi;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Backs up only the "donate" preference, as one boolean entity stored under that same key.
 */
@TargetApi(8)
public class BackupAgent extends android.app.backup.BackupAgent {

	private static final String BACKUP_KEY = "donate";

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
			throws IOException {
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BackupAgent.this);
			// While the flag is false nothing is sent, so a false value is never uploaded over a
			// true one.
			boolean donated = pref.getBoolean(BACKUP_KEY, false);

			// Read the state from last backup
			boolean needBackup = true;
			if (donated) {
				DataInputStream in = null;
				try {
					// oldState holds one boolean written by a previous backup, and true means the
					// flag is already stored. On the first backup it is empty, so readBoolean
					// throws EOFException and the backup is forced.
					FileInputStream instream = new FileInputStream(oldState.getFileDescriptor());
					in = new DataInputStream(instream);
					// If the status was already written, load it.
					boolean showed = in.readBoolean();
					needBackup = showed ? false : true;
				} catch (IOException ex) {
					// If anything goes wrong, force write the state
					needBackup = true;
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
						}
					}
				}

				if (needBackup) {
					// Create buffer stream and data output stream for our data
					ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
					DataOutputStream outWriter = new DataOutputStream(bufStream);
					// Write donation status into the buffered-output stream
					outWriter.writeBoolean(donated);
					// Get the binary formatted data written as a byte array
					byte[] buffer = bufStream.toByteArray();
					// DataOutputStream writes a boolean as one byte, so len is 1.
					int len = buffer.length;
					// Now it's ready to give to the backup transport
					data.writeEntityHeader(BACKUP_KEY, len);
					data.writeEntityData(buffer, len);
					// Finally, write the new status to the new state, that's
					// used for checking status during restore
					DataOutputStream writer = null;
					try {
						FileOutputStream outstream = new FileOutputStream(newState.getFileDescriptor());
						writer = new DataOutputStream(outstream);
						// Marks the flag as backed up, so later runs skip writing until the state
						// is reset.
						writer.writeBoolean(true);
					} catch (IOException ex) {
						Log.e(Constants.TAG, "Error when write status to new state during backup: ", ex);
					} finally {
						if (writer != null) {
							try {
								writer.close();
							} catch (IOException e) {
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			// Errors are logged rather than passed back to the backup framework.
			Log.e(Constants.TAG, "Unexpected error during backup: ", e);
		}
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		try {
			boolean donated = false;

			// Only the "donate" entity is read. Entities under any other key are skipped.
			while (data.readNextHeader()) {
				String key = data.getKey();
				int dataSize = data.getDataSize();

				if (BACKUP_KEY.equals(key)) {
					// read boolean data
					try {
						byte[] dataBuf = new byte[dataSize];
						data.readEntityData(dataBuf, 0, dataSize);
						ByteArrayInputStream baStream = new ByteArrayInputStream(dataBuf);
						DataInputStream in = new DataInputStream(baStream);
						donated = in.readBoolean();
					} catch (IOException e) {
						// Unreadable data counts as not donated.
						donated = false;
					}

					// Only true is written, so a restore never clears a flag that is already set
					// on the device.
					if (donated) {
						PreferenceManager.getDefaultSharedPreferences(BackupAgent.this).edit()
								.putBoolean(BACKUP_KEY, donated).commit();
					}

				} else {
					// dump all the data
					data.skipEntityData();
				}
			}

			DataOutputStream writer = null;
			try {
				FileOutputStream outstream = new FileOutputStream(newState.getFileDescriptor());
				writer = new DataOutputStream(outstream);
				// The restored value is recorded as the new state. If it is false, the next
				// onBackup reads false and backs up again.
				writer.writeBoolean(donated);
			} catch (IOException ex) {
				Log.e(Constants.TAG, "Error when write status to new state during restore: ", ex);
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
					}
				}
			}
		} catch (Throwable e) {
			Log.e(Constants.TAG, "Unexpected error during restore: ", e);
		}
	}

}
