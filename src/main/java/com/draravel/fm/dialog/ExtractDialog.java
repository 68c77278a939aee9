/*
 * Extracts a ZIP or RAR archive into a target path, showing progress and prompting for existing
 * files and for a password. initTaskInfo opens the archive and counts its files and their
 * uncompressed size. execute then walks the entries again and writes each file under the target
 * path. CompressFile and EntryWrapper put both libraries behind one iterator-style interface,
 * implemented by ZipWrapper and RARWrapper. On a wrong password the worker thread posts
 * MSG_PASSWORD, blocks on lock until it is notified, and retries with the entered password.
 */
package com.draravel.fm.dialog;

import android.os.Message;
import android.util.Log;

import com.draravel.fm.core.Constants;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.model.CompressFileWrapper;
import com.draravel.fm.model.FileWrapper;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.RarFileWrapper;
import com.draravel.fm.model.ZipFileWrapper;
import com.draravel.fm.pro.FileManager;
import com.draravel.fm.pro.R;

import de.brirovio.unrar.Archive;
import de.brirovio.unrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.util.Zip4jUtil;

public class ExtractDialog extends AbstractProgressDialog {
	/**
	 * Message code posted by signalPassword and handled in handleSpecialMessage.
	 */
	private static final int MSG_PASSWORD = 21;
	/**
	 * Target folder for extraction. An empty string means entry names are used without any prefix.
	 */
	private String path;

	/**
	 * Set by initTaskInfo and reused by execute. It stays null when opening failed or the prompt
	 * was abandoned, which execute reports as a failed operation.
	 */
	private CompressFile compressFile;

	private File zipFile;

	/**
	 * Kept after the prompt closes so the woken worker can read the entered password from it.
	 */
	private PasswordDialog passwordDialog;

	public ExtractDialog(FileManager fileManager, String path, File zipFile) {
		super(fileManager);
		this.path = path;
		this.zipFile = zipFile;

	}

	@Override
	protected int getTitleRes() {
		return R.string.extractFiles;
	}

	@Override
	protected FileHelper.TaskInfo initTaskInfo() {
		FileHelper.TaskInfo taskInfo = new FileHelper.TaskInfo();

		try {
			// The extension test ignores case, so "Data.ZIP" is opened as ZIP, while any other
			// name, such as "a.7z", goes to the RAR reader.
			compressFile = generateEncryptedArchive(zipFile, null, zipFile
					.getName().toLowerCase().endsWith(".zip"));

			if (compressFile != null) {
				compressFile.resetIterator();
			}

			// Only files are counted. An archive with one folder and files of 100 and 50 bytes
			// gives a size of 2 and a length of 150.
			while (compressFile.hasNext()) {
				EntryWrapper entry = compressFile.next();
				if (!entry.isDirectory()) {
					taskInfo.length += entry.getSize();
					taskInfo.size++;
				}
			}

		} catch (Throwable t) {
			// Any failure is only logged, and the counts reached so far are returned.
			Log.e("com.draravel.fm",
					"Error when parsing zip file: " + zipFile.getName(), t);
		}

		return taskInfo;
	}

	/**
	 * Returns null at once when aborted. A null password is replaced by
	 * CompressFileWrapper.getPasswordFromFile. Any status other than OK or WRONG_PASSWORD also
	 * yields null.
	 */
	private CompressFile generateEncryptedArchive(File zipFile, String password,
			boolean zip) {
		CompressFile zipWrapper = null;

		if (!isAbort()) {

			if (password == null)
				password = CompressFileWrapper.getPasswordFromFile(zipFile);

			CompressFileWrapper.CompressStatus resultStatus;
			CompressFileWrapper.Status status = CompressFileWrapper.Status.OK;
			if (zip) {
				resultStatus = ZipFileWrapper.testPassword(zipFile, password);

				status = resultStatus.status;
				if (status == CompressFileWrapper.Status.OK) {
					zipWrapper = new ZipWrapper((ZipFile) resultStatus.content);
				}
			} else {
				resultStatus = RarFileWrapper.testPassword(zipFile, password);

				status = resultStatus.status;
				if (status == CompressFileWrapper.Status.OK) {
					zipWrapper = new RARWrapper((Archive) resultStatus.content);
				}
			}

			// Each wrong password prompts again and recurses, so the user can keep trying until
			// the password works or the prompt yields no password.
			if (status == CompressFileWrapper.Status.WRONG_PASSWORD) {
				signalPassword();

				if (passwordDialog != null && passwordDialog.getPassword() != null)
					zipWrapper = generateEncryptedArchive(zipFile,
							passwordDialog.getPassword(), zip);
				else {
					// With no password given, the task is aborted and the dialog closed, and null
					// is returned so execute reports failure.
					abort();
					dismiss();
				}
			}

		}

		return zipWrapper;
	}

	/**
	 * Called on the worker thread. It posts the request to the handler, then waits on lock,
	 * which PasswordDialog is also given. An interrupt ends the wait too. The request is posted
	 * under the lock, so no notify comes before the wait.
	 */
	private void signalPassword() {
		Message msg = new Message();
		msg.what = MSG_PASSWORD;
		synchronized (lock) {
			handler.sendMessage(msg);
			try {
				lock.wait(); // waiting for end user to input a password
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	protected void execute() {
		try {

			// The archive could not be opened, so nothing is extracted and only a toast is shown.
			if (compressFile == null) {
				signalToast(fileManager.getString(R.string.operation_failed));
			} else {
				compressFile.resetIterator();

				IFileWrapper tempFile = FileHelper
						.toFile(getContext(), path);
				// The target folder is created first, so extraction also works into a folder that
				// does not exist yet.
				if (!tempFile.exists())
					tempFile.mkdirs();

				String prefix;

				// With path "/sdcard/out" and entry "docs/a.txt", the target becomes
				// "/sdcard/out/docs/a.txt". An empty path leaves "docs/a.txt" unchanged.
				if (path.length() == 0)
					prefix = "";
				else
					prefix = path + "/";

				// Abort is checked before each entry, so an abort takes effect at the next entry.
				while (compressFile.hasNext() && !isAbort()) {
					EntryWrapper entry = compressFile.next();

					// Entries whose names climb out of the target folder are logged and skipped.
					if (!isContainedEntryName(entry.getName())) {
						Log.e("com.draravel.fm", "Skipping archive entry outside target folder: "
								+ entry.getName());
						continue;
					}

					if (entry.isDirectory()) {
						FileHelper.toFile(getContext(), prefix + entry.getName())
								.mkdirs();
					} else {
						// The adapter lets the progress callbacks treat the archive entry as a
						// file.
						FileAdapter adapter = new FileAdapter(entry);
						signalFileStart(adapter);

						IFileWrapper target = FileHelper.toFile(
								getContext(), prefix + entry.getName());

						// The existing-file prompt is skipped after an "all" answer. The file is
						// written when it is absent or the answer is to override.
						if (target.exists() && state != STAT_SKIP_ALL
								&& state != STAT_OVERRIDE_ALL)
							signalFileExists(adapter);

						if (!target.exists() || state == STAT_OVERRIDE
								|| state == STAT_OVERRIDE_ALL) {

							// Missing parent folders and an empty target file are created before
							// writing, unless the target is a directory.
							if (!target.isDirectory()) {

								IFileWrapper parent = target
										.getParentFile();
								if (parent != null && !parent.exists())
									parent.mkdirs();

								if (!target.exists())
									target.createNewFile();
							}

							compressFile.extract(entry, target);
							// The entry's archive timestamp is copied onto the written file.
							target.setLastModified(entry.lastModified());

							// An abort noticed during extraction removes the partly written file.
							if (isAbort()) {
								target.delete();
							}

						}

						// The media scan runs only for local File targets that exist, which
						// includes existing files that were skipped.
						if (target.getContent() instanceof File && target.exists()) {
							FileHelper.sendMediaScanBroadcast(
									(File) target.getContent(), fileManager);
						}

						// Progress advances by the full entry size even for skipped files, so the
						// total matches the length from initTaskInfo.
						signalFileFinish(entry.getSize());
					}
				}
			}

		} catch (Throwable t) {
			// Any error ends the whole extraction. Files already written are kept.
			Log.e("com.draravel.fm",
					"Error during extracting file: " + zipFile.getName(), t);
			signalToast(fileManager.getString(R.string.operation_failed));
		}

	}

	/**
	 * Splits on both "/" and "\\" and rejects only whole ".." segments. So "../x" and "a\\..\\b"
	 * are rejected, while "a..b" is allowed.
	 */
	private static boolean isContainedEntryName(String name) {
		if (name == null)
			return false;
		for (String segment : name.split("[/\\\\]")) {
			if (segment.equals(".."))
				return false;
		}
		return true;
	}

	@Override
	protected void handleSpecialMessage(Message msg) {
		if (msg.what == MSG_PASSWORD) {
			try {
				// The dialog receives lock so that it can wake the waiting worker once a password
				// is entered or the prompt is closed.
				passwordDialog = new PasswordDialog(getContext(), new FileWrapper(zipFile), lock);
				passwordDialog.show();
			} catch (Throwable t) {
				// No prompt, so no password: the waiting task goes on and stops.
				synchronized (lock) {
					lock.notify();
				}
			}
		}
	}

	/**
	 * resetIterator must run before hasNext or next. Both implementations leave their iterator
	 * null until it does.
	 */
	private interface CompressFile {
		void resetIterator() throws IOException;

		boolean hasNext();

		EntryWrapper next();

		void extract(EntryWrapper entry, IFileWrapper target) throws IOException;
	}

	/**
	 * getContent returns the library's own header object, which each CompressFile casts back
	 * inside extract.
	 */
	private interface EntryWrapper {
		public String getName();

		public boolean isDirectory();

		public long getSize();

		public long lastModified();

		public Object getContent();
	}

	/**
	 * Takes its name and length from the entry and always reports a file, never a directory. The
	 * FileWrapper content is null.
	 */
	public class FileAdapter extends FileWrapper {

		private EntryWrapper entry;

		public FileAdapter(EntryWrapper entry) {
			super(null);
			this.entry = entry;
		}

		@Override
		public String getName() {
			return entry.getName();
		}

		@Override
		public boolean isDirectory() {
			return false;
		}

		@Override
		public long length() {
			return entry.getSize();
		}

	}

	private class RAREntryWrapper implements EntryWrapper {

		private FileHeader entry;

		RAREntryWrapper(FileHeader entry) {
			this.entry = entry;
		}

		public String getName() {
			return RarFileWrapper.getName(entry);
		}

		public boolean isDirectory() {
			return entry.isDirectory();
		}

		public long getSize() {
			return entry.getFullUnpackSize();
		}

		@Override
		public FileHeader getContent() {
			return entry;
		}

		@Override
		public long lastModified() {

			// Returns 0 when the header has no modification time or reading it throws.
			long ret = 0L;
			try {
				ret = entry.getMTime().getTime();
			} catch (Throwable t) {
			}

			return ret;
		}

	}

	private class ZipEntryWrapper implements EntryWrapper {

		private net.lingala.zip4j.model.FileHeader entry;

		ZipEntryWrapper(net.lingala.zip4j.model.FileHeader entry) {
			this.entry = entry;
		}

		public String getName() {
			return entry.getFileName();
		}

		public boolean isDirectory() {
			return entry.isDirectory();
		}

		public long getSize() {
			return entry.getUncompressedSize();
		}

		@Override
		public net.lingala.zip4j.model.FileHeader getContent() {
			return entry;
		}

		@Override
		public long lastModified() {
			// ZIP headers store times in DOS format, so the value is converted to Java
			// milliseconds.
			return Zip4jUtil.dosToJavaTme(entry.getLastModFileTime());
		}

	}

	private class RARWrapper implements CompressFile {

		private Archive file;

		private Iterator<FileHeader> entries;

		RARWrapper(Archive file) {
			this.file = file;
		}

		public void resetIterator() {
			entries = file.getFileHeaders().iterator();
		}

		public boolean hasNext() {
			return entries.hasNext();
		}

		public EntryWrapper next() {
			FileHeader entry = entries.next();
			return new RAREntryWrapper(entry);
		}

		public void extract(final EntryWrapper entry, IFileWrapper target)
				throws IOException {
			// The flag lets the finally block request garbage collection after the stream is
			// closed, once an OutOfMemoryError has been turned into an IOException.
			boolean oomOccurred = false;
			OutputStream out = null;
			try {
				FileHeader header = (FileHeader) entry.getContent();

				out = new BufferedOutputStream(target.openOutputStream());

				try {
					file.extractFile(header, out,
							new de.brirovio.unrar.CallBack() {
								public void callBack(int position) {
									// Each library callback forwards its position value, together
									// with a new FileAdapter for the entry, to the progress
									// display.
									ExtractDialog.this.signalFileOnGoing(
											new FileAdapter(entry), position);
								}
							});
				} catch (RarException e) {
					// Library errors are rethrown as IOException, which is what the CompressFile
					// contract declares.
					throw new IOException("Error when extracting RAR file "
							+ entry.getName() + ": " + e.getMessage());
				} catch (OutOfMemoryError e) {
					oomOccurred = true;
					throw new IOException("Error when extracting RAR file "
							+ entry.getName() + ": OutOfMemory");
				}

			} finally {
				if (out != null)
					out.close();

				if (oomOccurred) {
					System.gc();
				}
			}

		}

	}

	private class ZipWrapper implements CompressFile {

		private ZipFile file;

		private Iterator<?> entries;

		ZipWrapper(ZipFile file) {
			this.file = file;
		}

		@SuppressWarnings("unchecked")
		public void resetIterator() throws IOException {
			try {
				entries = file.getFileHeaders().iterator();
			} catch (ZipException e) {
				// initCause keeps the original ZipException attached to the IOException.
				throw (IOException) new IOException(
						"Error when read zip file headers for file: "
								+ file.getFile().getPath()).initCause(e);
			}
		}

		public boolean hasNext() {
			return entries.hasNext();
		}

		public EntryWrapper next() {
			net.lingala.zip4j.model.FileHeader entry = (net.lingala.zip4j.model.FileHeader) entries
					.next();
			return new ZipEntryWrapper(entry);
		}

		public void extract(final EntryWrapper entry, IFileWrapper target)
				throws IOException {
			net.lingala.zip4j.model.FileHeader fileHeader = (net.lingala.zip4j.model.FileHeader) entry
					.getContent();
			try {
				OutputStream fos = target.openOutputStream();
				BufferedOutputStream dest = new BufferedOutputStream(fos,
						Constants.BSIZE);

				// The entry's stream, which ZipFile opens with its own model, is copied here buffer by
				// buffer, so each buffer can report its progress.
				de.brirovio.unrar.CallBack callBack =
						new de.brirovio.unrar.CallBack() {
							public void callBack(int position) {
								ExtractDialog.this.signalFileOnGoing(
										new FileAdapter(entry), position);
							}
						};
				java.io.InputStream in = file.getInputStream(fileHeader);
				byte[] buffer = new byte[Constants.BSIZE];
				try {
					// The callback runs after each write with that chunk's byte count. Reads of 8
					// and then 2 bytes report 8 and then 2, not running totals.
					for (int n; (n = in.read(buffer)) != -1; callBack.callBack(n))
						dest.write(buffer, 0, n);
				} finally {
					// The output is closed before the input, and both are closed even when a read
					// or write fails.
					dest.close();
					in.close(); // also checks the CRC
				}
			} catch (ZipException e) {
				throw (IOException) new IOException("Error when extracting ZIP file " +entry.getName()+": ").initCause(e);
			}
		}

	}

}
