/*
 * Runs commands through one long-lived "su" process, writing to its stdin and reading its stdout
 * and stderr, and builds root file operations on top of that. After each batch of commands, run
 * echoes an end marker to each stream, so getStreamLines can read a stream up to that marker
 * without waiting for the process to exit. runWaitForWithResult ties these steps together under a
 * lock and counts a batch as successful when stderr carried nothing but whitespace. canSU and
 * mount cache their outcome and call dispose on failure, which drops the process so the next
 * command starts a fresh shell.
 */
package com.draravel.fm.core;

import android.os.Environment;
import android.util.Log;

import com.draravel.fm.model.FileWrapper;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.ShellWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShellHelper {
	/**
	 * Shared single instance; the constructor is private, so all callers share one shell process
	 * and its cached state.
	 */
	public static ShellHelper INSTANCE = new ShellHelper();
	/**
	 * End marker echoed after each batch; any output line ending in this text stops the read of
	 * that stream at that point.
	 */
	private static final String EOF = "--EOF--";

	/**
	 * Started lazily by run; null until then and again after dispose.
	 */
	private Process process;
	private BufferedWriter writer;
	private BufferedReader stdoutReader, stderrReader;
	/**
	 * Filled by parseMounts on its first call and not refreshed afterwards.
	 */
	private List<MountInfo> mounts;
	/**
	 * Null means not yet determined; mounted holds the outcome of the most recent mount call.
	 */
	private Boolean mounted, can_su;

	private ShellHelper() {

	}

	class MountInfo {
		String device, dir, vfstype;
	}

	/**
	 * Checks root access once by running "id" through the su shell and caches the answer in
	 * can_su, so later calls run nothing. A failed check disposes the shell so that a later
	 * command spawns a new su.
	 */
	public boolean canSU() {
		if (can_su == null) {
			CommandResult result = runWaitForWithResult("id");

			StringBuilder out = new StringBuilder();
			if (result.stdout != null)
				out.append("[").append(result.stdout).append("] ; ");
			if (result.stderr != null)
				out.append("[").append(result.stderr).append("]");
			Log.i("com.draravel.fm", "canSU() su[" + result.exit_value + "]: " + out);

			// success() needs exit_value 0, which is set only when stderr was empty or whitespace;
			// an exception while starting su leaves exit_value null, so this is false.
			can_su = result.success();

			if (!can_su)
				dispose();
		}

		return can_su;
	}

	/**
	 * Reads /proc/mounts once and keeps the entries whose mount point is exactly "/" or "/system";
	 * the space-separated fields of each line give device, mount point and filesystem type in that
	 * order.
	 */
	private List<MountInfo> parseMounts() throws IOException {
		if (mounts == null) {
			mounts = new ArrayList<MountInfo>();

			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader("/proc/mounts"));
				for (String line; (line = reader.readLine()) != null;) {
					String[] parts = line.split(" ");

					String path = parts[1];
					if ("/".equals(path) || "/system".equals(path)) {
						MountInfo info = new MountInfo();
						info.dir = path;
						info.device = parts[0];
						info.vfstype = parts[2];

						mounts.add(info);
					}

					// Stops at the second match, whichever entries those are; two lines for "/"
					// would fill the list without "/system".
					if (mounts.size() == 2)
						break;
				}
			} finally {
				if (reader != null)
					reader.close();
			}
		}
		return mounts;
	}

	/**
	 * Remounts the entries from parseMounts read-write or read-only in one batch, e.g. "mount -o
	 * remount,rw <device> /system". mounted is reset to false first, so an exception or any stderr
	 * output leaves it false and disposes the shell.
	 */
	public boolean mount(boolean writable) {
		mounted = false;

		try {
			String flag = writable ? "rw" : "ro";

			// With no matching mounts the batch holds only the end-marker echoes, which succeed.
			List<MountInfo> mounts = parseMounts();
			List<String> cmdList = new ArrayList<String>();
			for (MountInfo info : mounts) {
				cmdList.add("mount -o remount," + flag + " " + info.device + " " + info.dir);
			}
			CommandResult result = runWaitForWithResult(cmdList.toArray(new String[cmdList.size()]));

			if (result.success()) {
				mounted = true;
			} else {
				Log.e("com.draravel.fm", "Error when mounting system folders: " + result.stderr);
			}
		} catch (Exception e) {
			Log.e("com.draravel.fm", "Error when mounting system folders: ", e);
		}

		if (!mounted)
			dispose();

		return mounted;
	}

	/**
	 * Null until mount has been called, then the result of the latest call.
	 */
	public final Boolean getMounted() {
		return mounted;
	}

	/**
	 * Copies a file with dd inside the root shell and, if asked, applies the source's permission
	 * bits to the target with chmod. Both wrappers must hold a File as content; other wrappers are
	 * rewrapped by path so that shell paths and permission strings are available. The command
	 * result is ignored: success means the target exists and a new ShellWrapper of it reports the
	 * same length as the source.
	 */
	public boolean copyFileByShell(IFileWrapper fromFile, IFileWrapper toFile, boolean changePermission) {
		if (!(fromFile.getContent() instanceof File) || !(toFile.getContent() instanceof File))
			return false;

		List<String> cmds = new ArrayList<String>();
		if (!(fromFile instanceof ShellWrapper)) {
			fromFile = new ShellWrapper(fromFile.getPath());
		}

		if (!(toFile instanceof ShellWrapper)) {
			toFile = new ShellWrapper(toFile.getPath());
		}

		String fromPath = ((ShellWrapper) fromFile).getShellPath();
		String toPath = ((ShellWrapper) toFile).getShellPath();

		cmds.add("dd if=" + quoteArg(fromPath) + " of=" + quoteArg(toPath) + " bs=512k");

		// copy the permission
		if (changePermission) {
			// remove the first character
			String permission = ((ShellWrapper) fromFile).getPermission();
			// Expects an ls-style string such as "-rwxr-xr-x"; dropping the type character leaves
			// nine mode characters, "rwxr-xr-x".
			if (permission != null && permission.length() == 10) {
				permission = permission.substring(1);
				cmds.add(getChangePermissionCommand(permission, (ShellWrapper) toFile));
			}
		}

		runWaitForWithResult(cmds.toArray(new String[cmds.size()]));

		// check
		return toFile.exists() && new ShellWrapper(toFile.getPath()).length() == fromFile.length();
	}

	/**
	 * Writes bytes to a location that needs root: they are saved to a same-named temporary file in
	 * the app cache folder, which is then copied over with copyFileByShell without permissions.
	 * Only ShellWrapper targets are accepted.
	 */
	public boolean saveFileByShell(byte[] bytes, IFileWrapper toFile) {
		if (!(toFile instanceof ShellWrapper))
			return false;

		boolean saved = false;
		File cacheFolder = FileHelper.getCacheFolder();
		if (!cacheFolder.exists())
			cacheFolder.mkdirs();
		File tmpFile = new File(cacheFolder, toFile.getName());

		try {
			IFileWrapper fromFile = new FileWrapper(tmpFile);
			fromFile.saveFile(new ByteArrayInputStream(bytes), bytes.length,
					Constants.INTERVAL, null);

			saved = copyFileByShell(fromFile, toFile, false);
		} catch (IOException e) {
			return false;
		} finally {
			// Runs on every path, including the IOException return, so the temporary copy is
			// removed each time.
			tmpFile.delete();
		}

		return saved;
	}

	public InputStream readFileByShell(IFileWrapper file) {
		if (!(file instanceof ShellWrapper))
			return null;

		// Output is rebuilt line by line, so original line endings are not preserved.
		if (file.length() > 50 * 1024) { // only read files up to 50K
			return null;
		}

		// Output comes from getStreamLines, so the result is null for non-shell wrappers, for
		// files over 51200 bytes, when stderr had output, or when cat printed nothing.
		CommandResult result = runWaitForWithResult("cat " + quoteArg(((ShellWrapper) file).getShellPath()));
		if (result.success()) {
			// An empty file makes stdout null, so it also yields null rather than an empty stream.
			String content = result.stdout;
			if (content != null) {
				try {
					return new ByteArrayInputStream(content.getBytes(Constants.ENCODING));
				} catch (UnsupportedEncodingException e) {
					// do nothing
				}
			}
		}

		return null;
	}

	/**
	 * Turns nine permission characters into chmod digits: each group of three sums r=4, w=2, x=1,
	 * and any other character adds 0. For "rwxr-x---", p becomes {7,5,0} and the command is "chmod
	 * 750 '<path>'". Input longer than nine characters would index past p. The digits are joined
	 * as a decimal number, so {0,4,4} gives "44", which chmod reads as 044.
	 */
	public static String getChangePermissionCommand(String permission, ShellWrapper targetFile) {
		int[] p = new int[3];

		for (int i = 0; i < permission.length(); i++) {
			char c = permission.charAt(i);
			int n = 0;

			switch (c) {
				case 'x':
					n = 1;
					break;
				case 'w':
					n = 2;
					break;
				case 'r':
					n = 4;
					break;
			}
			p[i / 3] += n;
		}

		int mod = p[0] * 100 + p[1] * 10 + p[2];

		return "chmod " + Integer.toString(mod) + " " + quoteArg(targetFile.getShellPath());
	}

	/**
	 * Wraps the argument in single quotes for the shell and turns each embedded quote into '\''
	 * (close, escaped quote, reopen); for example, it's becomes 'it'\''s'.
	 */
	private static String quoteArg(String arg) {
		return "'" + arg.replace("'", "'\\''") + "'";
	}

	/**
	 * True only for shell wrappers whose ten-character permission string starts with 'd' or '-'
	 * (directory or regular file) and whose path does not begin with the external storage path.
	 */
	public static boolean canChangePermission(IFileWrapper file) {
		boolean result = false;

		if (file instanceof ShellWrapper) {
			String permission = file.getPermission();
			if (permission != null && permission.length() == 10) {
				char c = permission.charAt(0);
				if (c == 'd' || c == '-') {
					String path = file.getPath();
					String sdcard = Environment.getExternalStorageDirectory().getPath();
					if (!path.startsWith(sdcard)) {
						result = true;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Starts su on first use, with a writer and readers on its streams in Constants.ENCODING, then
	 * writes each command as its own line and appends two end-marker echoes, to stderr first and
	 * then to stdout, before flushing.
	 */
	private void run(String[] cmds) throws Exception {
		if (process == null) {
			process = Runtime.getRuntime().exec("su");
			writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(),
					Constants.ENCODING));
			stdoutReader = new BufferedReader(new InputStreamReader(process.getInputStream(),
					Constants.ENCODING));
			stderrReader = new BufferedReader(new InputStreamReader(process.getErrorStream(),
					Constants.ENCODING));
		}

		for (String cmd : cmds) {
			writer.write(cmd + "\n");
		}
		// Without these markers the readers would block, because the shell keeps its streams open
		// between batches.
		writer.write("echo " + EOF + " 1>&2\n");
		writer.write("echo " + EOF + "\n");
		writer.flush();
	}

	/**
	 * Reads lines until the end marker and returns them joined with "\n", or null when the marker
	 * is the first line, meaning the stream had no output. Read errors are logged, and whatever
	 * was gathered so far is returned.
	 */
	private String getStreamLines(BufferedReader br) {
		StringBuffer out = null;
		String line;
		try {
			while ((line = br.readLine()) != null) {
				if (out == null) {
					if (EOF.equals(line.trim())) {
						break;
					}
					out = new StringBuffer();
				} else {
					out.append("\n");
				}

				// Output without a final newline puts the marker at the end of its last line.
				if (line.trim().endsWith(EOF)) {
					// For example, "hello--EOF--" keeps "hello".
					out.append(line.substring(0, line.lastIndexOf(EOF)));
					break;
				}

				out.append(line);
			}
		} catch (Exception e) {
			Log.e("com.draravel.fm", e.getMessage());
		}
		return out == null ? null : out.toString();
	}

	public boolean runWaitFor(String cmd) {
		return runWaitFor(new String[] { cmd });
	}

	public boolean runWaitFor(String[] cmds) {
		return runWaitForWithResult(cmds).success();
	}

	/**
	 * Synchronized so that batches from different threads cannot interleave on the shared streams.
	 * stdout is read fully before stderr. The exit value is derived rather than read from the
	 * process: 0 when stderr is null or whitespace only, 1 otherwise, and null when an exception
	 * occurs, such as su failing to start.
	 */
	public synchronized CommandResult runWaitForWithResult(String[] cmds) {
		Integer exit_value = null;
		String stdout = null, stderr = null;
		try {
			run(cmds);

			stdout = getStreamLines(stdoutReader);
			stderr = getStreamLines(stderrReader);

			boolean success = true;
			if (stderr != null) {
				boolean emptyErr = stderr.replaceAll("\r", "").replaceAll("\n", "").trim().length() == 0;
				success = emptyErr;
			}

			exit_value = success ? 0 : 1;

			if (exit_value != 0) {
				Log.e("com.draravel.fm", "Error when executing commands: " + Arrays.toString(cmds)
						+ " result: "
						+ stderr);
			}
		} catch (Exception e) {
			Log.e("com.draravel.fm", "runWaitForWithResult " + e.toString());
		}
		return new CommandResult(exit_value, stdout, stderr);
	}

	public CommandResult runWaitForWithResult(String cmd) {
		return runWaitForWithResult(new String[] { cmd });
	}

	/**
	 * Closes the streams and destroys the su process, ignoring errors; clearing process makes the
	 * next run start a new shell with new streams.
	 */
	public synchronized void dispose() {
		if (writer != null)
			try {
				writer.close();
			} catch (IOException e) {
				// do nothing
			}

		if (stdoutReader != null)
			try {
				stdoutReader.close();
			} catch (IOException e) {
				// do nothing
			}

		if (stderrReader != null)
			try {
				stderrReader.close();
			} catch (IOException e) {
				// do nothing
			}

		if (process != null) {
			try {
				process.destroy();
			} catch (Throwable e) {
				// do nothing
			}
			process = null;
		}
	}

	/**
	 * Outcome of one batch; stdout and stderr are null when that stream produced no output before
	 * the marker.
	 */
	public class CommandResult {
		public final Integer exit_value;
		public final String stdout;
		public final String stderr;

		CommandResult(Integer exit_value_in, String stdout_in, String stderr_in) {
			exit_value = exit_value_in;
			stdout = stdout_in;
			stderr = stderr_in;
		}

		CommandResult(Integer exit_value_in) {
			this(exit_value_in, null, null);
		}

		public boolean success() {
			// A null exit value, left when an exception occurred, counts as failure.
			return exit_value != null && exit_value == 0;
		}
	}
}
