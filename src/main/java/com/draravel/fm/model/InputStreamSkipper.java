package com.draravel.fm.model;

import java.io.IOException;
import java.io.InputStream;

/**
 *
 * Simple interface to skip specified bytes
 *
 */
public interface InputStreamSkipper {
	
	/** Same as {@link IFileWrapper#openInputStream() } but skip some input at start */
	InputStream openInputStream(long startFrom) throws IOException;
	
}
