/*
 * Represents one entry inside a zip archive opened with zip4j, or an entry not yet in it while
 * fileHeader is null. Reading goes through the header; saveFile and mkdir reopen the archive file,
 * seek to where the central directory starts and append a new entry through the ZipFile's own
 * model, read by reflection, so finishing rewrites the directory after it. After each change
 * refresh clears the cached archive shared through CompressFileWrapper. The entry's name inside
 * the archive is built by walking the parents up to the ZipFileWrapper.
 */
package com.draravel.fm.model;

import android.content.Context;

import com.draravel.fm.core.Constants;
import com.draravel.fm.core.ProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.SplitOutputStream;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipModel;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jUtil;

public class ZipEntryWrapper extends CompressEntryWrapper {

	/**
	 * Null for an entry not in the archive; exists, length and lastModified then give false or 0.
	 */
	private FileHeader fileHeader = null;
	private ZipFile zipFile = null;

	ZipEntryWrapper(ZipFile zipFile) {
		this.zipFile = zipFile;
	}

	ZipEntryWrapper(ZipFile zipFile, FileHeader fileHeader) {
		this.zipFile = zipFile;
		this.fileHeader = fileHeader;
	}

	@Override
	public boolean isDirectory() {
		// An entry without a header counts as a folder.
		return fileHeader == null ? true : fileHeader.isDirectory();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean exists() {
		return fileHeader != null;
	}

	@Override
	public InputStream openInputStream() throws IOException {
		try {
			return zipFile.getInputStream(fileHeader);
		} catch (ZipException e) {
			// The ZipException is wrapped so callers only see IOException.
			throw (IOException) new IOException("Error when open zip input stream.").initCause(e);
		}
	}

	@Override
	public boolean mkdir() {
		ZipOutputStream out = null;
		boolean noProblem = true;

		try {
			ZipModel zipModel = getZipModel(zipFile);
			SplitOutputStream os = new SplitOutputStream(zipFile.getFile(), zipModel.getSplitLength());
			out = new ZipOutputStream(os, zipModel);
			// Writing from the central directory offset overwrites the old directory; finish
			// writes the updated one after the new entry.
			os.seek(zipModel.getEndCentralDirRecord().getOffsetOfStartOfCentralDir());
			ZipParameters pm = new ZipParameters();
			// The trailing slash marks the entry as a folder.
			pm.setFileNameInZip(getFileNameInZip() + "/");
			pm.setSourceExternalStream(true);
			out.putNextEntry(null, pm);
			out.closeEntry();
			out.finish();
			refresh();
		} catch (Throwable e) {
			// Any Throwable, Errors included, is reported as false.
			noProblem = false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
					// ignore this
				}
			}
		}

		return noProblem;
	}

	private void refresh() {
		// Clears a static cache shared by all wrappers, so the next access opens the archive
		// again.
		CompressFileWrapper.cachedZipFile = null;
	}

	@Override
	public boolean mkdirs() {
		return mkdir();
	}

	@Override
	public boolean delete() {
		boolean noProblem = true;

		try {
			zipFile.removeFile(fileHeader);
			fileHeader = null;
			getParentFile().getChildren().remove(this);
			refresh();
		} catch (Throwable e) {
			// If removal throws, an empty folder is still taken out of its parent's children and
			// counted as deleted; anything else returns false.
			if (isDirectory() && getChildren().size() == 0) {
				fileHeader = null;
				getParentFile().getChildren().remove(this);
				refresh();
				noProblem = true;
			} else {
				noProblem = false;
			}
		}

		return noProblem;
	}

	@Override
	public void saveFile(InputStream in, long length, int refreshInterval, ProgressListener listener) throws IOException {
		ZipOutputStream out = null;

		try {
			if (fileHeader != null) {
				// An existing entry is removed first so the new bytes replace it.
				zipFile.removeFile(fileHeader);
			}

			ZipModel zipModel = getZipModel(zipFile);

			// Write the new entry where the central directory starts
			SplitOutputStream os = new SplitOutputStream(zipFile.getFile(), zipModel.getSplitLength());
			out = new ZipOutputStream(os, zipModel);
			os.seek(zipModel.getEndCentralDirRecord().getOffsetOfStartOfCentralDir());
			ZipParameters pm = new ZipParameters();
			pm.setFileNameInZip(getFileNameInZip());
			pm.setSourceExternalStream(true);
			out.putNextEntry(null, pm);
			// Progress is reported every refreshInterval reads with the bytes since the last report.
			// For example, refreshInterval 4 reports up to 65536 bytes at a time. With refreshInterval 0 or
			// less, everything is reported once at the end.
			byte[] buff = new byte[Constants.BSIZE];
			int readLen = -1;
			int size = 0;
			int count = 0;
			while ((readLen = in.read(buff)) != -1) {
				// An abort stops reading, but the partial entry is still closed and finished
				// below.
				if (listener != null && listener.isAborted()) {
					break;
				}

				out.write(buff, 0, readLen);
				
				size += readLen;
				count++;
				if (count == refreshInterval) {
					count = 0;
					if (listener != null) {
						listener.onProgress(size);
					}
					size = 0;
				}
			}

			if (size != 0 && listener != null) {
				listener.onProgress(size);
			}

			out.closeEntry();
			out.finish();
			// The written entry's header, so a later save replaces it and exists() holds.
			fileHeader = Zip4jUtil.getFileHeader(zipModel, getFileNameInZip());
			refresh();
		} catch (ZipException e) {
			throw (IOException) new IOException("Error when retreive output stream from zip entry.").initCause(e);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	private String getFileNameInZip() {
		IFileWrapper parent = getParentFile();
		String fileName = getName();

		// Walks up to the ZipFileWrapper root, so entry c.txt under folders a and then b gives
		// a/b/c.txt.
		while (!(parent instanceof ZipFileWrapper)) {
			fileName = parent.getName() + "/" + fileName;
			parent = parent.getParentFile();
		}

		return fileName;
	}

	@Override
	public IFileWrapper getFile(Context context, String fileName) {
		List<CompressEntryWrapper> list = getChildren();
		for (CompressEntryWrapper wrapper : list) {
			if (fileName.equals(wrapper.getName())) {
				return wrapper;
			}
		}

		// An unknown name gives a header-less wrapper under this folder, which saveFile or mkdir
		// can then create.
		ZipEntryWrapper wrapper = new ZipEntryWrapper(zipFile);
		wrapper.name = fileName;
		wrapper.parent = this;
		return wrapper;
	}

	@Override
	public long lastModified() {
		return fileHeader != null ? Zip4jUtil.dosToJavaTme(fileHeader.getLastModFileTime()) : 0;
	}

	@Override
	public void setLastModified(long lastModified) {
		try {
			if (fileHeader != null) {
				// Only the in-memory header changes; nothing is written to the archive here.
				fileHeader.setLastModFileTime((int) Zip4jUtil.javaToDosTime(lastModified));
			}
		} catch (Throwable e) {

		}
	}

	@Override
	public long length() {
		return fileHeader != null ? fileHeader.getUncompressedSize() : 0;
	}

	@Override
	public Object getContent() {
		return fileHeader;
	}

	@Override
	public boolean isEncrypted() {
		// Stays true when the check throws.
		boolean encrypted = true;

		try {
			if (fileHeader != null) {
				encrypted = fileHeader.isEncrypted() || zipFile.isEncrypted();
			} else {
				encrypted = zipFile.isEncrypted();
			}
		} catch (Throwable e) {
		}

		return encrypted;
	}

	@Override
	public boolean validateIntegrity() {
		return false;
	}

	/**
	 * The ZipFile's own model, which later writes and removeFile see; zip4j keeps it private.
	 */
	private static ZipModel getZipModel(ZipFile zipFile) throws ZipException {
		// Reading the headers makes the ZipFile load its model before the private field is read.
		zipFile.getFileHeaders();
		try {
			java.lang.reflect.Field field = ZipFile.class.getDeclaredField("zipModel");
			field.setAccessible(true);
			return (ZipModel) field.get(zipFile);
		} catch (ReflectiveOperationException e) {
			throw new ZipException(e);
		}
	}
}
