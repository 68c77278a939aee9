/*
 * Drives each secondary screen the way a user would, from FileManager through the intents it
 * starts: image gallery, text editor, storage analysis and help, plus the manifest's backup agent.
 * Every test sets the external storage to a fresh temporary folder that counts as mounted, builds
 * files there, starts FileManager on them through Ui, and then turns each started intent into a
 * live activity with open. The static helpers lay out windows at a fixed 480×800, build
 * multi-pointer touch events, and compare drawn pixels, so gestures and images can be checked
 * without a device.
 */
package com.draravel.fm.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.backup.BackupDataOutput;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draravel.fm.Ui;
import com.draravel.fm.view.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The viewers started from the main screen: image gallery, text editor, SD analysis, help; and the backup agent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Fresh for each test, so files from one test never appear in another's listings.
	 */
	private File sd;

	@Before
	public void setUp() throws Exception {
		sd = tmp.newFolder("sd");
		// Environment calls in the code under test now resolve to this folder. The state is set to
		// mounted because sdAnalysis later flips it to show the unmounted path.
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The activity that the started intent resolves to, built and started with that intent. */
	static <T extends Activity> T open(Activity from, Class<T> expected) {
		// A one-element array lets the lambda store the intent it found, since a lambda cannot
		// assign a local variable.
		Intent[] got = new Intent[1];
		Ui.waitFor(() -> (got[0] = shadowOf(from).getNextStartedActivity()) != null);
		Intent intent = got[0];
		// An implicit intent, such as a view intent carrying only a type, is resolved through the
		// package manager here, so the assertion below checks which activity the manifest routes
		// it to.
		if (intent.getComponent() == null)
			intent.setComponent(from.getPackageManager().resolveActivity(intent, 0).activityInfo.getComponentName());
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	static void layout(Activity activity) {
		// Gesture math and drawable bounds depend on the view having a real size. The Robolectric
		// window is not measured until this runs, so tests call it before touching or reading
		// bounds.
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	static void png(File file, int color) throws Exception {
		// A 40×20 solid-colour image is small enough to write quickly but still has a well-defined
		// middle pixel for shows to sample.
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Whether the middle of a bitmap drawable has about that colour (a JPEG thumbnail shifts it). */
	static boolean shows(Drawable d, int color) {
		// A drawable that is not a BitmapDrawable, or a recycled bitmap, yields c = 0, which only
		// matches a colour near black.
		Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		int c = b == null || b.isRecycled() ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		// The per-channel differences are summed and must stay under 24. For example, a
		// JPEG-shifted red of (250, 5, 3) against (255, 0, 0) gives 5+5+3 = 13, which passes.
		return Math.abs(Color.red(c) - Color.red(color)) + Math.abs(Color.green(c) - Color.green(color))
				+ Math.abs(Color.blue(c) - Color.blue(color)) < 24;
	}

	static MotionEvent touch(long down, int action, float... xy) {
		// Coordinates come as x,y pairs, so five floats would give n = 2 and the last value is
		// ignored. Pointer ids run 0..n-1 in argument order.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Every event shares the same down time, so the view sees one gesture. Meta state,
		// buttons, device, edge flags, source and flags are all zero, and precision is 1.
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** A quick horizontal swipe from x0 to x1 across the view. */
	static void swipe(View view, float x0, float x1) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x0, 300));
		// Four equal steps: a swipe from 400 to 100 moves through 325, 250, 175 and 100 before the
		// up.
		for (int i = 1; i <= 4; i++) {
			// The pause between moves gives each event a later timestamp, so the gesture has an
			// elapsed time rather than zero.
			SystemClock.sleep(10);
			view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, 300));
		}
		view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x1, 300));
		Ui.idle();
	}

	@Test
	public void imageGallery() throws Exception {
		File pics = new File(sd, "pics");
		pics.mkdir();
		png(new File(pics, "a.png"), Color.RED);
		png(new File(pics, "b.png"), Color.GREEN);
		png(new File(pics, "c.png"), Color.BLUE);
		// A non-image file in the same folder must not count toward the gallery's image total,
		// which the 2/3 title below checks.
		Files.write(new File(pics, "notes.txt").toPath(), "x".getBytes());
		FileManager fm = Ui.start(pics);

		// the list shows the image itself as the row's icon
		layout(fm);
		// The first row is a.png, so its icon should become red once the thumbnail has loaded.
		ImageView icon = (ImageView) Ui.shownList(fm).getChildAt(0).findViewById(R.id.icon);
		Ui.waitFor(() -> shows(icon.getDrawable(), Color.RED));

		Ui.tap(fm, "b.png");
		ImageGallery gallery = open(fm, ImageGallery.class);
		assertEquals("image/png", gallery.getIntent().getType());
		TextView title = (TextView) gallery.findViewById(R.id.text);
		TextView name = (TextView) gallery.findViewById(R.id.name);
		// b.png is the second of the three images, and notes.txt is skipped, giving "2/3" after
		// the folder name.
		Ui.waitFor(() -> "pics (2/3)".equals(title.getText().toString()));
		layout(gallery);
		TouchImageView image = (TouchImageView) gallery.findViewById(R.id.switcher);
		assertTrue(shows(image.getDrawable(), Color.GREEN));

		// A right-to-left swipe moves forward, from b to c. The opposite direction moves back.
		swipe(image, 400, 100);
		assertEquals("pics (3/3)", title.getText().toString());
		assertEquals("c.png", name.getText().toString());
		assertTrue(shows(image.getDrawable(), Color.BLUE));
		swipe(image, 100, 400);
		swipe(image, 100, 400);
		assertEquals("a.png", name.getText().toString());
		// Swiping back from a.png stays on the first image instead of wrapping round to the last.
		swipe(image, 100, 400); // no image before the first
		assertEquals("pics (1/3)", title.getText().toString());

		// pinch: fingers 60 px apart move to 120 px, the image doubles
		layout(gallery);
		int width = image.getDrawable().getBounds().width();
		long down = SystemClock.uptimeMillis();
		// Puts pointer index 1 into the action's index bits, so this is the second finger going
		// down rather than a first touch.
		int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 210, 400));
		image.dispatchTouchEvent(touch(down, second, 210, 400, 270, 400));
		image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 210, 400, 270, 400));
		// The fingers start 60 px apart (210, 270) and end 120 px apart (180, 300), a ratio of 2.
		// The width is allowed 2 px of rounding.
		image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 180, 400, 300, 400));
		assertEquals(2 * width, image.getDrawable().getBounds().width(), 2);
	}

	@Test
	public void textEditor() throws Exception {
		File text = new File(sd, "note.txt");
		// é is written as the single byte 0xE9. That byte is not valid UTF-8, so the first read
		// below shows U+FFFD, which proves the editor did not open it as ISO-8859-1.
		Files.write(text.toPath(), "caf\u00e9\n".getBytes("ISO-8859-1"));
		FileManager fm = Ui.start(sd);
		Ui.tap(fm, "note.txt");
		TextEditor editor = open(fm, TextEditor.class);
		EditText edit = (EditText) editor.findViewById(R.id.textEditor);
		Ui.waitFor(() -> edit.getText().length() > 0);
		assertEquals("caf\uFFFD\n", edit.getText().toString());

		// another encoding reads the file again
		shadowOf(editor).clickMenuItem(3);
		Dialog dialog = ShadowDialog.getLatestDialog();
		Spinner spinner = (Spinner) dialog.findViewById(R.id.encoding);
		spinner.setSelection(Arrays.asList(TextEditor.charsets()).indexOf("ISO-8859-1"));
		((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		Ui.waitFor(() -> edit.getText().toString().equals("caf\u00e9\n"));

		edit.append("cr\u00e8me\n");
		// A leading "*" in the title marks unsaved changes, and the save through menu item 1
		// clears it.
		assertTrue(editor.getTitle().toString().startsWith("*"));
		shadowOf(editor).clickMenuItem(1);
		Ui.waitFor(() -> !editor.getTitle().toString().startsWith("*"));
		// The file is read back as ISO-8859-1, so the save kept the encoding chosen in the dialog.
		assertEquals("caf\u00e9\ncr\u00e8me\n", new String(Files.readAllBytes(text.toPath()), "ISO-8859-1"));

		// another encoding with unsaved edits converts the text, and the next save writes that one
		edit.append("more");
		shadowOf(editor).clickMenuItem(3);
		// Here the edit "more" is still unsaved, so switching to UTF-8 converts the text in the
		// editor instead of reloading it from disk.
		spinner.setSelection(Arrays.asList(TextEditor.charsets()).indexOf("UTF-8"));
		((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		Ui.idle();
		shadowOf(editor).clickMenuItem(1);
		Ui.waitFor(() -> !editor.getTitle().toString().startsWith("*"));
		String saved = edit.getText().toString();
		// Decoding the saved bytes as UTF-8 and getting the editor's exact text back shows the
		// save used the new encoding.
		assertEquals(saved, new String(Files.readAllBytes(text.toPath()), "UTF-8"));

		// leaving with changes asks; a failed save keeps the editor open, "no" leaves the file as it was
		edit.append("more");
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(editor.isFinishing());
		android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(editor.getString(R.string.save_file), shadowOf(ask).getMessage().toString());
		File moved = new File(sd, "moved.txt");
		// Moving the file aside and putting a directory at its path makes the save write fail,
		// while the original bytes stay safe in moved.txt.
		assertTrue(text.renameTo(moved) && text.mkdir());
		ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
		Ui.waitFor(() -> editor.getString(R.string.save_error).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(editor.isFinishing());
		// Restores the original file so the "no" branch below can be checked against the last
		// successful save.
		assertTrue(text.delete() && moved.renameTo(text));
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ask.getButton(Dialog.BUTTON_NEGATIVE).performClick();
		Ui.idle();
		assertTrue(editor.isFinishing());
		// Declining the prompt finishes the editor without writing, so the file still holds the
		// text saved before "more" was added.
		assertEquals(saved, new String(Files.readAllBytes(text.toPath()), "UTF-8"));
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each row exposes its file and a byte length. For a directory that length is the
			// total of its contents, as the big row shows.
			SDAnalysis.FileInfo info = (SDAnalysis.FileInfo) list.getItemAtPosition(i);
			rows.add(info.file.getName() + ":" + info.length);
		}
		return rows;
	}

	@Test
	public void sdAnalysis() throws Exception {
		File big = new File(sd, "big");
		new File(big, "sub").mkdirs();
		// big holds 3000 + 1000 = 4000 bytes, counting its nested sub folder, so it sorts ahead of
		// small.bin's 500.
		Files.write(new File(big, "data").toPath(), new byte[3000]);
		Files.write(new File(big, "sub/inner").toPath(), new byte[1000]);
		Files.write(new File(sd, "small.bin").toPath(), new byte[500]);
		FileManager fm = Ui.start(sd);
		assertTrue(Ui.names(fm).contains("small.bin"));

		// Menu item 9 starts the analysis screen.
		shadowOf(fm).clickMenuItem(9);
		SDAnalysis analysis = open(fm, SDAnalysis.class);
		ListView list = (ListView) analysis.findViewById(R.id.entryList);
		Ui.waitFor(() -> list.getCount() == 2);
		assertEquals(Arrays.asList("big:4000", "small.bin:500"), rows(list));

		list.performItemClick(null, 0, 0);
		Ui.waitFor(() -> analysis.getTitle().toString().equals(big.getPath()));
		// The expected order inside big lists sub before data.
		assertEquals(Arrays.asList("sub:1000", "data:3000"), rows(list));
		analysis.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Ui.waitFor(() -> analysis.getTitle().toString().equals(sd.getPath()));
		assertEquals(Arrays.asList("big:4000", "small.bin:500"), rows(list));

		// delete from the long-press menu, after the confirmation
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		Ui.idle();
		ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.content);
		((AdapterView<?>) content.getChildAt(0)).performItemClick(null, 0, 0);
		Ui.idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		Ui.waitFor(() -> list.getCount() == 1);
		assertFalse(new File(sd, "small.bin").exists());
		// back on the root, the bars are drawn against its new total: big fills the whole width
		list.performItemClick(null, 0, 0);
		Ui.waitFor(() -> analysis.getTitle().toString().equals(big.getPath()));
		analysis.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Ui.waitFor(() -> analysis.getTitle().toString().equals(sd.getPath()));
		DisplayMetrics metrics = new DisplayMetrics();
		analysis.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		View bar = list.getAdapter().getView(0, null, list).findViewById(R.id.percentage);
		// big now holds all of the root's 4000 bytes, so its bar gets the full width left after
		// the row's fixed 145 dp. For example, 480 px at density 1.5 gives 480 − 217.5, truncated
		// to 262.
		assertEquals((int) (metrics.widthPixels - 145 * metrics.density), bar.getLayoutParams().width);

		analysis.finish();
		// Returns the analysis result to FileManager by hand, which makes its listing drop the
		// deleted file.
		shadowOf(fm).receiveResult(analysis.getIntent(), shadowOf(analysis).getResultCode(), null);
		Ui.waitFor(() -> !Ui.names(fm).contains("small.bin"));

		// without mounted storage nothing is listed, and back leaves the screen
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Built with no intent, so whatever the screen does on its own with unmounted storage is
		// what gets tested.
		SDAnalysis unmounted = Robolectric.buildActivity(SDAnalysis.class).setup().get();
		unmounted.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(unmounted.isFinishing());
	}

	@Test
	public void help() {
		FileManager fm = Ui.start(sd);
		// Menu item 6 starts the help screen. The URL check confirms which page the web view was
		// given.
		shadowOf(fm).clickMenuItem(6);
		FMHelp help = open(fm, FMHelp.class);
		assertEquals("File Manager Help", ((TextView) help.findViewById(R.id.title)).getText().toString());
		WebView web = (WebView) help.findViewById(R.id.webView);
		assertEquals("http://www.help.example/filemanager/fm/overview.html", shadowOf(web).getLastLoadedUrl());
		help.findViewById(R.id.close).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void backupAgent() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		// The agent class comes from the manifest's backupAgentName, so the test follows whatever
		// the manifest declares.
		String name = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).backupAgentName;
		android.app.backup.BackupAgent agent = Robolectric.setupBackupAgent(
				Class.forName(name).asSubclass(android.app.backup.BackupAgent.class));
		// the test's own stand-in for a payment result
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("donate", true).commit();

		File state = tmp.newFile("state");
		// The shadow output records every entity the agent writes, which the size and key
		// assertions then read back.
		BackupDataOutput data = BackupDataOutputFactory.newInstance();
		agent.onBackup(pfd(tmp.newFile("old")), data, pfd(state));
		List<BackupDataEntity> entities = ((ShadowBackupDataOutput) Shadow.extract(data)).getEntities();
		assertEquals(1, entities.size());
		assertEquals("donate", entities.get(0).key());
		// The stored value true is written as a single byte of 1.
		assertEquals(1, entities.get(0).data()[0]);
		// a backup already written is not sent again
		BackupDataOutput again = BackupDataOutputFactory.newInstance();
		// Passing the previous call's new state as the old state tells the agent nothing has
		// changed, so it writes no entities.
		agent.onBackup(pfd(state), again, pfd(tmp.newFile("state2")));
		assertTrue(((ShadowBackupDataOutput) Shadow.extract(again)).getEntities().isEmpty());

		// Clearing the preferences first means the true read below can only have come from the
		// restore.
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		// The extra "other" entity checks that unknown keys are passed over while donate is still
		// restored.
		agent.onRestore(BackupDataInputBuilder.newBuilder().addEntity(BackupDataEntity.create("other", "x"))
				.addEntity(BackupDataEntity.create("donate", entities.get(0).data())).build(), 1,
				pfd(tmp.newFile("state3")));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("donate", false));
	}

	private static ParcelFileDescriptor pfd(File file) throws Exception {
		// Opened read-write because the same file serves as the new state of one backup and the
		// old state of the next.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
	}
}
