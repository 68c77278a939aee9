/*
 * Creates ByteBuffers mapped onto a temporary file in a configurable cache folder and hands each
 * one out wrapped, with its file, in a FileBuffer. setCacheFolder must be called first, or
 * createFileBuffer throws an IOException. Every buffer uses the same file name, so creating one
 * deletes any file already at that path, and releaseFileBuffer deletes that path by name.
 */
package de.brirovio.unrar;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class MemoryAllocator {
	private static String cachePath;
	private static final String TEMP_FILE = "mem_buffer.tmp";

	public static void setCacheFolder(String localCachePath) {
		cachePath = localCachePath;
	}

	/**
	 * Maps packSize bytes read-write from offset 0, and the mapping grows the empty new file to
	 * that length. If mapping fails, the handle is closed and the file deleted before the
	 * exception is rethrown.
	 */
	public static FileBuffer createFileBuffer(int packSize) throws IOException {
		RandomAccessFile randomAccessFile = null;
		File memoryFile = null;
		if (cachePath != null) {
			File cacheFile = new File(cachePath);
			if (!cacheFile.exists()) {
				cacheFile.mkdirs();
			}
			String temp = cachePath + File.separator + TEMP_FILE;
			memoryFile = new File(temp);
			if (memoryFile.exists()) {
				memoryFile.delete();
			}
			if (memoryFile.createNewFile()) {
				randomAccessFile = new RandomAccessFile(memoryFile, "rw");
			}
		}
		if (randomAccessFile == null || memoryFile == null) {
			throw new IOException("Memory file cannot be initialized.");
		}
		FileChannel fileChannel = randomAccessFile.getChannel();
		ByteBuffer byteBuffer;
		try {
			byteBuffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0, packSize);
		} catch (IOException e) {
			randomAccessFile.close();
			memoryFile.delete();
			throw e;
		}
		return new FileBuffer(randomAccessFile, memoryFile, byteBuffer);
	}

	/**
	 * Uses absolute get and put, so neither buffer's position changes. Indices are counted from
	 * each buffer's start, not from its position.
	 */
	public static void arraycopy(ByteBuffer srcBuffer, int srcIndex, ByteBuffer dstBuffer,
	int dstIndex, int size) {
		for (int i = 0; i < size; i++) {
			dstBuffer.put(dstIndex + i, srcBuffer.get(srcIndex + i)); // loads the data into the buffer
		}
	}

	public static void releaseFileBuffer() {
		if (cachePath != null) {
			String temp = cachePath + File.separator + TEMP_FILE;
			File memoryFile = new File(temp);
			if (memoryFile.exists()) {
				memoryFile.delete();
			}
		}
	}
}
