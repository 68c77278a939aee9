/*
 * Mutable result holder whose status starts at INIT and can carry an IOException.
 */
package com.draravel.fm.network;

import java.io.IOException;

public class Status {
	public static final int ERROR = 2;
	public static final int SUCCESS = 1;
	public static final int INIT = 0;

	public int status = INIT;
	public IOException exception;
}
