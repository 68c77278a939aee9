/*
 * Compresses one or more files and folders into a single zip file with zip4j, reporting progress
 * to the base progress dialog as it goes. execute opens the target, then calls zipFile for each
 * selected item, and zipFile recurses into folders. Entry names are made relative to the folder
 * that was open when the dialog was built. A file that fails is logged and collected while the
 * rest still go in; the collected list is then posted through the handler and shown in a
 * ZipErrorDialog. An abort deletes the partial archive.
 */
package com.draravel.fm.dialog;

import android.os.Message;
import android.util.Log;

import com.draravel.fm.core.Constants;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.MultiSelectionHelper;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.pro.FileManager;
import com.draravel.fm.pro.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipModel;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class ZipDialog extends AbstractProgressDialog {
	private static final int MSG_OPERATION_ERROR = 0x7;

	private List<IFileWrapper> files = new ArrayList<IFileWrapper>();

	private IFileWrapper zipFile;

	/**
	 * Captured at construction, so entries stay relative to that folder even if the user navigates
	 * away during compression.
	 */
	private String currentFolder;

	public ZipDialog(FileManager fileManager, IFileWrapper file, IFileWrapper zip) {
		super(fileManager);

		this.files.add(file);
		this.zipFile = zip;
		currentFolder = fileManager.getCurrentFolder().getPath();
	}

	public ZipDialog(FileManager fileManager, List<IFileWrapper> files,
			IFileWrapper zip) {
		super(fileManager);

		this.files.addAll(files);
		this.zipFile = zip;
		currentFolder = fileManager.getCurrentFolder().getPath();
	}

	@Override
	protected void execute() {
		ZipOutputStream zos = null;
		try {
			if (!zipFile.exists()) {
				zipFile.createNewFile();
			}
			List<IFileWrapper> failedFiles = new ArrayList<IFileWrapper>();

			OutputStream os = zipFile.openOutputStream();
			ZipModel zipModel = new ZipModel();
			zipModel.setFileNameCharset("UTF8");

			// UTF8 file-name charset, so entry names with non-ASCII characters are stored intact.
			zos = new ZipOutputStream(new BufferedOutputStream(os), zipModel);

			ZipParameters parameters = new ZipParameters();
			parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
			parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
			parameters.setEncryptFiles(false);
			// zip4j strips this prefix from each entry path, so entries start from the names of
			// the selected items.
			parameters.setDefaultFolderPath(currentFolder);

			for (IFileWrapper file : files) {
				try {
					zipFile(file, zos, parameters);
				} catch (IOException e) {
					Log.e("com.draravel.fm",
							"Error when compressing file: " + file, e);
					failedFiles.add(file);
				}
			}

			// On abort the incomplete archive is closed and deleted instead of being finished.
			if (isAbort()) {
				zos.close();
				zipFile.delete();
			} else {
				// finish completes the archive after the last entry; only a local File is
				// announced to the media scanner.
				zos.finish();

				if (zipFile.getContent() instanceof File) {
					FileHelper.sendMediaScanBroadcast((File) zipFile
							.getContent(), getContext());
				}
			}

			if (!isAbort() && !failedFiles.isEmpty()) {
				signalOperationError(failedFiles);
			}
		} catch (Exception e) {
			Log.e("com.draravel.fm",
					"Error during compressing file: " + zipFile.getName(), e);
			// Failures outside a single file, such as creating or opening the target, end the
			// operation with a toast instead of the error list.
			signalToast(fileManager.getString(R.string.operation_failed));
		} finally {
			if (zos != null) {
				try {
					zos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Writes one entry and, for a folder, recurses into its children depth-first, so each folder
	 * entry comes before its contents.
	 */
	private void zipFile(IFileWrapper file, ZipOutputStream zos,
			ZipParameters parameters) throws IOException {
		if (isAbort()) {
			return;
		}

		try {
			// zip4j takes a java.io.File, so the wrapper is adapted and its name, type and
			// timestamps come from the IFileWrapper.
			zos.putNextEntry(new FileAdapter(file), parameters);

			if (!file.isDirectory()) {
				signalFileStart(file);
				InputStream is = file.openInputStream();
				try {
					byte[] readBuff = new byte[Constants.BSIZE];
					int readLen = -1;
					int i = 0;
					int tempSize = 0;
					// Bytes are added up per buffer and reported in batches of Constants.INTERVAL
					// reads, which keeps progress messages few.
					while ((readLen = is.read(readBuff)) != -1) {
						if (isAbort()) {
							return;
						}
						zos.write(readBuff, 0, readLen);

						i++;
						tempSize += readLen;

						// report progress every 47 buffers
						if (i == Constants.INTERVAL) {
							i = 0;
							signalFileOnGoing(file, tempSize);
							tempSize = 0;
						}
					}
					// Reports the bytes left over after the last full batch, so the progress
					// reported for a file adds up to its whole length.
					if (tempSize != 0) {
						signalFileOnGoing(file, tempSize);
					}

					zos.closeEntry();
				} finally {
					is.close();
				}
				signalFileFinish(file.length());
			} else {
				// a folder, then zip the sub files
				zos.closeEntry();

				IFileWrapper[] children = file.listFiles();
				for (IFileWrapper child : children) {
					zipFile(child, zos, parameters);
				}

			}
		} catch (ZipException e1) {
			// Wrapped as IOException so the loop in execute records this item as failed and
			// carries on with the next one.
			throw (IOException) new IOException("Error when compress file: "
					+ file.getPath()).initCause(e1);
		}
	}

	private void signalOperationError(List<IFileWrapper> failedFiles) {
		Message msg = new Message();
		msg.what = MSG_OPERATION_ERROR;
		msg.obj = failedFiles;
		handler.sendMessage(msg);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void handleSpecialMessage(Message msg) {
		switch (msg.what) {
		case MSG_OPERATION_ERROR:
			// Ends the progress dialog before the list of failed files is shown in its own dialog.
			finish();

			try {
				ZipErrorDialog errorDialog = new ZipErrorDialog(fileManager);
				errorDialog.setFiles((List<IFileWrapper>) msg.obj);
				errorDialog.show();
			} catch (Throwable e) {
				// can not show the error dialog
			}

			break;
		}

	}

	@Override
	protected int getTitleRes() {
		return R.string.zipFiles;
	}

	@Override
	protected FileHelper.TaskInfo initTaskInfo() {
		// Totals are gathered over every selected item, folder contents included through
		// FileHelper, before compression starts.
		FileHelper.TaskInfo taskInfo = new FileHelper.TaskInfo();

		for (IFileWrapper file : files) {
			FileHelper.getTaskInfo(file, taskInfo, this);
		}

		return taskInfo;
	}

	@Override
	protected void finish() {
		super.finish();

		try {
			// Leaves multi-selection mode once the dialog ends; errors are only logged, so they
			// cannot stop the dialog from closing.
			if (MultiSelectionHelper.getInstance().isMultiSelection()) {
				fileManager.changeSelectionMode();
			}
		} catch (Exception e) {
			Log.e("com.draravel.fm", "Error when close dialog: ", e);
		}
	}

	/**
	 * Presents an IFileWrapper as a java.io.File for zip4j, sending each metadata query to the
	 * wrapper instead of the local file system.
	 */
	class FileAdapter extends File {
		private static final long serialVersionUID = 1L;

		IFileWrapper wrapper;

		public FileAdapter(IFileWrapper wrapper) {
			super(wrapper.getPath());
			this.wrapper = wrapper;
		}

		@Override
		public boolean canRead() {
			return wrapper.canRead();
		}

		@Override
		public boolean exists() {
			return wrapper.exists();
		}

		@Override
		public boolean canWrite() {
			return wrapper.canWrite();
		}

		@Override
		public String getName() {
			return wrapper.getName();
		}

		@Override
		public String getPath() {
			return wrapper.getPath();
		}

		@Override
		public boolean isDirectory() {
			return wrapper.isDirectory();
		}

		@Override
		public boolean isFile() {
			// Anything that is not a directory counts as a file.
			return !this.isDirectory();
		}

		@Override
		public boolean isHidden() {
			return wrapper.isHidden();
		}

		@Override
		public long lastModified() {
			return wrapper.lastModified();
		}

		@Override
		public long length() {
			return wrapper.length();
		}
	}
}
