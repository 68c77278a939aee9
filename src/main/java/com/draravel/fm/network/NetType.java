/*
 * Gives each connection kind the number stored in the type column, and newInstance turns that
 * number back into an empty NetInfo subclass, throwing IllegalArgumentException for unknown
 * numbers. The types list holds URI prefixes in the order NetInfo.compareTo sorts by, which
 * differs from the numeric order.
 */
package com.draravel.fm.network;

import java.util.ArrayList;
import java.util.List;

public enum NetType {

	LAN(0), DROPBOX(1), BOX(2), GDRIVE(3), SKYDRIVE(4), SUGARSYNC(5), FTP(6), FTPS(7), SFTP(8), DAV(9), GDRIVE2(10), YANDEX(
			11), UBUNTU(12), BOX2(13);

	/**
	 * Negative, so they cannot clash with the connection numbers 0 to 13.
	 */
	public static final int FOLDER_TYPE = -2;
	public static final int FILE_TYPE = -1;

	private int value;
	public static final List<String> types;

	static {
		types = new ArrayList<String>();

		// This order decides list order; a new type needs its prefix added here, or its records
		// sort ahead of every listed type.
		types.add(LANInfo.PREFIX);
		types.add("ftp://");
		types.add("ftps://");
		types.add("sftp://");
		types.add("dav://");
		types.add("dropbox://");
		types.add("box://");
		types.add("box2://");
		types.add(GDriveInfo.PREFIX);
		types.add(GDriveInfo2.PREFIX);
		types.add("skydrive://");
		types.add("sugarsync://");
		types.add("yandex://");
		types.add("ubuntu://");
	}

	private NetType(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}

	/**
	 * Example: 10 yields a GDriveInfo2, which stays empty until initializeFrom fills it.
	 */
	public static NetInfo newInstance(int type) {
		if (type == LAN.value()) {
			return new LANInfo();
		} else if (type == DROPBOX.value()) {
			return new DropboxInfo();
		} else if (type == BOX.value()) {
			return new BoxInfo();
		} else if (type == GDRIVE.value()) {
			return new GDriveInfo();
		} else if (type == GDRIVE2.value()) {
			return new GDriveInfo2();
		} else if (type == SKYDRIVE.value()) {
			return new SkyDriveInfo();
		} else if (type == SUGARSYNC.value()) {
			return new SugarSyncInfo();
		} else if (type == FTP.value()) {
			return new FTPInfo();
		} else if (type == FTPS.value()) {
			return new FTPSInfo();
		} else if (type == SFTP.value()) {
			return new SFTPInfo();
		} else if (type == DAV.value()) {
			return new DavInfo();
		} else if (type == YANDEX.value()) {
			return new YandexInfo();
		} else if (type == UBUNTU.value()) {
			return new UbuntuInfo();
		} else if (type == BOX2.value()) {
			return new BoxInfo2();
		}

		throw new IllegalArgumentException("Unsupported network type: [" + type + "].");
	}

}
