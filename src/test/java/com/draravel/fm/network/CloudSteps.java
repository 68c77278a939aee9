/*
 * Helpers that drive NetworkViewer as a user does, then check the effect on the disk folder that
 * backs a cloud account. create, rows, shownName and open work on the viewer's create menu and
 * entry list; open taps a row, waits for the viewer to finish and returns the "path" extra of its
 * OK result. operations and upload call IFileWrapper methods in the order the file actions use,
 * each followed by reads of the local home folder. A caller therefore needs both a wrapper tree
 * for the account and the File it mirrors.
 */
package com.draravel.fm.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.fm.Ui;
import com.draravel.fm.action.Action;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.pro.NetworkViewer;
import com.draravel.fm.pro.R;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** Steps the cloud account tests share: NetworkViewer's create menu and rows, and the file jobs on an account. */
final class CloudSteps {
	private CloudSteps() {
	}

	/** Picks the service in the create menu. */
	static void create(NetworkViewer viewer, int label) {
		Ui.press(viewer, viewer.getString(R.string.create));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's content view holds the menu list as its first child. Items are matched by
		// labelRes, and an AssertionError below reports a missing one.
		ListView list = (ListView) ((ViewGroup) dialog.findViewById(R.id.content)).getChildAt(0);
		for (int i = 0; i < list.getCount(); i++) {
			if (((Action) list.getItemAtPosition(i)).labelRes == label) {
				list.performItemClick(null, i, i);
				Ui.idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + viewer.getString(label));
	}

	static int rows(NetworkViewer viewer) {
		// Counts the adapter's items, not the child views, so rows that are off screen are counted
		// too.
		return ((ListView) viewer.findViewById(R.id.entryList)).getAdapter().getCount();
	}

	static String shownName(NetworkViewer viewer, int row) {
		ListView list = (ListView) viewer.findViewById(R.id.entryList);
		// Builds the row's view from the adapter with no view to reuse, so the name can be read
		// even for a row that is not on screen.
		View view = list.getAdapter().getView(row, null, list);
		return ((TextView) view.findViewById(R.id.name)).getText().toString();
	}

	/** Taps the row and returns the path the viewer hands back. */
	static String open(NetworkViewer viewer, int row) {
		((ListView) viewer.findViewById(R.id.entryList)).performItemClick(null, row, row);
		// Waits until the viewer finishes; only then are its result code and intent read.
		Ui.waitFor(() -> viewer.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		return shadowOf(viewer).getResultIntent().getStringExtra("path");
	}

	/** Rename, move, copy, create a folder and delete, as the context menu and paste do them. */
	static void operations(Context ctx, IFileWrapper root, IFileWrapper docs, IFileWrapper a, File home) throws Exception {
		// Renames a to b.txt in its own folder, so docs/a.txt becomes docs/b.txt, still holding
		// "A".
		assertTrue(a.renameTo(a.getParentFile().getFile(ctx, "b.txt")));
		assertEquals("A", read(new File(home, "docs/b.txt")));
		assertFalse(new File(home, "docs/a.txt").exists());

		// child lists docs again, so b is a fresh wrapper for the renamed file rather than the old
		// a.
		IFileWrapper b = child(docs, "b.txt");
		// Root is listed before the paste, as it is when open as the target. Renaming b to
		// root.getFile then moves docs/b.txt to home/b.txt, as cut and paste does.
		root.listFiles();
		// cut and paste
		assertTrue(b.renameTo(root.getFile(ctx, "b.txt")));
		assertEquals("A", read(new File(home, "b.txt")));
		assertFalse(new File(home, "docs/b.txt").exists());

		// copy and paste
		b = child(root, "b.txt");
		docs.listFiles();
		// The destination wrapper copies from b, so afterwards both docs/b.txt and b.txt hold "A".
		docs.getFile(ctx, "b.txt").copyFile(b, b.length(), null);
		assertEquals("A", read(new File(home, "docs/b.txt")));
		assertEquals("A", read(new File(home, "b.txt")));

		assertTrue(root.getFile(ctx, "new").mkdir());
		assertTrue(new File(home, "new").isDirectory());

		assertTrue(FileHelper.delete(child(root, "b.txt"), new ArrayList<String>()));
		assertFalse(new File(home, "b.txt").exists());
		// docs still holds the copied b.txt, so this checks that deleting a non-empty folder
		// removes all of it.
		assertTrue(FileHelper.delete(child(root, "docs"), new ArrayList<String>()));
		assertFalse(new File(home, "docs").exists());
	}

	/** Pastes the local file into the folder, as a copy from the device does. */
	static void upload(Context ctx, IFileWrapper folder, File file) throws Exception {
		folder.listFiles();
		// The local file is wrapped with FileHelper.toFile so the copy runs between two
		// IFileWrapper objects.
		folder.getFile(ctx, file.getName()).copyFile(FileHelper.toFile(ctx, file.getPath()), file.length(), null);
	}

	static IFileWrapper child(IFileWrapper folder, String name) {
		// Lists the folder again on every call, so it sees the changes made since the last
		// listing.
		for (IFileWrapper file : folder.listFiles())
			if (file.getName().equals(name))
				return file;
		throw new AssertionError("no " + name + " in " + folder.getName());
	}

	static List<String> names(IFileWrapper[] files) {
		List<String> names = new ArrayList<String>();
		for (IFileWrapper file : files)
			names.add(file.getName());
		// A null comparator sorts in natural String order, so checks do not depend on the order
		// the service lists files.
		names.sort(null);
		return names;
	}

	static void write(File file, String content) throws Exception {
		// Creates missing parent folders first, so a path such as docs/a.txt can be written into
		// an empty home.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File file) throws Exception {
		// Returns null for a missing file, so a check can tell a file that is gone from one that
		// is empty.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
	}

	static String read(InputStream in) throws Exception {
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			// Closes the stream even when reading fails.
			in.close();
		}
	}
}
