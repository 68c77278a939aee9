/*
 * Tests each setting by opening FMPreference from the main screen, changing it through its rows or
 * dialogs, and then checking where it takes effect. The settings' result is passed to FileManager
 * by calling onActivityResult with the request code recorded when they opened, since Robolectric
 * does not deliver it. setUp points external storage at a temporary "sd" folder that is mounted,
 * and the NATIVE graphics mode gives real pixels and sizes for the thumbnail colour and drag
 * checks. Layout, open and pixel checks come from ViewersTest.
 */
package com.draravel.fm.pro;

import static com.draravel.fm.pro.ViewersTest.layout;
import static com.draravel.fm.pro.ViewersTest.open;
import static com.draravel.fm.pro.ViewersTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.fm.Ui;
import com.draravel.fm.model.ShellWrapper;
import com.draravel.fm.view.DragSortListView;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Settings (FMPreference) opened from the main screen's toolbar, and where each one takes effect. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File sd;
	private FileManager fm;
	/**
	 * The request code of the settings start, recorded by settings() and sent back with the
	 * result.
	 */
	private int request;
	private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() throws Exception {
		sd = tmp.newFolder("sd");
		// External storage is this temp folder, marked mounted, so files made here are in the
		// storage.
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private FMPreference settings(File folder) {
		fm = Ui.start(folder);
		Ui.press(fm, fm.getString(R.string.settings));
		// Peeking leaves the started intent in the queue for open to build the settings from.
		request = shadowOf(fm).peekNextStartedActivityForResult().requestCode;
		return open(fm, FMPreference.class);
	}

	/** Taps the preference with that key or title in the settings list. */
	private static void click(FMPreference p, String keyOrTitle) {
		ListView list = p.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Preference pref = (Preference) list.getAdapter().getItem(i);
			if (keyOrTitle.equals(pref.getKey()) || keyOrTitle.contentEquals(pref.getTitle())) {
				list.performItemClick(null, i, i);
				Ui.idle();
				return;
			}
		}
		throw new AssertionError("no preference " + keyOrTitle);
	}

	/** Leaves the settings with BACK; the main screen gets their result. */
	private void leave(FMPreference p) {
		p.onBackPressed();
		result(p);
	}

	/** What the system hands the main screen when the settings it started finish. */
	private void result(FMPreference p) {
		// The result must be passed by hand, or the main screen never learns what changed.
		fm.onActivityResult(request, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		Ui.idle();
	}

	/** The row of that name in a list laid out on screen. */
	private static View row(ViewGroup list, String name) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText()))
				return list.getChildAt(i);
		throw new AssertionError("no row " + name);
	}

	@Test
	public void hiddenFilesAndThumbnails() throws Exception {
		new File(sd, ".secret").createNewFile();
		ViewersTest.png(new File(sd, "pic.png"), Color.RED);
		FMPreference p = settings(sd);
		// Hidden files are listed until the setting is turned off.
		assertTrue(Ui.names(fm).contains(".secret"));
		click(p, "showHidden");
		click(p, "showThumbnails");
		// Both switches were on, and a click turned each off.
		assertFalse(prefs.getBoolean("showHidden", true) || prefs.getBoolean("showThumbnails", true));
		leave(p);
		Ui.waitFor(() -> !Ui.names(fm).contains(".secret"));
		layout(fm);
		ImageView icon = (ImageView) row(Ui.shownList(fm), "pic.png").findViewById(R.id.icon);
		Ui.idle();
		// After layout the icon is not the red picture, so no thumbnail is drawn.
		assertFalse(shows(icon.getDrawable(), Color.RED));
	}

	@Test
	public void homeFolder() {
		File home = new File(sd, "work");
		home.mkdir();
		FMPreference p = settings(sd);
		click(p, "home");
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText path = (EditText) dialog.findViewById(R.id.content).findViewById(R.id.name);
		View ok = dialog.findViewById(R.id.button1);
		path.setText(new File(sd, "none").getPath());
		assertFalse(ok.isEnabled()); // only an existing folder is taken
		path.setText(home.getPath());
		ok.performClick();
		Ui.idle();
		assertEquals(home.getPath(), prefs.getString("home", null));
		// The summary shows the chosen folder.
		assertTrue(p.findPreference("home").getSummary().toString().contains(home.getPath()));
		leave(p);
		// The Home button now opens the chosen folder.
		Ui.press(fm, fm.getString(R.string.home));
		Ui.waitFor(() -> fm.getCurrentFolder().getPath().equals(home.getPath()));
	}

	@Test
	public void themeAndFontSizeRestartTheMainScreen() throws Exception {
		new File(sd, "a.txt").createNewFile();
		FMPreference p = settings(sd);
		// Index 2 of the font sizes gives the 18 sp checked below; index 1 of the themes stores
		// THEME_LIGHT.
		choose(p, "fontSize", 2);
		choose(p, "theme", 1);
		assertEquals("THEME_LIGHT", prefs.getString("theme", null));
		// A theme change finishes the settings and starts them again, to redraw in the new theme.
		assertTrue(p.isFinishing());
		assertEquals(FMPreference.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		result(p);
		// The result makes the main screen finish; the one it starts must reopen at sd with the
		// light theme.
		assertTrue(fm.isFinishing());
		FileManager again = open(fm, FileManager.class);
		Ui.waitFor(() -> again.getCurrentFolder() != null && again.getCurrentFolder().getPath().equals(sd.getPath()));
		assertEquals(R.style.AppTheme_Light, again.getThemeResId());
		layout(again);
		TextView name = (TextView) row(Ui.shownList(again), "a.txt").findViewById(R.id.name);
		// 18 sp converted to pixels for this display, within 0.1.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, again.getResources().getDisplayMetrics()),
				name.getTextSize(), 0.1);
	}

	/** Picks the entry at that index in the list preference's dialog. */
	private static void choose(FMPreference p, String key, int index) {
		click(p, key);
		// The list preference's choices show in an AlertDialog, clicked by index.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
		Ui.idle();
	}

	@Test
	public void rootExplorer() throws Exception {
		// root is the device's: ShellHelper's "su" must be the stand-in of stubs/, never the host's own
		File su = null;
		// The first executable su in PATH order is the one a shell started by name runs, so it
		// must be the one under stubs/.
		for (String dir : System.getenv("PATH").split(":"))
			if (su == null && new File(dir, "su").canExecute())
				su = new File(dir, "su");
		assertEquals(new File("stubs/su").getAbsoluteFile(), su);
		File system = tmp.newFolder("system");
		new File(system, "build.prop").createNewFile();
		// Set before the main screen starts, as a device would have it from an earlier session.
		prefs.edit().putBoolean("rootExplorer", true).commit(); // as turned on before, on a device

		// a folder outside the storage is listed through the root shell
		FMPreference p = settings(system);
		// The "system" folder is outside sd, so with root mode on it is listed through the shell.
		assertTrue(fm.getCurrentFolder() instanceof ShellWrapper);
		assertEquals(List.of("build.prop"), Ui.names(fm));
		assertTrue(p.findPreference("rootMount").isEnabled());
		// Turning root mode off shows a toast and disables rootMount, which depends on it.
		click(p, "rootExplorer");
		assertEquals(p.getString(R.string.root_explorer_disable), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getBoolean("rootExplorer", true) || p.findPreference("rootMount").isEnabled());
		// turning it on needs the system folders remounted, which this host refuses
		click(p, "rootExplorer");
		assertEquals(p.getString(R.string.root_explorer_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getBoolean("rootExplorer", true));
		leave(p);
		// a folder opened by its path (here Back) is read without the shell again
		Ui.press(fm, fm.getString(R.string.up));
		Ui.press(fm, fm.getString(R.string.back));
		Ui.waitFor(() -> fm.getCurrentFolder().getPath().equals(system.getPath()));
		assertFalse(fm.getCurrentFolder() instanceof ShellWrapper);
	}

	/** Drags the row by its handle by dx, dy and lets go. */
	private static void drag(DragSortListView list, View row, int dx, int dy) {
		View handle = row.findViewById(R.id.drag);
		// The handle's bounds in its own coordinates, moved into the list's so the touches hit its
		// centre.
		Rect r = new Rect(0, 0, handle.getWidth(), handle.getHeight());
		list.offsetDescendantRectToMyCoords(handle, r);
		long down = SystemClock.uptimeMillis();
		// Down, move and up 50 ms apart on one gesture; the move and the release both carry the
		// offset.
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, r.centerX() + dx, r.centerY() + dy, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, r.centerX() + dx, r.centerY() + dy, 0));
	}

	@Test
	public void toolbarEditor() {
		FMPreference p = settings(sd);
		List<String> expected = Ui.toolbar(fm);
		String home = fm.getString(R.string.home), search = fm.getString(R.string.search), network = fm.getString(R.string.network);
		click(p, p.getString(R.string.toolbarConf));
		Dialog dialog = ShadowDialog.getLatestDialog();
		DragSortListView list = (DragSortListView) ((ViewGroup) dialog.findViewById(R.id.content)).getChildAt(0);
		// The window is measured and laid out at 480 by 2000, so rows have real positions to drag.
		View root = dialog.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 2000);

		// Dragging Home down by the gap between the first and third rows' tops moves it to the
		// third place.
		drag(list, row(list, home), 0, list.getChildAt(2).getTop() - list.getChildAt(0).getTop());
		// A new layout puts the rows at their new places before the next one is looked up.
		root.layout(0, 0, 480, 2000);
		// Unchecking a row's box removes that button from the toolbar.
		row(list, search).findViewById(R.id.enabled).performClick();
		// A sideways drag of two thirds of the width removes Network as well.
		drag(list, row(list, network), list.getWidth() * 2 / 3, 0);
		dialog.findViewById(R.id.button1).performClick();
		leave(p);

		// The toolbar read before the edits, changed the same way: for [A, Home, B, C], Home moves
		// to index 2 giving [A, B, Home, C], then Search and Network are dropped.
		expected.remove(home);
		expected.add(2, home);
		expected.remove(search);
		expected.remove(network);
		assertEquals(expected, Ui.toolbar(fm));
	}

	@Test
	public void about() {
		FMPreference p = settings(sd);
		// The about title is the message with the app name filled in, the title the row is found
		// by.
		String title = MessageFormat.format(p.getString(R.string.aboutApp), p.getString(R.string.app_name));
		click(p, title);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(title, ((TextView) dialog.findViewById(R.id.name)).getText().toString());
		// The dialog shows the fixed version text.
		assertEquals("File Manager 1.0", ((TextView) dialog.findViewById(R.id.versionText)).getText().toString());
		dialog.findViewById(R.id.button1).performClick();
		assertFalse(dialog.isShowing());
	}
}
