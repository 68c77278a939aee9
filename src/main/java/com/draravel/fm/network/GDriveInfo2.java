package com.draravel.fm.network;

public class GDriveInfo2 extends GDriveInfo {

	public static final String PREFIX = "gdrive2://";

	@Override
	public String getPrefix() {
		return PREFIX;
	}

	@Override
	public int getType() {
		return NetType.GDRIVE2.value();
	}

	@Override
	public String toPath() {
		StringBuilder builder = new StringBuilder();
		builder.append(PREFIX).append(refreshToken).append("%40").append("/");
		return builder.toString();
	}
}
