/*
 * Exercises the main FileManager screen the way a user does, through the shared Ui helpers and
 * real files under a temporary folder. setUp lays out a home folder containing docs, pics, a.txt
 * of 1536 bytes, b.log of 10 bytes and the hidden .secret. It stores that folder as the "home"
 * preference and points external storage at a separate sd folder. Some state outlives a single
 * test: the MultiSelectionHelper singleton and the static removable-card path. setUp and tearDown
 * reset these so every test starts alike. Further tests check SortHelper's comparators,
 * ImageLoader's thread shutdown and ShellHelper's file reading directly.
 */
package com.draravel.fm.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.fm.Ui;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.ImageLoader;
import com.draravel.fm.core.MultiSelectionHelper;
import com.draravel.fm.core.ShellHelper;
import com.draravel.fm.core.SortHelper;
import com.draravel.fm.model.FileWrapper;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.ShellWrapper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The main screen as a user drives it: browsing, list and grid, refresh and sort, tabs,
 * multi-selection, the back key, starts with a folder, and the results of the screens it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * home is the start folder, docs and pics are its subfolders, and sd stands as the external
	 * storage that a new tab opens at.
	 */
	private File home, docs, pics, sd;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// The selection helper is a shared singleton, so multi-selection mode left on by an
		// earlier test is switched off first.
		if (MultiSelectionHelper.getInstance().isMultiSelection())
			MultiSelectionHelper.getInstance().changeSelectionMode();
		sd = tmp.newFolder("sd");
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		home = tmp.newFolder("home");
		docs = new File(home, "docs");
		pics = new File(home, "pics");
		docs.mkdir();
		pics.mkdir();
		write(new File(home, "a.txt"), 1536);
		write(new File(home, "b.log"), 10);
		write(new File(home, ".secret"), 1);
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// commit writes synchronously, so the screen built afterwards reads this home folder.
		prefs.edit().putString("home", home.getPath()).commit();
	}

	@After
	public void tearDown() throws Exception {
		// Clears the static card path that setRemovableCard sets, so later tests see no removable
		// card.
		setRemovableCard(null);
	}

	@Test
	public void browseHomeRowsAndNavigationButtons() throws Exception {
		File card = tmp.newFolder("card");
		setRemovableCard(card.getPath());
		// A 7-pixel-wide image, so a bitmap of width 7 in the row's icon can only be its
		// thumbnail.
		BufferedImage image = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(image, "png", new File(home, "p.png"));

		// the launcher starts without a folder: the home folder shows, folders first
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), FileManager.class);
		FileManager fm = Robolectric.buildActivity(FileManager.class, launch).setup().get();
		shows(fm, home);
		// Folders come first in the listing, so the first two names are docs and pics.
		assertEquals(Arrays.asList("docs", "pics"), Ui.names(fm).subList(0, 2));
		assertTrue(Ui.names(fm).containsAll(Arrays.asList("a.txt", "b.log", "p.png", ".secret")));

		View row = row(fm, "a.txt");
		assertEquals("a.txt", text(row, R.id.name));
		// Sizes are shown in KB with two decimals: 1536 / 1024 = 1.50.
		assertEquals("1.50 KB", text(row, R.id.size));
		assertFalse(text(row, R.id.modified).isEmpty());
		// showThumbnails (default on) replaces the type icon of an image by its picture
		final ImageView icon = (ImageView) row(fm, "p.png").findViewById(R.id.icon);
		// The thumbnail is loaded in the background, so the test waits for the bitmap to appear.
		Ui.waitFor(() -> bitmapWidth(icon.getDrawable()) == 7);

		Ui.tap(fm, "docs");
		shows(fm, docs);
		Ui.press(fm, "Up");
		shows(fm, home);
		// Back returns to docs, the folder before home, and Next then goes forward again to home.
		Ui.press(fm, "Back");
		shows(fm, docs);
		Ui.press(fm, "Next");
		shows(fm, home);
		// The SD card button opens the removable card set above.
		Ui.press(fm, "SD card");
		shows(fm, card);
		Ui.press(fm, "Home");
		shows(fm, home);

		// with showThumbnails off the type icon stays
		prefs.edit().putBoolean("showThumbnails", false).commit();
		Ui.press(fm, "Refresh");
		ImageView plain = (ImageView) row(fm, "p.png").findViewById(R.id.icon);
		// The test lets pending work run first, so a thumbnail that would load late is not missed.
		Ui.idle();
		// The icon is now the type icon, or not a bitmap at all (-1), never the 7-pixel picture.
		assertNotEquals(7, bitmapWidth(plain.getDrawable()));
	}

	@Test
	public void thumbnailLoaderEndsWhenDestroyed() throws Exception {
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", new File(home, "p.png"));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageLoader loader = new ImageLoader(activity);
		loader.displayImage(new FileWrapper(new File(home, "p.png")), new ImageView(activity));
		// destroy is called right after the request, while the loader thread may still be working
		// on it.
		loader.destroy(); // while its thread still works on the request
		// The thread is read by reflection because the loader does not expose it. It must end
		// within 10 seconds of destroy.
		Field field = ImageLoader.class.getDeclaredField("loaderThread");
		field.setAccessible(true);
		Thread thread = (Thread) field.get(loader);
		thread.join(10000);
		assertFalse(thread.isAlive());
	}

	/** The root explorer's shell: an existing file is not created again; a last line without newline is read. */
	@Test
	public void rootShellCreatesAndReadsFiles() throws Exception {
		File text = new File(home, "t.txt");
		Files.write(text.toPath(), "one\ntwo".getBytes(StandardCharsets.UTF_8));
		// createNewFile returns false for a file that already exists.
		assertFalse(new ShellWrapper(text.getPath()).createNewFile());
		// The read runs on another thread with a 20-second limit, so a read that never ends fails
		// the test instead of hanging it.
		Future<InputStream> read = Executors.newSingleThreadExecutor()
				.submit(() -> ShellHelper.INSTANCE.readFileByShell(new ShellWrapper(text.getPath())));
		// The content has no final newline, yet the last line "two" is returned and no newline is
		// added.
		assertEquals("one\ntwo", new String(read.get(20, TimeUnit.SECONDS).readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void listGridRefreshAndSort() throws Exception {
		FileManager fm = Ui.start(home);
		Ui.press(fm, "Grid");
		// The chosen layout is saved in the listDisplay preference, false for the grid.
		assertFalse(prefs.getBoolean("listDisplay", true));
		assertEquals(View.VISIBLE, fm.findViewById(R.id.entryGrid).getVisibility());
		assertEquals(View.GONE, fm.findViewById(R.id.entryList).getVisibility());
		assertTrue(Ui.toolbar(fm).contains("List"));
		shadowOf(fm).clickMenuItem(3); // the menu's view item
		Ui.idle();
		assertTrue(prefs.getBoolean("listDisplay", false));
		// The list view holds one row per shown name.
		assertEquals(Ui.names(fm).size(), Ui.shownList(fm).getCount());
		assertEquals(View.VISIBLE, fm.findViewById(R.id.entryList).getVisibility());

		write(new File(home, "new.txt"), 2);
		// A new file stays unlisted until Refresh.
		assertFalse(Ui.names(fm).contains("new.txt"));
		Ui.press(fm, "Refresh");
		assertTrue(Ui.names(fm).contains("new.txt"));

		// sort by size, descending: files largest first, then the folders by name
		Ui.press(fm, "Sort");
		AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(sort).clickOnItem(SortHelper.TYPE_SIZE);
		// The choice made in the dialog applies before the button is pressed. The negative button
		// is the one that gives descending order here.
		sort.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Ui.idle();
		// Sizes descend: a.txt 1536, b.log 10, new.txt 2, .secret 1. The folders follow by name.
		assertEquals(Arrays.asList("a.txt", "b.log", "new.txt", ".secret", "docs", "pics"), Ui.names(fm));
		// by name, ascending, from the menu
		shadowOf(fm).clickMenuItem(2);
		sort = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(sort).clickOnItem(SortHelper.TYPE_NAME);
		sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.idle();
		List<String> names = Ui.names(fm);
		// .secret is removed, so its place in the name order is not asserted.
		names.remove(".secret");
		// Ascending by name puts the folders first.
		assertEquals(Arrays.asList("docs", "pics", "a.txt", "b.log", "new.txt"), names);
	}

	@Test
	public void sortOrderRules() throws Exception {
		File dir = tmp.newFolder("s", "dir");
		File nine = write(new File(dir.getParentFile(), "File9.zip"), 5);
		File ten = write(new File(dir.getParentFile(), "file10.txt"), 5);
		File big = write(new File(dir.getParentFile(), "big.aaa"), 50);
		// Dates ascending: file10.txt (1000000), big.aaa (2000000), File9.zip (3000000).
		nine.setLastModified(3000000L);
		ten.setLastModified(1000000L);
		big.setLastModified(2000000L);
		List<File> all = Arrays.asList(nine, ten, big, dir);
		// digits compare as numbers and case is ignored; folders first, or last when descending
		assertEquals(Arrays.asList("dir", "big.aaa", "File9.zip", "file10.txt"), sorted(all, SortHelper.TYPE_NAME, true));
		assertEquals(Arrays.asList("file10.txt", "File9.zip", "big.aaa", "dir"), sorted(all, SortHelper.TYPE_NAME, false));
		assertEquals(Arrays.asList("dir", "file10.txt", "big.aaa", "File9.zip"), sorted(all, SortHelper.TYPE_DATE, true));
		// equal sizes fall back to the name, ascending even in a descending sort
		assertEquals(Arrays.asList("big.aaa", "File9.zip", "file10.txt", "dir"), sorted(all, SortHelper.TYPE_SIZE, false));
		// Type order follows the extension: aaa, txt, zip, after the folder.
		assertEquals(Arrays.asList("dir", "big.aaa", "file10.txt", "File9.zip"), sorted(all, SortHelper.TYPE_TYPE, true));
	}

	@Test
	public void tabsKeepTheirOwnHistory() {
		FileManager fm = Ui.start(home);
		Ui.tap(fm, "docs");
		TextView tabs = (TextView) fm.findViewById(R.id.tabs);
		// The tabs view shows the number of open tabs.
		assertEquals("1", tabs.getText().toString());

		// a new tab opens at the external storage, with no history
		tabs.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.button1).performClick();
		Ui.idle();
		assertEquals("2", tabs.getText().toString());
		shows(fm, sd);
		// The new tab has no way back, so history is kept per tab.
		assertFalse(fm.getNavigator().canBack());

		// back to the first tab, whose history still leads home
		tabs.performClick();
		ListView list = tabList();
		// The dialog's first row is the first tab, which still shows docs and can go back to home.
		list.performItemClick(null, 0, 0);
		Ui.idle();
		shows(fm, docs);
		Ui.press(fm, "Back");
		shows(fm, home);

		// close the first tab: the other one becomes active
		tabs.performClick();
		list = tabList();
		// A fresh row view is built for the first tab, and its check box marks it before the
		// dialog buttons are pressed.
		list.getAdapter().getView(0, null, list).findViewById(R.id.check).performClick();
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.button3).performClick();
		dialog.findViewById(R.id.button2).performClick();
		Ui.idle();
		// One tab is left, and it is the one showing sd.
		assertEquals("1", tabs.getText().toString());
		shows(fm, sd);
	}

	@Test
	public void multiSelectionToolbar() {
		FileManager fm = Ui.start(home);
		Ui.press(fm, "Multi");
		assertTrue(Ui.toolbar(fm).containsAll(Arrays.asList("Cancel", "Select all", "Select none")));
		assertFalse(Ui.toolbar(fm).contains("Multi"));

		// a tap selects, folders too, and opens nothing
		Ui.tap(fm, "docs");
		// A tap in multi-selection mode selects docs without opening it. A second tap clears the
		// selection.
		shows(fm, home);
		assertEquals(1, MultiSelectionHelper.getInstance().getSelections().size());
		Ui.tap(fm, "docs");
		assertTrue(MultiSelectionHelper.getInstance().isEmpty());

		Ui.press(fm, "Select all");
		// Select all selects exactly the files shown in the current folder.
		assertEquals(fm.getCurrentFiles(), MultiSelectionHelper.getInstance().getSelections());
		Ui.press(fm, "Select none");
		assertTrue(MultiSelectionHelper.getInstance().isEmpty());
		Ui.press(fm, "Cancel");
		assertFalse(MultiSelectionHelper.getInstance().isMultiSelection());
		assertTrue(Ui.toolbar(fm).contains("Multi"));
	}

	@Test
	public void backKeyAndExit() {
		FileManager fm = Ui.start(home);
		Ui.tap(fm, "docs");
		Ui.press(fm, "Multi");
		// The first Back only ends multi-selection and stays in docs. The next goes up the history
		// to home.
		back(fm);
		assertFalse(MultiSelectionHelper.getInstance().isMultiSelection());
		shows(fm, docs);
		back(fm);
		shows(fm, home);
		assertFalse(fm.isFinishing());
		back(fm);
		// With no history left at home, Back finishes the screen.
		assertTrue(fm.isFinishing());

		FileManager other = Ui.start(home);
		shadowOf(other).clickMenuItem(7); // Exit
		assertTrue(other.isFinishing());
	}

	@Test
	public void startedWithAPathAndLaterPaths() {
		// as BookmarkViewer, SearchViewer and ShortcutActivity start it (NavigateHelper.openDirectory)
		ActivityController<FileManager> controller = Robolectric.buildActivity(FileManager.class, open(docs)).setup();
		FileManager fm = controller.get();
		Ui.waitFor(() -> fm.getCurrentFolder().equals(new FileWrapper(docs)));

		// a later start reaches the running instance
		controller.newIntent(open(pics));
		Ui.waitFor(() -> fm.getCurrentFolder().equals(new FileWrapper(pics)));
		// The later path joins the same history, so Back returns to docs.
		Ui.press(fm, "Back");
		shows(fm, docs);
	}

	@Test
	public void resultsOfTheScreensItStarts() throws Exception {
		FileManager fm = Ui.start(home);
		ShadowActivity screen = shadowOf(fm);

		// settings: hidden files off takes effect; a new theme restarts the screen on its folder
		Ui.press(fm, "Settings");
		ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
		// Settings is started with request code 0.
		assertEquals(0, settings.requestCode);
		prefs.edit().putBoolean("showHidden", false).commit();
		// The result is delivered with the request's own intent as data. Since showHidden is now
		// off, .secret disappears and other files stay.
		screen.receiveResult(settings.intent, Activity.RESULT_OK, settings.intent);
		assertFalse(Ui.names(fm).contains(".secret"));
		assertTrue(Ui.names(fm).contains("a.txt"));

		// network: the returned path opens
		shadowOf(fm).clickMenuItem(10);
		ShadowActivity.IntentForResult network = screen.getNextStartedActivityForResult();
		assertEquals(NetworkViewer.class.getName(), network.intent.getComponent().getClassName());
		// NetworkViewer's result carries the folder to open in its path extra.
		screen.receiveResult(network.intent, Activity.RESULT_OK, new Intent().putExtra("path", docs.getPath()));
		Ui.waitFor(() -> fm.getCurrentFolder().equals(new FileWrapper(docs)));

		// search: a deletion there (OK) refreshes, a cancelled search does not
		Ui.press(fm, "Search");
		Dialog search = ShadowDialog.getLatestDialog();
		((TextView) search.findViewById(R.id.keyword)).setText("a");
		search.findViewById(R.id.button1).performClick();
		ShadowActivity.IntentForResult found = screen.getNextStartedActivityForResult();
		assertEquals(SearchViewer.class.getName(), found.intent.getComponent().getClassName());
		write(new File(docs, "x1"), 1);
		// x1 is written before the results arrive. A cancelled search leaves the listing as it
		// was, while an OK result refreshes it.
		screen.receiveResult(found.intent, Activity.RESULT_CANCELED, null);
		assertFalse(Ui.names(fm).contains("x1"));
		screen.receiveResult(found.intent, Activity.RESULT_OK, null);
		assertTrue(Ui.names(fm).contains("x1"));

		// SD analysis
		shadowOf(fm).clickMenuItem(9);
		ShadowActivity.IntentForResult analysis = screen.getNextStartedActivityForResult();
		assertEquals(SDAnalysis.class.getName(), analysis.intent.getComponent().getClassName());
		write(new File(docs, "x2"), 1);
		// An OK result from SDAnalysis also refreshes the listing, so x2 appears.
		screen.receiveResult(analysis.intent, Activity.RESULT_OK, null);
		assertTrue(Ui.names(fm).contains("x2"));

		Ui.press(fm, "Settings");
		settings = screen.getNextStartedActivityForResult();
		// A ThemeChanged result finishes the screen and starts FileManager again with the current
		// folder, docs, as its path.
		screen.receiveResult(settings.intent, Activity.RESULT_OK, new Intent().putExtra("ThemeChanged", true));
		assertTrue(fm.isFinishing());
		Intent restart = screen.getNextStartedActivity();
		assertEquals(FileManager.class.getName(), restart.getComponent().getClassName());
		assertEquals(docs.getPath(), restart.getStringExtra("path"));
	}

	private static void shows(FileManager fm, File folder) {
		// Compared by path string, so the folder objects themselves need not be equal.
		assertEquals(folder.getPath(), fm.getCurrentFolder().getPath());
	}

	private static Intent open(File folder) {
		// The same path extra and flag the other screens use to open a folder.
		return new Intent(Intent.ACTION_VIEW).setClass(RuntimeEnvironment.getApplication(), FileManager.class)
				.putExtra("path", folder.getPath()).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}

	private static void back(Activity activity) {
		// Both a down and an up event are sent, and pending work then runs before any check.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Ui.idle();
	}

	private static ListView tabList() {
		Ui.idle();
		// The tab list is taken as the first child of the latest dialog's content view.
		return (ListView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.content))
				.getChildAt(0);
	}

	private static View row(FileManager fm, String name) {
		AbsListView list = Ui.shownList(fm);
		int position = Ui.names(fm).indexOf(name);
		// A new view is built from the adapter for the name's position, instead of reusing a row
		// on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int bitmapWidth(Drawable drawable) {
		// Anything other than a bitmap gives -1, which never matches a real width.
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
	}

	private static List<String> sorted(List<File> files, int type, boolean ascending) {
		List<IFileWrapper> wrappers = new ArrayList<IFileWrapper>();
		for (File file : files)
			wrappers.add(new FileWrapper(file));
		// The comparator is taken straight from SortHelper, without a screen, so only its ordering
		// is tested.
		Collections.sort(wrappers, SortHelper.getComparator(type, ascending));
		List<String> names = new ArrayList<String>();
		for (IFileWrapper file : wrappers)
			names.add(file.getName());
		return names;
	}

	private static File write(File file, int size) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The file is filled with size zero bytes. It is returned so a caller can keep it, as
			// sortOrderRules does.
			out.write(new byte[size]);
		}
		return file;
	}

	/** The removable card that the device lists in storage_list.xml (Robolectric has none). */
	private static void setRemovableCard(String path) throws Exception {
		Field field = FileHelper.class.getDeclaredField("EXTERNAL_SD_PATH");
		field.setAccessible(true);
		// The field is static, so it holds for every test until tearDown sets it back to null.
		field.set(null, path);
	}
}
