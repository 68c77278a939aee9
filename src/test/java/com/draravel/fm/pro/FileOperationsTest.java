/*
 * Robolectric tests drive FileManager through its toolbar and long-press menus with the Ui helper,
 * then check each result on disk, in a dialog, a toast, a notification or a started intent. Every
 * test gets a fresh temporary tree built in setUp, and setUp also resets the Clipboard and
 * MultiSelectionHelper singletons, which outlive any one activity. Helpers chain in a fixed way:
 * menu long-presses a row and pick chooses an Action by its label, multi turns on multi-selection
 * and taps rows, pasteInTo opens "to" and presses Paste, and back waits until root is current
 * again. Background work is awaited with Ui.waitFor on a condition. The static helpers are also
 * imported by other test classes.
 */
package com.draravel.fm.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.fm.Ui;
import com.draravel.fm.action.Action;
import com.draravel.fm.core.Clipboard;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.MultiSelectionHelper;
import com.draravel.fm.core.ShellHelper;
import com.draravel.fm.dialog.FileDetailsDialog;
import com.draravel.fm.dialog.NewNameDialog;
import com.draravel.fm.dialog.OpenAsDialog;
import com.draravel.fm.dialog.OverrideDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * File operations started from the main screen (toolbar, context menu), read back on disk or in
 * the intents: paste, delete, rename and create, details, permissions, share and open.
 */
@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {
	/**
	 * A new folder for each test; its root is the folder every test opens the main screen on.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * root holds a.txt (1 byte), b.txt (2 bytes), the paste target "to" and the folder d; d holds
	 * x.txt (3 bytes) and sub/y.txt (2 bytes), the sizes the details test adds up.
	 */
	private File root, to, d;
	private FileManager fm;

	@Before
	public void setUp() throws Exception {
		// The clipboard is a singleton that survives between tests, so a copy left by an earlier
		// test could otherwise be pasted here.
		Clipboard.getInstance().clear();
		// changeSelectionMode toggles the mode, so it is called only when multi-selection is on,
		// which always leaves it off.
		if (MultiSelectionHelper.getInstance().isMultiSelection())
			MultiSelectionHelper.getInstance().changeSelectionMode();
		root = tmp.getRoot();
		to = tmp.newFolder("to");
		// newFolder("d", "sub") makes both levels and returns sub, so its parent is d.
		d = tmp.newFolder("d", "sub").getParentFile();
		write(f("a.txt"), "A");
		write(f("b.txt"), "BB");
		write(new File(d, "x.txt"), "xyz");
		write(new File(d, "sub/y.txt"), "yy");
	}

	@Test
	public void copyCutAndPasteOfOneAndSeveralAskOnClash() throws Exception {
		// to/a.txt makes the first paste of a.txt clash; to_old is a sibling whose name begins
		// with "to", used at the end.
		write(new File(to, "a.txt"), "old");
		f("to_old").mkdir();
		fm = Ui.start(root);
		menu("a.txt", R.string.copy);
		pasteInTo();
		// A clash with a single item asks for a new name; the clash with several items below shows
		// an OverrideDialog instead.
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask instanceof NewNameDialog);
		edit(ask, R.id.name).setText("a2.txt");
		click(ask, R.id.button1);
		// The copy under the new name holds the source text, and to/a.txt keeps "old" until the
		// next step.
		Ui.waitFor(() -> "A".equals(read(new File(to, "a2.txt"))));

		back();
		multi("a.txt", "b.txt");
		press(R.string.copy);
		pasteInTo();
		Ui.waitFor(() -> ShadowDialog.getLatestDialog() instanceof OverrideDialog);
		click(ShadowDialog.getLatestDialog(), R.id.button1);
		Ui.waitFor(() -> "A".equals(read(new File(to, "a.txt"))) && "BB".equals(read(new File(to, "b.txt"))));

		back();
		// Cut moves the whole folder: the source must vanish and d must be listed in "to", the
		// folder shown after the paste.
		menu("d", R.string.cut);
		pasteInTo();
		Ui.waitFor(() -> !d.exists() && Ui.names(fm).contains("d"));
		assertEquals("yy", read(new File(to, "d/sub/y.txt")));

		// a folder pastes into a sibling whose name begins with its own, but not into itself
		back();
		// This copy of "to" also carries d, moved into it above, so the check reaches down to
		// to_old/to/d/sub/y.txt.
		menu("to", R.string.copy);
		Ui.tap(fm, "to_old");
		press(R.string.paste);
		Ui.waitFor(() -> "yy".equals(read(new File(root, "to_old/to/d/sub/y.txt"))));
		back();
		menu("to", R.string.copy);
		pasteInTo();
		// Earlier OverrideDialogs may still be the latest dialog, so the wait also needs this one
		// showing before its message is read.
		Ui.waitFor(() -> ShadowDialog.getLatestDialog() instanceof OverrideDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(fm.getString(R.string.subfloder_error), text(ShadowDialog.getLatestDialog(), R.id.desc));
		click(ShadowDialog.getLatestDialog(), R.id.button1);
		// Confirming the refusal creates nothing inside "to".
		Ui.idle();
		assertFalse(new File(to, "to").exists());
	}

	@Test
	public void pasteInTheBackgroundIsCancelledFromItsNotification() throws Exception {
		// a pipe is a source that lasts as long as the test feeds it
		assertEquals(0, new ProcessBuilder("mkfifo", f("pipe").getPath()).start().waitFor());
		fm = Ui.start(root);
		multi("pipe", "b.txt");
		press(R.string.copy);
		pasteInTo();
		// The progress dialog of the paste just started.
		Dialog progress = ShadowDialog.getLatestDialog();
		// Opening a FIFO for writing blocks until a reader opens it, so this returns only once the
		// copy is reading the pipe.
		FileOutputStream out = new FileOutputStream(f("pipe"));
		out.write(new byte[100]);
		// 100 bytes landed in the target: the copy is under way and now blocked on the pipe.
		Ui.waitFor(() -> new File(to, "pipe").length() == 100);
		// button3 moves the paste to the background, which posts the notification read below.
		click(progress, R.id.button3);

		NotificationManager nm = (NotificationManager) fm.getSystemService(Context.NOTIFICATION_SERVICE);
		// The intent saved in the notification's PendingIntent, which starts NotificationActivity.
		Intent cancel = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		Robolectric.buildActivity(NotificationActivity.class, cancel).setup().get().findViewById(R.id.ok).performClick();
		// Feeding and closing the pipe lets a copy blocked reading it return; the wait then
		// expects the partial file removed and the dialog gone.
		out.write(new byte[100]);
		out.close();
		Ui.waitFor(() -> !new File(to, "pipe").exists() && !progress.isShowing());
		// b.txt comes after the pipe in the selection, so after the cancel it is never copied.
		assertFalse(new File(to, "b.txt").exists());
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void deleteOneAndSeveralAfterConfirmation() throws Exception {
		fm = Ui.start(root);
		menu("a.txt", R.string.delete);
		click(ShadowDialog.getLatestDialog(), R.id.button1);
		// The row must leave the list and the file the disk.
		Ui.waitFor(() -> !Ui.names(fm).contains("a.txt") && !f("a.txt").exists());

		// A folder with a nested folder and files is removed whole after one confirmation.
		multi("b.txt", "d");
		press(R.string.delete);
		click(ShadowDialog.getLatestDialog(), R.id.button1);
		Ui.waitFor(() -> !d.exists() && !f("b.txt").exists());
	}

	@Test
	public void renameCreateFolderAndFileRefusingAnExistingName() throws Exception {
		fm = Ui.start(root);
		// Rename keeps the content under the new name and leaves no file under the old one.
		menu("a.txt", R.string.rename);
		name("c.txt");
		Ui.waitFor(() -> Ui.names(fm).contains("c.txt"));
		assertEquals("A", read(f("c.txt")));
		assertFalse(f("a.txt").exists());

		create(R.string.folder);
		name("newdir");
		Ui.waitFor(() -> f("newdir").isDirectory());
		create(R.string.file);
		// b.txt already exists, so OK is disabled while that name is typed; name() below replaces
		// it in the same dialog.
		edit(ShadowDialog.getLatestDialog(), R.id.name).setText("b.txt");
		assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.button1).isEnabled());
		name("new.txt");
		Ui.waitFor(() -> f("new.txt").isFile());

		// a name taken after the dialog checked it is refused when the file is made
		create(R.string.file);
		// The name is free when typed, so OK stays enabled; the file is then made on disk before
		// OK is clicked.
		edit(ShadowDialog.getLatestDialog(), R.id.name).setText("late.txt");
		write(f("late.txt"), "L");
		click(ShadowDialog.getLatestDialog(), R.id.button1);
		// Creation fails with a toast, and the file made meanwhile keeps its content "L".
		Ui.waitFor(() -> fm.getString(R.string.operation_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("L", read(f("late.txt")));
	}

	@Test
	public void detailsOfFileFolderAndSeveral() throws Exception {
		fm = Ui.start(root);
		menu("b.txt", R.string.details);
		Dialog file = ShadowDialog.getLatestDialog();
		// The digest is computed in the background, so the test waits for the fixed value expected
		// for b.txt's content.
		Ui.waitFor(() -> "9d3d9048db16a7eee539e93e3618cbe7".equals(text(file, R.id.md5)));
		assertTrue(text(file, R.id.size).contains("2"));
		// The path field shows the folder holding the file, not the file's own path.
		assertEquals(root.getPath(), text(file, R.id.path));
		assertTrue(text(file, R.id.modified).length() > 0);
		click(file, R.id.button1);

		// one dialog shown again for another file (as the search screen does): the sum of the
		// hash left running, here on a pipe, does not replace the new file's
		assertEquals(0, new ProcessBuilder("mkfifo", f("pipe").getPath()).start().waitFor());
		FileDetailsDialog reused = new FileDetailsDialog(fm);
		// Showing the dialog on a FIFO starts a hash that blocks reading it.
		reused.setInput(FileHelper.toFile(fm, f("pipe").getPath()));
		reused.show();
		// Opening the writer returns only once the hash thread has the pipe open, so that hash is
		// surely running.
		FileOutputStream out = new FileOutputStream(f("pipe"));
		reused.dismiss();
		Ui.idle();
		// The same dialog is given b.txt while the pipe's hash still waits.
		reused.setInput(FileHelper.toFile(fm, f("b.txt").getPath()));
		reused.show();
		Ui.waitFor(() -> "9d3d9048db16a7eee539e93e3618cbe7".equals(text(reused, R.id.md5)));
		// Closing the pipe gives the old hash end of file so it finishes; joining every thread
		// named "MD5 Thread" waits until its result is posted.
		out.close();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if ("MD5 Thread".equals(t.getName()))
				t.join();
		// Runs the posted result of the old hash; the field must still hold b.txt's digest.
		Ui.idle();
		assertEquals("9d3d9048db16a7eee539e93e3618cbe7", text(reused, R.id.md5));
		reused.dismiss();

		menu("d", R.string.details);
		Dialog folder = ShadowDialog.getLatestDialog();
		// d holds x.txt and sub/y.txt (2 files) and sub (1 folder), and 3 + 2 = 5 bytes.
		Ui.waitFor(() -> "2 files, 1 folders".equals(text(folder, R.id.fileNum)));
		assertTrue(text(folder, R.id.size).contains("5"));
		click(folder, R.id.button1);

		multi("b.txt", "d");
		// With multi-selection on, the details of a long-pressed row cover the whole selection.
		menu("d", R.string.details);
		Dialog several = ShadowDialog.getLatestDialog();
		// b.txt plus d's two files makes 3 files; d and sub make 2 folders; 2 + 5 = 7 bytes.
		Ui.waitFor(() -> "3 files, 2 folders".equals(text(several, R.id.fileNum)));
		assertTrue(text(several, R.id.size).contains("7"));
	}

	@Test
	public void permissionsThroughTheShellAndTheMountToggle() throws Exception {
		// ShellHelper starts "su" from PATH: it must be the stand-in, never the host's own su
		File su = null;
		// Takes the first executable su in PATH order, the one a shell started by name would run.
		for (String dir : System.getenv("PATH").split(":"))
			if (su == null && new File(dir, "su").canExecute())
				su = new File(dir, "su");
		assertEquals("stubs/ must come first on PATH", new File("stubs/su").getAbsoluteFile(), su);

		// Set before the main screen starts, so it begins with root mode on.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("rootExplorer", true).commit();
		// A known starting mode, so the boxes' first state and the final string are fixed.
		Files.setPosixFilePermissions(f("a.txt").toPath(), PosixFilePermissions.fromString("rw-r--r--"));
		fm = Ui.start(root);
		// A non-null mount state shows the shell has started and answered.
		Ui.waitFor(() -> ShellHelper.INSTANCE.getMounted() != null);
		press(R.string.refresh);
		menu("a.txt", R.string.permission);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// rw-r--r--: the owner may write, the group may not.
		assertTrue(((CheckBox) dialog.findViewById(R.id.owner_write)).isChecked());
		assertFalse(((CheckBox) dialog.findViewById(R.id.group_write)).isChecked());
		((CheckBox) dialog.findViewById(R.id.owner_execute)).setChecked(true);
		((CheckBox) dialog.findViewById(R.id.others_read)).setChecked(false);
		click(dialog, R.id.button1);
		// Owner execute added and others' read removed turn rw-r--r-- into rwxr-----, read back
		// from disk right after the click.
		assertEquals("rwxr-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(f("a.txt").toPath())));

		// the toggle runs mount through su; the stand-in may not remount the host, so it fails
		press(R.string.settings);
		// The settings screen is built from the intent the main screen started.
		FMPreference prefs = Robolectric.buildActivity(FMPreference.class, shadowOf(fm).getNextStartedActivity()).setup().get();
		CheckBoxPreference mount = (CheckBoxPreference) prefs.findPreference("rootMount");
		assertTrue(mount.isEnabled());
		// The listener returns false, so the box stays unchecked; the toast and the FALSE mount
		// state confirm the failed mount.
		assertFalse(mount.getOnPreferenceChangeListener().onPreferenceChange(mount, true));
		assertEquals(prefs.getString(R.string.mount_system_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(Boolean.FALSE, ShellHelper.INSTANCE.getMounted());
	}

	@Test
	public void shareOpenAndOpenAsCarryTheFileAndItsType() throws Exception {
		// p.png has a known image type; "data" has no extension, so its type is unknown.
		write(f("p.png"), "P");
		write(f("data"), "X");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f("z.zip")))) {
			zip.putNextEntry(new ZipEntry("s.mp3"));
			zip.write("MP3".getBytes(StandardCharsets.UTF_8));
		}
		fm = Ui.start(root);
		menu("b.txt", R.string.share);
		// Share starts a chooser; the send intent itself is in its EXTRA_INTENT.
		Intent send = started(fm).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/*", send.getType());
		assertEquals(uri("b.txt"), send.getParcelableExtra(Intent.EXTRA_STREAM));
		multi("b.txt", "p.png");
		press(R.string.share);
		send = started(fm).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("*/*", send.getType());
		assertEquals(Arrays.asList(uri("b.txt"), uri("p.png")), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		press(R.string.cancel);

		menu("b.txt", R.string.open);
		// Open views the file itself, typed "text/plain".
		view(started(fm), uri("b.txt"), "text/plain");
		// a tap on a file of no known type: Open as
		Ui.tap(fm, "data");
		Ui.waitFor(() -> ShadowDialog.getLatestDialog() instanceof OpenAsDialog);
		pick(R.string.image);
		view(started(fm), uri("data"), "image/*");
		// an archive entry is fetched first
		Ui.tap(fm, "z.zip");
		Ui.waitFor(() -> Ui.names(fm).contains("s.mp3"));
		Ui.tap(fm, "s.mp3");
		Intent fetched = started(fm);
		assertEquals("audio/mpeg", fetched.getType());
		assertEquals("MP3", read(new File(fetched.getData().getPath())));
	}

	private void menu(String row, int label) {
		// A long press shows the row's menu dialog, which pick then reads.
		Ui.longPress(fm, row);
		pick(label);
	}

	/** Picks the item with that label in the menu dialog shown. */
	static void pick(int label) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The menu list is the first child of the dialog's content view.
		ListView list = (ListView) ((ViewGroup) dialog.findViewById(R.id.content)).getChildAt(0);
		for (int i = 0; i < list.getCount(); i++) {
			// Items are matched by their label resource, not by text.
			if (((Action) list.getItemAtPosition(i)).labelRes == label) {
				// A null view is enough for performItemClick to reach the list's listener.
				list.performItemClick(null, i, i);
				Ui.idle();
				return;
			}
		}
		// The message names the label's text so a missing item is easy to find.
		throw new AssertionError("no menu item " + dialog.getContext().getString(label));
	}

	private void create(int kind) {
		// Create shows a menu of kinds, picked like a context menu item.
		press(R.string.create);
		pick(kind);
	}

	/** Enters the name in the name dialog shown and confirms. */
	private void name(String name) {
		edit(ShadowDialog.getLatestDialog(), R.id.name).setText(name);
		click(ShadowDialog.getLatestDialog(), R.id.button1);
	}

	private void multi(String... rows) {
		// Multi turns on multi-selection, after which taps select rows.
		press(R.string.multi);
		for (String row : rows)
			Ui.tap(fm, row);
	}

	private void pasteInTo() {
		// Tapping "to" opens it, so the paste goes into the folder now shown.
		Ui.tap(fm, "to");
		press(R.string.paste);
	}

	private void back() {
		press(R.string.back);
		// Waits until root is current again, since later steps look up rows listed in root.
		Ui.waitFor(() -> fm.getCurrentFolder().getPath().equals(root.getPath()));
	}

	private void press(int label) {
		// Toolbar buttons are found by their label text.
		Ui.press(fm, fm.getString(label));
	}

	private File f(String name) {
		return new File(root, name);
	}

	private Uri uri(String name) {
		// A file: URI, the form the share and view intents are compared with.
		return Uri.fromFile(f(name));
	}

	static void view(Intent intent, Uri data, String type) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(data, intent.getData());
		assertEquals(type, intent.getType());
	}

	/** Waits for the next activity that one starts. */
	static Intent started(Activity activity) {
		// A one-slot array lets the lambda keep what it read; getNextStartedActivity takes the
		// intent off the queue, so it cannot be read a second time.
		Intent[] next = new Intent[1];
		Ui.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	static void click(Dialog dialog, int button) {
		dialog.findViewById(button).performClick();
		Ui.idle();
	}

	/** A field of a dialog's content (the title may use the same id). */
	static EditText edit(Dialog dialog, int id) {
		// Searching only the content keeps a title view with the same id from being found first.
		return (EditText) dialog.findViewById(R.id.content).findViewById(id);
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static void write(File file, String content) throws Exception {
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Returns null for a missing or unreadable file, so wait conditions such as
	 * "A".equals(read(...)) are simply false instead of throwing.
	 */
	static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
}
