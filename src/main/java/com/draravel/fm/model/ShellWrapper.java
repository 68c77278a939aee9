/*
 * Presents a filesystem entry through java.io.File where that works, and through shell commands
 * run by ShellHelper where it does not. Name, type, size, permission and time are filled in
 * lazily: the first getter calls init(), which runs ls -l -a on the parent directory and parses
 * the matching line with the static init(parent, desc, wrapper). listFiles() uses the same line
 * parser to build one wrapper per listing line, and caches them for checkExist(). Symbolic links
 * resolve to a shell path, which shell commands on the entry use in place of the logical path.
 * File streams and equality use the logical path.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.draravel.fm.core.ShellHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *         Desc: Warning: this Class is poor performance and should use native
 *         file API as much as possible, and only when you can not access the
 *         file, use this instead.
 * 
 *         The format of shell item:
 * 
 *         <pre>
 *         drwxr-xr-x root     root              2013-07-12 01:01 .facebook_cache
 *         -rw-rw---- u0_a166  sdcard_rw     77876 2013-07-18 16:00 .welcome.xml
 *         <li>First Portion: drwxr-xr-x is the permission, begin with 'd' means folder 
 *         <li>Second Portion: root is the user name, users are listed in /data/system/packages.list
 *         <li>Third Portion: root is the user group
 *         <li>Fourth Portion: 2013-07-12 01:01 is the last modify time
 *         <li>Last Portion: .facebook_cache is the folder name
 *         </pre>
 */
public class ShellWrapper extends BaseFileWrapper {

	private String name;
	/**
	 * Stays true when no listing line matches this entry, so an unresolved entry is reported as a
	 * folder.
	 */
	private boolean isDirectory = true;
	private String path;
	private IFileWrapper parent;
	/**
	 * Each lazy getter runs init() until this is set, so the ls parse happens at most once per
	 * wrapper unless init() throws.
	 */
	private boolean initialized = false;
	/**
	 * Stays -1 when init() finds no matching line.
	 */
	private long lastModified = -1;
	private long length;
	private List<IFileWrapper> children;
	/**
	 * null means not yet computed, and -1 means the folder could not be listed; getChildrenSize()
	 * caches the count here.
	 */
	private Integer childrenSize = null;
	/**
	 * Tried first by createNewFile, delete, exists, mkdir, mkdirs and renameTo before any shell
	 * fallback.
	 */
	private File file;
	/**
	 * Shell-side location of this entry; when set, getShellPath() returns it instead of path.
	 */
	private String link;
	private String permission;

	/**
	 * Fixed at first use and used as "now" when guessing the year of dates listed without one.
	 */
	private static Date currentDate;
	/**
	 * Built once to learn whether the external storage directory itself resolves to another shell
	 * path.
	 */
	private static ShellWrapper externalStorage;

	/**
	 * Only for wrappers whose fields are filled by the static init(parent, desc, wrapper).
	 */
	private ShellWrapper() {

	}

	/**
	 * A null or empty path becomes the root "/".
	 */
	public ShellWrapper(String path) {
		this.path = path == null || path.length() == 0 ? "/" : path;
		this.file = new File(this.path);
	}

	// wraps a path in single quotes so the shell does not expand anything in it
	private static String shellQuote(String path) {
		// Each embedded quote becomes '\'' (close, escaped quote, reopen), so a'b is passed as
		// 'a'\''b'.
		return "'" + path.replace("'", "'\\''") + "'";
	}

	/**
	 * Lists the parent rather than the path itself, because ls -l on a folder prints its contents,
	 * not its own line.
	 */
	private void init() {
		if ("/".equals(path)) {
			isDirectory = true;
			name = "/";
		} else {

			// only parse link for the initial one
			if (link == null) {
				link = parsePossibleLink(path);
			}

			// Using the link means the parent listing is taken at the shell location, e.g. below a
			// remapped external storage folder.
			String realPath = link == null ? path : link;

			// For "/sdcard/a.txt" this gives name "a.txt" and parent "/sdcard"; for "/a" the
			// parent is empty and becomes "/".
			int index = realPath.lastIndexOf("/");
			name = realPath.substring(index + 1);
			String parent = realPath.substring(0, index);
			if (parent.length() == 0) {
				parent = "/";
			}

			ShellHelper.CommandResult commandResult = ShellHelper.INSTANCE.runWaitForWithResult("ls -l -a " + shellQuote(parent));

			if (commandResult.success() && commandResult.stdout != null) {
				String[] descs = commandResult.stdout.split("\n");

				try {
					for (int i = 0; i < descs.length; i++) {
						String desc = descs[i];
						if (desc == null || desc.trim().length() == 0) {
							continue;
						}
						// Skips the "total N" header that ls prints first.
						if (i == 0 && desc.startsWith("total")) {
							continue;
						}

						ShellWrapper wrapper = new ShellWrapper();

						// no link's size might be large and need to concatenate
						if (i < descs.length - 1) {
							// The next line is trial-parsed with a throwaway wrapper. If that
							// throws, the next line is treated as the tail of this one, appended,
							// and skipped via i++.
							String tryDesc = descs[i + 1];
							try {
								init(parent, tryDesc, new ShellWrapper());
							} catch (IllegalArgumentException e) {
								desc += tryDesc;
								i++;
							}
						}

						// Unlike listFiles(), a parse failure here is not skipped per line; it
						// reaches the catch below and aborts init().
						init(parent, desc, wrapper);

						// only copy information for link itself
						if (this.name.equals(wrapper.name) || (wrapper.link != null && wrapper.link.endsWith(this.name))) {
							this.permission = wrapper.permission;
							this.isDirectory = wrapper.isDirectory;
							this.lastModified = wrapper.lastModified;
							this.length = wrapper.length;

							// only override if it's not null
							if (wrapper.link != null) {
								this.link = wrapper.link;
							}

							this.file = wrapper.file;
							break;
						}

					}
				} catch (Throwable e) {
					// Wraps any failure with the full ls output so the bad line can be seen.
					throw new IllegalStateException("Error when parse shell output: \n" + commandResult.stdout, e);
				}
			}
		}

		// Guarantees a File object for later direct calls even on wrappers made by the private
		// constructor.
		if (file == null) {
			file = new File(path);
		}

		// Set even when ls fails, so a failed lookup is not retried and defaults are kept.
		initialized = true;
	}

	/**
	 * Parses one ls -l line into wrapper. IllegalArgumentException signals an unparseable line,
	 * which callers use to detect a wrapped continuation line.
	 */
	private static void init(String parent, String desc, ShellWrapper wrapper) throws IllegalArgumentException {
		// Trimming the slash keeps parent + "/" + name single-slashed; root "/" becomes "", giving
		// "/name".
		if (parent.endsWith("/")) {
			parent = parent.substring(0, parent.length() - 1);
		}

		int index = desc.indexOf(' ');
		if (index == -1) {
			throw new IllegalArgumentException("Unsupported permission format in desc: " + desc);
		}

		// The permission is the text before the first space, e.g. "drwxr-xr-x".
		wrapper.permission = desc.substring(0, index);
		char permChar = wrapper.permission.charAt(0);
		// Only 'b' and 'd' mark a folder; any other type letter is a file unless the link check
		// below changes it.
		switch (permChar) {
		case 's':
		case '-':
			wrapper.isDirectory = false;
			break;
		// may encounter some block special file
		case 'b':
		case 'd':
			wrapper.isDirectory = true;
			break;
		default:
			wrapper.isDirectory = false;
		}

		String subDesc = desc.substring(index + 1);

		// The date's index inside subDesc separates the owner/group/size text before it from the
		// name after it.
		DateTimeDesc dateTimeDesc = parseDateTimeDesc(subDesc);
		String timeDesc = dateTimeDesc.dateTimeDesc;
		wrapper.lastModified = dateTimeDesc.lastModified;
		String name = dateTimeDesc.name;
		index = dateTimeDesc.index;

		String link = null;
		// "sdcard -> /storage/x" gives name "sdcard". A relative target "data" under parent "/x"
		// becomes "/x/data".
		if (name.contains("->")) {
			String[] names = name.split("->");
			wrapper.name = names[0].trim();
			link = names[1].trim();
			// sure to concatenate relative path
			if (!link.startsWith("/")) {
				link = parent + "/" + link;
			}

			// only set link when we also concatenate
			// it can be regard as a optimization
			try {
				// Follows chains of links through further ls calls; a StackOverflowError from a
				// very long chain keeps the first-level target.
				wrapper.link = parseNestedLink(link);
			} catch (StackOverflowError e) {
				// if a lot of nested link
				wrapper.link = link;
			}
		} else {
			wrapper.name = name;
		}

		wrapper.path = parent + "/" + wrapper.name;
		wrapper.file = new File(wrapper.path);
		// For links, type comes from the local File when it is visible; otherwise the entry is
		// assumed to be a folder.
		if (link != null) {
			if (wrapper.file.exists()) {
				wrapper.isDirectory = wrapper.file.isDirectory();
			} else {
				wrapper.isDirectory = true;
			}
		}

		// Folders keep length 0, since the size column is not read for them.
		if (wrapper.isDirectory) {
			// return if it is a folder
			wrapper.initialized = true;
			return;
		}

		// No Link Shell (nexus 7):
		// drwx--x--x root root 2014-05-20 11:38 com.estrongs.android.pop
		// Link Shell:
		// lrwxrwxr-x root root 2014-03-04 00:30 sdcard_EXT -> /Removable/MicroSD

		// Analyze size, but ignore blocking special and file with link
		if (link == null && permChar != 's') {
			try {
				String rem = subDesc.substring(0, index);
				rem = rem.trim();
				if (rem.contains(" ")) {
					rem = rem.substring(rem.lastIndexOf(" ")).trim();
				}

				try {
					// A non-numeric size is logged and stored as 0 instead of rejecting the line.
					wrapper.length = Long.parseLong(rem);
				} catch (NumberFormatException e) {
					Log.e("com.draravel.fm", "Error when parsing file description: [" + desc + "] under folder [" + parent + "] with size: [" + rem + "]");
					wrapper.length = 0;
				}
			} catch (Exception e) {
				// Any other failure is rethrown as IllegalArgumentException, so callers treat the
				// line as unparseable.
				throw new IllegalArgumentException("Error when parsing size, index:" + index + " date: " + timeDesc + " desc: " + desc);
			}
		}

		wrapper.initialized = true;
	}

	/**
	 * When the external storage folder resolves to a different shell path, rewrites the matching
	 * prefix. With external "/sdcard" at shell path "/storage/x", "/sdcard/Music" becomes
	 * "/storage/x/Music". Returns null otherwise.
	 */
	private static String parsePossibleLink(String path) {
		String result = null;

		// in case that external storage is link by itself
		String external = Environment.getExternalStorageDirectory().getPath();
		// Excluding the external path itself stops recursion: building externalStorage calls
		// init(), which calls back here with that path.
		if (path != null && !path.equals(external)) {
			if (externalStorage == null) {
				externalStorage = new ShellWrapper(external);
			}

			if (externalStorage != null && !externalStorage.getPath().equals(externalStorage.getShellPath())) {
				if (path.startsWith(externalStorage.getPath())) {
					result = path.replaceFirst(externalStorage.getPath(), externalStorage.getShellPath());
				}
			}
		}

		return result;
	}

	private static String parseNestedLink(String link) {
		// Returns the deepest target reached. It recurses only when ls prints exactly one line
		// that starts with 'l', whose left side ends with the link's name and whose target
		// differs. Otherwise, including on errors, it returns link unchanged.
		ShellHelper.CommandResult commandResult = ShellHelper.INSTANCE.runWaitForWithResult("ls -l -a " + shellQuote(link));
		if (commandResult.success() && commandResult.stdout != null) {
			try {
				String[] descs = commandResult.stdout.split("\n");
				if (descs.length == 1) {
					String desc = descs[0];
					if (desc.startsWith("l") && desc.contains("->")) {
						// it is a link file
						int index = link.lastIndexOf("/");
						String name = link.substring(index + 1);
						String[] parts = desc.split("->");
						if (parts[0].trim().endsWith(name)) {
							if (!link.equals(parts[1].trim())) {
								return parseNestedLink(parts[1].trim());
							}
						}
					}
				}
			} catch (Exception e) {
				Log.e("com.draravel.fm", "Error when parse nested shell link: ", e);
			}
		}

		return link;
	}

	/**
	 * Must be called before the first lazy getter to take effect in place of parsePossibleLink,
	 * because init() parses only when link is null.
	 */
	public void setLink(String link) {
		this.link = link;
	}

	public static Date getCurrentDate() {
		if (currentDate == null) {
			currentDate = new Date();
		}
		return currentDate;
	}

	/**
	 * Result of date parsing: the matched date text, the trailing name, the date's start index in
	 * the parsed text, and epoch milliseconds.
	 */
	private static class DateTimeDesc {
		String dateTimeDesc;
		String name;
		int index;
		long lastModified;
	}

	private static DateTimeDesc parseDateTimeDesc(String desc) throws IllegalArgumentException {
		DateTimeDesc result = new DateTimeDesc();

		// firstly try as new Format:
		// drwx------ app_113  system              2013-07-20 16:20 Download

		Pattern p = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}");
		Matcher m = p.matcher(desc);
		if (m.find()) {
			result.dateTimeDesc = m.group(0);
			// The name is everything after the date, trimmed, so names containing spaces stay
			// whole.
			result.index = desc.indexOf(result.dateTimeDesc);
			result.name = desc.substring(result.index + result.dateTimeDesc.length()).trim();

			// Parsed in the device's default time zone, as SimpleDateFormat does unless told
			// otherwise.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
			try {
				result.lastModified = sdf.parse(result.dateTimeDesc).getTime();
			} catch (ParseException e1) {
				throw new IllegalArgumentException("Unsupported time format: " + result.dateTimeDesc);
			}
		} else {
			// try as the old Format:
			// -rwxrwxrwx 1 root sdcard_r      6835 Dec 15  2012 login.xml

			p = Pattern.compile("Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec");
			m = p.matcher(desc);
			if (m.find()) {
				boolean hasTime;
				try {
					String sMonth = m.group(0);
					int index = desc.indexOf(sMonth);
					result.index = index;
					String subString = desc.substring(index + sMonth.length()).trim();

					// After the month come a day token and a time-or-year token, and the rest is
					// the name. "Dec 15  2012 login.xml" gives day "15", "2012" and name
					// "login.xml"; trim absorbs the double space.
					index = subString.indexOf(' ');
					String sDate = subString.substring(0, index);
					subString = subString.substring(index).trim();

					index = subString.indexOf(' ');
					String sTime = subString.substring(0, index);
					result.name = subString.substring(index).trim();

					result.dateTimeDesc = sMonth + " " + sDate + " " + sTime;

					// A colon means a time was printed instead of a year, so the year has to be
					// inferred.
					hasTime = sTime.contains(":");
				} catch (Exception e) {
					throw new IllegalArgumentException("Error when iterate time format: " + desc, e);
				}

				if (hasTime) {
					// MMM dd HH:mm
					SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm", Locale.US);
					try {
						Date date = sdf.parse(result.dateTimeDesc);
						// The parsed date has no year, so it takes the current year, minus one
						// when its month lies after the current month. If now is March, "Nov 02
						// 10:15" goes to the previous year.
						int month = date.getMonth();
						int year = getCurrentDate().getYear();
						if (month > getCurrentDate().getMonth()) {
							year--; // minus one year
						}
						date.setYear(year);
						result.lastModified = date.getTime();
					} catch (ParseException e1) {
						throw new IllegalArgumentException("Unsupported time format: " + result.dateTimeDesc);
					}
				} else {
					// MMM dd yyyy
					SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy", Locale.US);
					try {
						result.lastModified = sdf.parse(result.dateTimeDesc).getTime();
					} catch (ParseException e1) {
						throw new IllegalArgumentException("Unsupported time format: " + result.dateTimeDesc);
					}
				}
			} else {
				// Neither format matched, so callers treat the line as unparseable.
				throw new IllegalArgumentException("No matched date descrition found in desc: " + desc);
			}
		}

		return result;
	}

	/**
	 * Reports access without checking; operations try File and then the shell.
	 */
	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public boolean canWrite() {
		return true;
	}

	@Override
	public boolean createNewFile() {
		try {
			// A false result, for example on an existing file or a denied path, also falls through
			// to the shell.
			if (file != null) {
				if (file.createNewFile()) {
					return true;
				}
			}
		} catch (IOException e) {

		}
		// Shell fallback. An IOException from File is ignored. echo creates the file holding a
		// single newline; noclobber (set -C) makes it fail on an existing file.
		return ShellHelper.INSTANCE.runWaitFor("(set -C; echo \"\" > " + shellQuote(getShellPath()) + ")");
	}

	@Override
	public boolean delete() {
		// rmdir in the shell fallback, like File.delete, fails on a non-empty folder.
		if (file != null && file.delete()) {
			return true;
		}

		return isDirectory() ? ShellHelper.INSTANCE.runWaitFor("rmdir " + shellQuote(getShellPath())) : ShellHelper.INSTANCE.runWaitFor("rm " + shellQuote(getShellPath()));
	}

	@Override
	public boolean exists() {
		if (file != null && file.exists()) {
			return true;
		}

		// The result is the exit status of ls on the shell path.
		return ShellHelper.INSTANCE.runWaitFor("ls " + shellQuote(getShellPath()));
	}

	@Override
	public Object getContent() {
		// renameTo() checks a target's content with instanceof File to decide whether a direct
		// File rename is possible.
		return file;
	}

	@Override
	public String getName() {
		if (!initialized) {
			init();
		}
		return name;
	}

	@Override
	public IFileWrapper getParentFile() {
		// Derived from the path text alone and cached, without running init().
		if (hasParent()) {
			if (parent == null) {
				int index = path.lastIndexOf("/");
				String parent = path.substring(0, index);
				if (parent.length() == 0) {
					parent = "/";
				}
				this.parent = new ShellWrapper(parent);
			}
			return parent;
		} else {
			return null;
		}
	}

	@Override
	public String getPath() {
		return path;
	}

	public String getShellPath() {
		if (!initialized) {
			init();
		}
		return link == null ? getPath() : link;
	}

	@Override
	public boolean isDirectory() {
		if (!initialized) {
			init();
		}
		return isDirectory;
	}

	@Override
	public boolean isHidden() {
		if (!initialized) {
			init();
		}
		return name != null && name.startsWith(".");
	}

	@Override
	public long lastModified() {
		if (!initialized) {
			init();
		}
		return lastModified;
	}

	@Override
	public void setLastModified(long miliseconds) {
		// File only, with failures swallowed and no shell fallback.
		try {
			if (file != null) {
				file.setLastModified(miliseconds);
			}
		} catch (Throwable e) {

		}
	}

	@Override
	public long length() {
		if (!initialized) {
			init();
		}
		return length;
	}

	/**
	 * Lists at the shell path but builds children from the logical path. With path "/sdcard" and
	 * link "/storage/x", child "a" gets path "/sdcard/a" and link "/storage/x/a".
	 */
	@Override
	public IFileWrapper[] listFiles() {
		if (!initialized) {
			init();
		}

		ShellHelper.CommandResult commandResult = ShellHelper.INSTANCE.runWaitForWithResult("ls -l -a " + shellQuote(getShellPath()));

		// Replaced on every call; checkExist() reads whatever the last call left here.
		children = new ArrayList<IFileWrapper>();
		// Unlike init(), this does not check success(), so any output is parsed.
		if (commandResult.stdout != null) {
			String[] descs = commandResult.stdout.split("\n");

			try {
				for (int i = 0; i < descs.length; i++) {
					String desc = descs[i];

					if (desc == null || desc.trim().length() == 0) {
						continue;
					}
					if (i == 0 && desc.startsWith("total")) {
						continue;
					}

					ShellWrapper wrapper = new ShellWrapper();

					// no link's size might be large and need to concatenate
					if (i < descs.length - 1) {
						String tryDesc = descs[i + 1];
						try {
							init(path, tryDesc, new ShellWrapper());
						} catch (IllegalArgumentException e) {
							desc += tryDesc;
							i++;
						}
					}

					try {
						// A bad line is logged and skipped rather than aborting the listing.
						init(path, desc, wrapper);
					} catch (IllegalArgumentException e) {
						Log.e("com.draravel.fm", "Error when parsing file description: " + desc, e);
						continue;
					}

					// getName() does not rerun init() here, because the static parser already
					// marked the child initialized.
					if (".".equals(wrapper.getName()) || "..".equals(wrapper.getName())) {
						continue;
					}

					// Computing the count now lets asyncLoad() answer for each child folder.
					if (wrapper.isDirectory()) {
						// reach children size for first level directories only
						wrapper.getChildrenSize();
					}

					if (wrapper.link == null && this.link != null) {
						wrapper.link = this.link + "/" + wrapper.name;
					}

					children.add(wrapper);
				}
			} catch (Throwable e) {
				throw new IllegalStateException("Error when parse shell output: \n" + commandResult.stdout, e);
			}
		}

		return children.toArray(new ShellWrapper[children.size()]);
	}

	@Override
	public boolean checkExist(Context context, String name) {
		if (children != null) {
			List<IFileWrapper> files = new ArrayList<IFileWrapper>();
			files.addAll(children);
			for (IFileWrapper temp : files) {
				if (name.equals(temp.getName())) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public boolean mkdir() {
		if (file != null) {
			if (file.mkdir()) {
				return true;
			}
		}

		return ShellHelper.INSTANCE.runWaitFor("mkdir " + shellQuote(getShellPath()));
	}

	@Override
	public boolean mkdirs() {
		if (file != null) {
			if (file.mkdirs()) {
				return true;
			}
		}
		return ShellHelper.INSTANCE.runWaitFor("mkdir -p " + shellQuote(getShellPath()));
	}

	@Override
	public InputStream openInputStream() throws IOException {
		// Opens the logical path directly, with no shell fallback; IOException reaches the caller.
		return new FileInputStream(path);
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		return new FileOutputStream(path);
	}

	@Override
	public boolean renameTo(IFileWrapper target) {
		boolean result = false;

		// A direct rename is tried only when the target exposes a File. Otherwise, or when it
		// fails, mv runs with the target's shell path when the target is a ShellWrapper.
		if (target.getContent() instanceof File) {
			if (file != null) {
				File to = (File) target.getContent();
				result = file.renameTo(to);
			}
		}

		// try to use root
		if (!result) {
			String targetPath = target instanceof ShellWrapper ? ((ShellWrapper) target).getShellPath() : target.getPath();
			result = ShellHelper.INSTANCE.runWaitFor("mv " + shellQuote(getShellPath()) + " " + shellQuote(targetPath));
		}

		return result;
	}

	@Override
	public void toLocalFile(Context context, IFileWrapper.CallBack callBack) {
		// The path is already local, so the callback runs at once with a file Uri.
		File file = new File(path);
		callBack.callBack(Uri.fromFile(file), file);
	}

	@Override
	public boolean hasParent() {
		return !"/".equals(path);
	}

	@Override
	public int getChildrenSize() {
		// The count comes from File.list() and only for folders that isReadable() accepts;
		// anything else caches -1.
		if (childrenSize == null) {
			if (isReadable()) {
				String[] files = this.file.list();
				if (files != null) {
					childrenSize = files.length;
				}
			}

			// can not list file, mark it as invalidate folder
			if (childrenSize == null) {
				childrenSize = -1;
			}
		}
		return childrenSize.intValue();
	}

	/**
	 * True only when the file exists, is not a link, and others may read it. At index 7,
	 * "drwxr-xr-x" has 'r' and passes, while "drwxrwx---" has '-' and fails. A null permission
	 * throws, which is caught and gives false.
	 */
	private boolean isReadable() {
		try {
			if (file != null) {
				if (!file.exists()) {
					return false;
				}
			}
			// ignore links
			if (getPermission().startsWith("l")) {
				return false;
			}
			// permission example: drwxr--x--x, here is the format:
			// regular_file(y/n)[rwx][rwx][rwx]space
			// if there is 'r' in the third group after permission flags
			switch (getPermission().charAt(7)) {
			case 'r':
				return true;
			}
		} catch (Throwable e) {

		}
		return false;
	}

	@Override
	public boolean asyncLoad() {
		// False until getChildrenSize() has run, then true above 200 children.
		return childrenSize != null && childrenSize.intValue() > 200;
	}

	@Override
	public String getPermission() {
		if (!initialized) {
			init();
		}
		return permission;
	}

	@Override
	public boolean validateIntegrity() {
		return false;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o instanceof ShellWrapper) {
			return path.equals(((ShellWrapper) o).getPath());
		}
		return false;
	}

	@Override
	public String toString() {
		return path;
	}

}
