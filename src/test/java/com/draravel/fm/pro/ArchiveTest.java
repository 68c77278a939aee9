/*
 * Drives FileManager through archive jobs on a temporary root, then checks the files on disk or
 * the zip's entry names. setUp resets singletons that may hold state from an earlier test. It
 * seeds plain files, copies the two rar resources and builds box.zip and locked.zip with zip4j.
 * Each test starts the main screen on root. The dialog helpers all act on the latest dialog shown,
 * so each step must open, or wait for, the dialog it expects before it fills or clicks.
 */
package com.draravel.fm.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.fm.Ui;
import com.draravel.fm.action.Action;
import com.draravel.fm.core.Clipboard;
import com.draravel.fm.core.MultiSelectionHelper;
import com.draravel.fm.dialog.PasswordDialog;
import com.draravel.fm.model.CompressFileWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Archives from the main screen: compress, browse zip and rar (with passwords), extract, change a
 * zip, and open an entry in the viewers. plain.rar (a.txt, sub/, sub\c.txt) and secret.rar (s.txt,
 * password "pw") are stored RAR 4 archives.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File root;

	@Before
	public void setUp() throws Exception {
		// Resets CompressFileWrapper, the Clipboard and MultiSelectionHelper; multi-selection is
		// toggled only when it is on, since changeSelectionMode switches it.
		CompressFileWrapper.clear();
		Clipboard.getInstance().clear();
		if (MultiSelectionHelper.getInstance().isMultiSelection())
			MultiSelectionHelper.getInstance().changeSelectionMode();
		root = tmp.newFolder("root");
		write(new File(root, "a.txt"), "alpha\n");
		write(new File(root, "docs/b.txt"), "beta\n");
		for (String rar : new String[] { "plain.rar", "secret.rar" })
			try (InputStream in = getClass().getResourceAsStream(rar)) {
				Files.copy(in, new File(root, rar).toPath());
			}
		// box.zip: note.txt, sub/c.txt, sub/pic.png; locked.zip: s.txt with password "pw"
		File staging = tmp.newFolder("staging");
		write(new File(staging, "note.txt"), "note\n");
		write(new File(staging, "sub/c.txt"), "gamma\n");
		try (FileOutputStream out = new FileOutputStream(new File(staging, "sub/pic.png"))) {
			// A real 2x2 PNG, so the image viewer has something it can decode.
			Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ZipParameters parameters = new ZipParameters();
		ZipFile box = new ZipFile(new File(root, "box.zip"));
		// parameters has no encryption yet, so box.zip is unencrypted.
		box.addFile(new File(staging, "note.txt"), parameters);
		box.addFolder(new File(staging, "sub"), parameters);
		write(new File(staging, "s.txt"), "secret\n");
		// The same parameters now encrypt, so only locked.zip needs the password.
		parameters.setEncryptFiles(true);
		parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
		parameters.setPassword("pw");
		new ZipFile(new File(root, "locked.zip")).addFile(new File(staging, "s.txt"), parameters);
	}

	/** Job 1: Multi, select a file and a folder, Compress, name it: a zip with both. */
	@Test
	public void compressSelection() throws Exception {
		FileManager fm = Ui.start(root);
		Ui.press(fm, fm.getString(R.string.multi));
		Ui.tap(fm, "a.txt");
		Ui.tap(fm, "docs");
		Ui.press(fm, fm.getString(R.string.compress));
		fill("pack");
		ok();
		Ui.waitFor(() -> Ui.names(fm).contains("pack.zip"));
		assertEquals(Arrays.asList("a.txt", "docs/", "docs/b.txt"), entries(new File(root, "pack.zip")));
		assertFalse(MultiSelectionHelper.getInstance().isMultiSelection());
	}

	/** Cancelling a compression in the middle of a file leaves no stream open on that file. */
	@Test
	public void compressCancelledMidFile() throws Exception {
		File big = new File(root, "big.bin");
		// 64 blocks of 1 MiB make a 64 MiB file, so compression is still reading it when Cancel is
		// clicked. Seed 1 gives the same data on every run.
		byte[] block = new byte[1 << 20];
		new Random(1).nextBytes(block);
		try (FileOutputStream out = new FileOutputStream(big)) {
			for (int i = 0; i < 64; i++)
				out.write(block);
		}
		FileManager fm = Ui.start(root);
		Ui.press(fm, fm.getString(R.string.multi));
		Ui.tap(fm, "big.bin");
		Ui.press(fm, fm.getString(R.string.compress));
		fill("pack");
		ok();
		// Waits until the task has big.bin open, so the Cancel lands in the middle of the file.
		Ui.waitFor(() -> isOpen(big));
		click(R.id.button2); // Cancel
		Ui.waitFor(() -> !new File(root, "pack.zip").exists());
		// Once the partial zip is gone, no descriptor for big.bin may remain.
		assertFalse(isOpen(big));
	}

	/** Job 2: a tap opens a zip or a rar as a folder, subfolders open, Up and Back leave it. */
	@Test
	public void browseZipAndRar() throws Exception {
		FileManager fm = Ui.start(root);
		Ui.tap(fm, "box.zip");
		// The expected order lists the folder before the file.
		Ui.waitFor(() -> Ui.names(fm).equals(Arrays.asList("sub", "note.txt")));
		Ui.tap(fm, "sub");
		Ui.waitFor(() -> Ui.names(fm).equals(Arrays.asList("c.txt", "pic.png")));
		Ui.press(fm, fm.getString(R.string.up));
		Ui.waitFor(() -> Ui.names(fm).contains("note.txt"));
		Ui.press(fm, fm.getString(R.string.up));
		Ui.waitFor(() -> fm.getCurrentFolder().getPath().equals(root.getPath()));

		Ui.tap(fm, "plain.rar");
		Ui.waitFor(() -> Ui.names(fm).equals(Arrays.asList("sub", "a.txt")));
		Ui.tap(fm, "sub");
		Ui.waitFor(() -> Ui.names(fm).equals(Collections.singletonList("c.txt")));
		// Back leaves the subfolder and then the rar, as Up did for the zip.
		Ui.press(fm, fm.getString(R.string.back));
		Ui.waitFor(() -> Ui.names(fm).contains("a.txt"));
		Ui.press(fm, fm.getString(R.string.back));
		Ui.waitFor(() -> fm.getCurrentFolder().getPath().equals(root.getPath()));
	}

	/** A rar entry whose data fails its check reads as an error, not as complete data. */
	@Test
	public void corruptRarEntryFailsToRead() throws Exception {
		byte[] rar = Files.readAllBytes(new File(root, "plain.rar").toPath());
		rar[61] = 'X'; // in the stored "alpha\n" of a.txt
		Files.write(new File(root, "bad.rar").toPath(), rar);
		FileManager fm = Ui.start(root);
		Ui.tap(fm, "bad.rar");
		Ui.waitFor(() -> Ui.names(fm).contains("a.txt"));
		// The row's index in the shown names also picks it from getCurrentFiles.
		try (InputStream in = fm.getCurrentFiles().get(Ui.names(fm).indexOf("a.txt")).openInputStream()) {
			// Reading to the end must throw; a read that completes reaches fail.
			in.readAllBytes();
			fail("a corrupt entry read as complete");
		} catch (IOException expected) {
		}
	}

	/** Job 2: an encrypted zip or rar asks for its password; a wrong one is refused. */
	@Test
	public void encryptedArchiveAsksPassword() throws Exception {
		FileManager fm = Ui.start(root);
		for (String archive : new String[] { "locked.zip", "secret.rar" }) {
			Ui.tap(fm, archive);
			password("wrong");
			Ui.waitFor(() -> fm.getString(R.string.operation_failed).equals(ShadowToast.getTextOfLatestToast()));
			// A wrong password leaves the main screen on root.
			assertEquals(root.getPath(), fm.getCurrentFolder().getPath());
			// Clears the failure toast, so the next archive's wait sees its own toast and not this
			// one.
			ShadowToast.reset();

			Ui.tap(fm, archive);
			password("pw");
			Ui.waitFor(() -> Ui.names(fm).equals(Collections.singletonList("s.txt")));
			Ui.press(fm, fm.getString(R.string.up));
			Ui.waitFor(() -> fm.getCurrentFolder().getPath().equals(root.getPath()));
		}
	}

	/** Job 3: Extract here, to a new folder and to a folder named by the user, with the password prompt. */
	@Test
	public void extract() throws Exception {
		FileManager fm = Ui.start(root);
		contextMenu(fm, "box.zip", R.string.extract);
		// extractThis writes the entries into root, beside the archive.
		click(R.id.extractThis);
		Ui.waitFor(() -> new File(root, "sub/pic.png").exists());
		assertEquals("note\n", read(new File(root, "note.txt")));
		assertEquals("gamma\n", read(new File(root, "sub/c.txt")));

		contextMenu(fm, "plain.rar", R.string.extract);
		click(R.id.extractNew);
		// Accepting the suggested name puts the files in root/plain.
		ok(); // the archive's name
		Ui.waitFor(() -> new File(root, "plain/sub/c.txt").exists());
		assertEquals("alpha\n", read(new File(root, "plain/a.txt")));

		contextMenu(fm, "secret.rar", R.string.extract);
		click(R.id.extractNew);
		fill("chosen");
		ok();
		password("pw");
		// "secret\n" is 7 bytes; waiting on the length rather than on existence waits until the
		// write has finished.
		Ui.waitFor(() -> new File(root, "chosen/s.txt").length() == 7);
		assertEquals("secret\n", read(new File(root, "chosen/s.txt")));
	}

	/** Extracting skips entries that lead out of the target; a wrong password asks again, Cancel stops. */
	@Test
	public void extractRules() throws Exception {
		ZipFile slip = new ZipFile(new File(root, "slip.zip"));
		// If written, "../evil.txt" would land in root's parent, which is tmp's root.
		for (String name : new String[] { "../evil.txt", "ok.txt" }) {
			ZipParameters parameters = new ZipParameters();
			parameters.setFileNameInZip(name);
			// The entries come from streams, so each name in the zip is exactly the one set here.
			parameters.setSourceExternalStream(true);
			slip.addStream(new java.io.ByteArrayInputStream(name.getBytes()), parameters);
		}
		FileManager fm = Ui.start(root);
		contextMenu(fm, "slip.zip", R.string.extract);
		click(R.id.extractThis);
		Ui.waitFor(() -> new File(root, "ok.txt").exists());
		// Checks root's parent, where the ".." entry would have landed.
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());

		contextMenu(fm, "locked.zip", R.string.extract);
		click(R.id.extractThis);
		password("wrong");
		// The second wrong answer shows that the prompt comes back; button2 then cancels.
		password("wrong");
		click(R.id.button2);
		Ui.waitFor(() -> !dialog().isShowing());
		// Nothing from locked.zip was extracted.
		assertFalse(new File(root, "s.txt").exists());
	}

	/** Job 4: inside a zip, paste a file, create a folder and delete an entry; refresh shows it. */
	@Test
	public void changeZip() throws Exception {
		FileManager fm = Ui.start(root);
		contextMenu(fm, "a.txt", R.string.copy);
		Ui.tap(fm, "box.zip");
		Ui.waitFor(() -> Ui.names(fm).contains("note.txt"));
		Ui.press(fm, fm.getString(R.string.paste));
		// Pasting into the open zip adds the copied a.txt as an entry.
		Ui.waitFor(() -> Ui.names(fm).contains("a.txt"));

		shadowOf(fm).clickMenuItem(0); // Create
		menu(R.string.folder);
		fill("made");
		ok();
		Ui.waitFor(() -> Ui.names(fm).contains("made"));

		contextMenu(fm, "note.txt", R.string.delete);
		ok();
		Ui.waitFor(() -> !Ui.names(fm).contains("note.txt"));

		shadowOf(fm).clickMenuItem(5); // Refresh
		// Refresh reads the zip again; folders are listed before files.
		Ui.waitFor(() -> Ui.names(fm).equals(Arrays.asList("made", "sub", "a.txt")));
		// In the zip the new folder is the entry "made/", and note.txt is gone.
		assertEquals(Arrays.asList("a.txt", "made/", "sub/", "sub/c.txt", "sub/pic.png"),
				entries(new File(root, "box.zip")));
	}

	/** Job 5: a text entry opens in the text editor, an image entry in the image viewer. */
	@Test
	public void openEntryInViewers() throws Exception {
		FileManager fm = Ui.start(root);
		Ui.tap(fm, "box.zip");
		Ui.waitFor(() -> Ui.names(fm).contains("note.txt"));
		Ui.tap(fm, "note.txt");
		Intent text = started(fm, TextEditor.class);
		TextEditor editor = Robolectric.buildActivity(TextEditor.class, text).setup().get();
		EditText content = (EditText) editor.findViewById(R.id.textEditor);
		// Polls until the editor shows the entry's text.
		Ui.waitFor(() -> "note\n".equals(content.getText().toString()));

		Ui.tap(fm, "sub");
		Ui.waitFor(() -> Ui.names(fm).contains("pic.png"));
		Ui.tap(fm, "pic.png");
		Intent image = started(fm, ImageGallery.class);
		ImageGallery gallery = Robolectric.buildActivity(ImageGallery.class, image).setup().get();
		// The gallery title names the folder and the position: one image in sub.
		Ui.waitFor(() -> "sub (1/1)".equals(((TextView) gallery.findViewById(R.id.text)).getText().toString()));
	}

	private Intent started(Activity activity, Class<?> type) {
		// peek does not remove the intent, so the get below returns the same one.
		Ui.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static Dialog dialog() {
		// Every helper acts on the latest dialog ShadowDialog has seen.
		return ShadowDialog.getLatestDialog();
	}

	/** Long-presses a row and picks the context menu item with that label. */
	private static void contextMenu(FileManager fm, String name, int label) {
		Ui.longPress(fm, name);
		menu(label);
	}

	/** Picks the item with that label in the menu dialog that shows. */
	private static void menu(int label) {
		// Finds the list anywhere in the dialog's views and matches items by label resource id.
		ListView list = find(dialog().getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getCount(); i++)
			if (((Action) list.getItemAtPosition(i)).labelRes == label) {
				list.performItemClick(null, i, i);
				Ui.idle();
				return;
			}
		throw new AssertionError("no menu item " + label);
	}

	/**
	 * Depth-first search; returns the first view of the type, or null if there is none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	private static void fill(String text) {
		// Sets the first EditText found in the dialog.
		find(dialog().getWindow().getDecorView(), EditText.class).setText(text);
	}

	private static void click(int id) {
		dialog().findViewById(id).performClick();
		Ui.idle();
	}

	private static void ok() {
		click(R.id.button1);
	}

	/** Waits for the password prompt of a background task and answers it. */
	private static void password(String password) {
		// The prompt comes from a background task, so it is awaited rather than assumed.
		Ui.waitFor(() -> dialog() instanceof PasswordDialog && dialog().isShowing());
		fill(password);
		ok();
	}

	/** Whether this process holds the file open. */
	private static boolean isOpen(File file) throws IOException {
		// Each entry in /proc/self/fd resolves to the file it holds open, so equal canonical paths
		// mean an open descriptor.
		for (File fd : new File("/proc/self/fd").listFiles())
			if (fd.getCanonicalPath().equals(file.getCanonicalPath()))
				return true;
		return false;
	}

	private static List<String> entries(File zip) throws Exception {
		List<String> names = new ArrayList<String>();
		for (Object header : new ZipFile(zip).getFileHeaders())
			names.add(((FileHeader) header).getFileName());
		// Sorted, so checks ignore the order of the entries in the zip.
		Collections.sort(names);
		return names;
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Files.copy(file.toPath(), out);
		// A missing file throws instead of giving null.
		return out.toString("UTF-8");
	}
}
