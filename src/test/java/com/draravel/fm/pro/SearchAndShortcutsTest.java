/*
 * Robolectric tests of bookmarks, launcher shortcuts and search, built on FileOperationsTest's
 * static helpers. Each activity that one screen starts is taken from Robolectric's queue of
 * started intents and built by hand with buildActivity, which is how control passes from screen to
 * screen. setUp leaves multi-selection off and builds root with a.txt plus folder d holding
 * ab.txt, a1.txt and b.png, names chosen so the search patterns split them.
 */
package com.draravel.fm.pro;

import static com.draravel.fm.pro.FileOperationsTest.click;
import static com.draravel.fm.pro.FileOperationsTest.edit;
import static com.draravel.fm.pro.FileOperationsTest.pick;
import static com.draravel.fm.pro.FileOperationsTest.started;
import static com.draravel.fm.pro.FileOperationsTest.view;
import static com.draravel.fm.pro.FileOperationsTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.draravel.fm.Ui;
import com.draravel.fm.core.MultiSelectionHelper;
import com.draravel.fm.model.IFileWrapper;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Bookmarks, home-screen shortcuts and search, started from the main screen or the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchAndShortcutsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File root, d;
	private FileManager fm;

	@Before
	public void setUp() throws Exception {
		// The selection mode is a singleton kept between tests; a toggle turns it off only when it
		// is on.
		if (MultiSelectionHelper.getInstance().isMultiSelection())
			MultiSelectionHelper.getInstance().changeSelectionMode();
		root = tmp.getRoot();
		d = tmp.newFolder("d");
		write(new File(root, "a.txt"), "A");
		write(new File(d, "ab.txt"), "AB");
		write(new File(d, "a1.txt"), "1");
		write(new File(d, "b.png"), "P");
	}

	@Test
	public void bookmarksAddEditDeleteAndOpenInTheMainScreen() throws Exception {
		fm = Ui.start(root);
		// The folder's long-press menu holds the bookmark item; its dialog asks for the bookmark's
		// text.
		Ui.longPress(fm, "d");
		pick(R.string.bookmark);
		Dialog add = ShadowDialog.getLatestDialog();
		edit(add, R.id.text).setText("Docs");
		click(add, R.id.button1);
		assertEquals(fm.getString(R.string.bookmarkAdded), ShadowToast.getTextOfLatestToast());

		BookmarkViewer viewer = bookmarks();
		ListView list = (ListView) viewer.findViewById(R.id.entryList);
		assertEquals("Docs", list.getItemAtPosition(0).toString());
		// The long-press listener is called directly, with no row view, to open the edit dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		Dialog change = ShadowDialog.getLatestDialog();
		edit(change, R.id.text).setText("Docs 2");
		click(change, R.id.button1);
		// The edit shows at once in the same list.
		assertEquals("Docs 2", list.getItemAtPosition(0).toString());

		list.performItemClick(null, 0, 0);
		// Tapping a bookmark starts FileManager, which must open at d.
		FileManager shown = Robolectric.buildActivity(FileManager.class, started(viewer)).setup().get();
		Ui.waitFor(() -> shown.getCurrentFolder() != null && shown.getCurrentFolder().getPath().equals(d.getPath()));

		// A new viewer must list the bookmark from storage, not from the first viewer.
		viewer = bookmarks();
		ListView again = (ListView) viewer.findViewById(R.id.entryList);
		again.getOnItemLongClickListener().onItemLongClick(again, null, 0, 0);
		// button3 of the edit dialog asks to delete, and the alert's positive button confirms.
		click(ShadowDialog.getLatestDialog(), R.id.button3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.idle();
		assertEquals(0, again.getCount());
	}

	@Test
	public void shortcutsForAFolderAndAFileOpenThroughShortcutActivity() throws Exception {
		// The shortcut launcher starts at this home folder, so the rows d and a.txt are listed.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("home", root.getPath()).commit();
		Intent folder = shortcut("d", true);
		Intent file = shortcut("a.txt", false);
		// The folder's path is appended to the URI as it is, with no escaping.
		assertEquals(Uri.parse("rfm://com.draravel.fm/view?path=" + d.getPath()), folder.getData());

		// ShortcutActivity turns a folder shortcut into a start of FileManager with the folder in
		// the "path" extra.
		ShortcutActivity opener = Robolectric.buildActivity(ShortcutActivity.class, folder).setup().get();
		Intent shown = started(opener);
		assertEquals(FileManager.class.getName(), shown.getComponent().getClassName());
		assertEquals(d.getPath(), shown.getStringExtra("path"));
		// a name with characters that URIs reserve opens the same folder
		File odd = new File(root, "e#1&%20");
		assertTrue(odd.mkdir());
		opener = Robolectric.buildActivity(ShortcutActivity.class, shortcut(odd.getName(), true)).setup().get();
		assertEquals(odd.getPath(), started(opener).getStringExtra("path"));

		opener = Robolectric.buildActivity(ShortcutActivity.class, file).setup().get();
		// A file shortcut views the file, and the opener then finishes.
		view(started(opener), Uri.fromFile(new File(root, "a.txt")), "text/plain");
		Ui.waitFor(opener::isFinishing);

		// the file deleted since: the failure message, and nothing is viewed
		assertTrue(new File(root, "a.txt").delete());
		ShortcutActivity missing = Robolectric.buildActivity(ShortcutActivity.class, file).setup().get();
		Ui.waitFor(missing::isFinishing);
		// With the file gone the opener shows the failure toast, starts nothing, and still
		// finishes.
		assertEquals(missing.getString(R.string.operation_failed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(missing).getNextStartedActivity());
	}

	@Test
	public void searchByNameTypeAndScopeThenOpenDeleteAndLocateAResult() throws Exception {
		fm = Ui.start(root);
		// The pattern matches a1.txt and ab.txt in d but not root's a.txt, which has no character
		// between "a" and ".".
		SearchViewer viewer = search(-1, "a?.t*", false);
		ListView list = (ListView) viewer.findViewById(R.id.entryList);
		Ui.waitFor(() -> list.getCount() == 2);
		assertEquals("a1.txt", name(list, 0));
		assertEquals("ab.txt", name(list, 1));
		// With the type at index 3 and the keyword ".", only b.png is found.
		ListView images = (ListView) search(3, ".", false).findViewById(R.id.entryList);
		Ui.waitFor(() -> images.getCount() == 1);
		assertEquals("b.png", name(images, 0));

		// open, delete and locate a result from its context menu
		result(list, 1, R.string.open);
		view(started(viewer), Uri.fromFile(new File(d, "ab.txt")), "text/plain");
		// Deleting a1.txt leaves one row and sets the viewer's result to OK.
		result(list, 0, R.string.delete);
		click(ShadowDialog.getLatestDialog(), R.id.button1);
		Ui.waitFor(() -> list.getCount() == 1);
		assertFalse(new File(d, "a1.txt").exists());
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		// Locate starts the main screen at the result's folder, d, and finishes the viewer.
		result(list, 0, R.string.locateFile);
		Intent locate = started(viewer);
		assertEquals(d.getPath(), locate.getStringExtra("path"));
		assertTrue(viewer.isFinishing());
		// the other scope is the external storage
		search(-1, "a", true);
	}

	/** Searches from the toolbar with that type (-1 leaves it), keyword and scope. */
	private SearchViewer search(int type, String keyword, boolean sdcard) {
		// The search dialog's OK starts SearchViewer with the folder to search in its "path"
		// extra.
		Ui.press(fm, fm.getString(R.string.search));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (sdcard)
			dialog.findViewById(R.id.sdcard).performClick();
		if (type >= 0)
			((Spinner) dialog.findViewById(R.id.file_type)).setSelection(type);
		((EditText) dialog.findViewById(R.id.keyword)).setText(keyword);
		click(dialog, R.id.button1);
		Intent intent = shadowOf(fm).getNextStartedActivity();
		// The path is root, the folder shown, unless the storage scope was chosen.
		assertEquals((sdcard ? Environment.getExternalStorageDirectory() : root).getPath(), intent.getStringExtra("path"));
		return Robolectric.buildActivity(SearchViewer.class, intent).setup().get();
	}

	private void result(ListView list, int position, int label) {
		// Results are long-pressed through the listener, which shows the same menu dialog pick
		// reads.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		Ui.idle();
		pick(label);
	}

	private BookmarkViewer bookmarks() {
		Ui.press(fm, fm.getString(R.string.bookmarks));
		// The Bookmarks button starts BookmarkViewer; it is built from that intent.
		return Robolectric.buildActivity(BookmarkViewer.class, shadowOf(fm).getNextStartedActivity()).setup().get();
	}

	/** Creates a shortcut in the CREATE_SHORTCUT activity: a row checked or tapped, then Create and OK. */
	private Intent shortcut(String row, boolean check) {
		FileShortcutsLauncher launcher = Robolectric.buildActivity(FileShortcutsLauncher.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		ListView list = (ListView) launcher.findViewById(R.id.entryList);
		int i = 0;
		// Walks the rows until one has this name; a name not listed runs past the end.
		while (!name(list, i).equals(row))
			i++;
		// getView builds the row's view, so its star can be clicked without a laid-out list.
		View view = list.getAdapter().getView(i, null, list);
		if (check)
			view.findViewById(R.id.star).performClick();
		else
			list.performItemClick(view, i, i);
		Ui.press(launcher, launcher.getString(R.string.create));
		// Create opens a dialog; its positive button finishes the launcher with the shortcut.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.idle();
		assertEquals(Activity.RESULT_OK, shadowOf(launcher).getResultCode());
		Intent result = shadowOf(launcher).getResultIntent();
		assertEquals(row, result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// The shortcut's name must be the row's name; the intent a launcher would start is
		// returned.
		return result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
	}

	private static String name(ListView list, int position) {
		// Search, bookmark and launcher lists all hold IFileWrapper items.
		return ((IFileWrapper) list.getItemAtPosition(position)).getName();
	}
}
