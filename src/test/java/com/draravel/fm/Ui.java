/*
 * Drives FileManager in Robolectric tests as a user would. start opens the screen on a folder and
 * waits for it. tap, longPress and press act on views and then idle, while names and toolbar read
 * the state back. waitFor and idle pump the main looper with short sleeps in between, because the
 * screen's loading runs on background threads that post their results back to it.
 */
package com.draravel.fm;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.pro.FileManager;
import com.draravel.fm.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the tests do as a user: start the main screen on a folder, wait for its background work,
 * read the rows it lists and press toolbar buttons by their label.
 */
public final class Ui {
	private Ui() {
	}

	/** Starts FileManager as the launcher does, on the given folder ("path" extra). */
	public static FileManager start(File folder) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), FileManager.class)
				.putExtra("path", folder.getAbsolutePath());
		FileManager fm = Robolectric.buildActivity(FileManager.class, intent).setup().get();
		// setup only brings the activity to resumed; the folder loads asynchronously, so this
		// waits until getCurrentFolder reports the path that was asked for.
		waitFor(() -> fm.getCurrentFolder() != null
				&& fm.getCurrentFolder().getPath().equals(folder.getAbsolutePath()));
		return fm;
	}

	/** Runs the main looper until the condition holds (background tasks go on meanwhile). */
	public static void waitFor(Callable<Boolean> condition) {
		// Gives up after 20 seconds; each pass idles the looper first, so a condition met by
		// posted work is seen on the same pass.
		long end = System.currentTimeMillis() + 20000;
		try {
			while (true) {
				ShadowLooper.idleMainLooper();
				if (condition.call())
					return;
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out waiting");
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Lets queued work of the main looper and short background tasks run. */
	public static void idle() {
		// Ten rounds of idle and 20 ms sleeps, about 200 ms in all, which covers short work only;
		// longer work needs waitFor.
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The names the main screen lists now. */
	public static List<String> names(FileManager fm) {
		List<String> names = new ArrayList<String>();
		for (IFileWrapper file : fm.getCurrentFiles())
			names.add(file.getName());
		return names;
	}

	/** Taps the row of that name in the list or grid that shows. */
	public static void tap(FileManager fm, String name) {
		AbsListView list = shownList(fm);
		for (int i = 0; i < list.getCount(); i++) {
			// Rows are matched by the adapter's item rather than by a child view, so the row need
			// not be laid out on screen.
			IFileWrapper file = (IFileWrapper) list.getItemAtPosition(i);
			if (file.getName().equals(name)) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** Long-presses the row of that name (the context menu). */
	public static void longPress(FileManager fm, String name) {
		AbsListView list = shownList(fm);
		for (int i = 0; i < list.getCount(); i++) {
			IFileWrapper file = (IFileWrapper) list.getItemAtPosition(i);
			if (file.getName().equals(name)) {
				// Calls the listener directly with no view and ignores the boolean it returns.
				list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	public static AbsListView shownList(FileManager fm) {
		AbsListView list = (AbsListView) fm.findViewById(R.id.entryList);
		// The grid is taken whenever the list is not VISIBLE, whether it is invisible or gone.
		return list.getVisibility() == View.VISIBLE ? list : (AbsListView) fm.findViewById(R.id.entryGrid);
	}

	/** Presses the toolbar button with that label. */
	public static void press(Activity activity, String label) {
		View button = find(activity.findViewById(R.id.toolbar), label);
		if (button == null)
			throw new AssertionError("no button " + label);
		button.performClick();
		idle();
	}

	/** The labels the toolbar shows now. */
	public static List<String> toolbar(Activity activity) {
		List<String> labels = new ArrayList<String>();
		collect(activity.findViewById(R.id.toolbar), labels);
		return labels;
	}

	private static View find(View view, String label) {
		// Depth-first, and the first match wins; visibility is not checked here, unlike in
		// collect.
		if (view instanceof TextView && label.contentEquals(((TextView) view).getText()))
			return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), label);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static void collect(View view, List<String> labels) {
		// A hidden label is skipped, but the children of a hidden group are still visited.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
			labels.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				collect(group.getChildAt(i), labels);
		}
	}
}
