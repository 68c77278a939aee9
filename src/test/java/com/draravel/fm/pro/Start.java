/*
 * Resolves the launcher activity the manifest declares, builds it with Robolectric on the
 * requested folder, and runs the main looper for about a second so that background listing can
 * finish. It then dumps the list's items to standard output and draws the window into a 480×800
 * PNG. The steps run in this order because the list must be filled before it is printed or drawn.
 */
package com.draravel.fm.pro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: does the host's part as Android would, and no more. Robolectric creates the application
 * that the manifest names; this launches the manifest's launcher activity on the folder given as
 * -Dstart.path, prints the rows the screen lists and writes a screenshot to -Dstart.screenshot.
 * Run by the README's start command; left out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		// The intent is scoped to this package, so the query only matches launcher activities
		// declared by the app under test.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(intent, 0);
		// The first match is taken, so if the manifest declares several launcher activities, only
		// one is started. An empty result makes get(0) throw.
		String name = launchers.get(0).activityInfo.name;
		intent.setClassName(context, name);
		// An empty or unset property adds no "path" extra, so the activity opens on whatever
		// folder it picks by default.
		String path = System.getProperty("start.path", "");
		if (path.length() > 0)
			intent.putExtra("path", new File(path).getAbsolutePath());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// Fifty rounds of idling and 20 ms sleeps give about one second for work posted from other
		// threads to reach the main looper before the list is read.
		for (int i = 0; i < 50; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		System.out.println("== " + name + " on " + path);
		// The cast assumes the launched activity's layout holds an AdapterView with id entryList.
		// Any other activity would make this null or fail the cast.
		AdapterView<?> list = (AdapterView<?>) activity.findViewById(R.id.entryList);
		for (int i = 0; i < list.getCount(); i++)
			System.out.println(list.getItemAtPosition(i));
		View root = activity.getWindow().getDecorView();
		// Exact specs force a 480×800 layout whatever the shadow display reports, so the
		// screenshot always has the bitmap's size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// When no property is given, the image goes under target relative to the working
		// directory. That folder must already exist or the stream fails.
		File out = new File(System.getProperty("start.screenshot", "target/screen.png"));
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("screenshot: " + out.getAbsolutePath());
	}
}
