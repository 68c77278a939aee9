/*
 * Covers Dropbox and both kinds of Box sign-in against a ReplacementServer on a free port over a
 * temporary folder. Each test builds NetworkViewer through startViewer, adds or seeds an account,
 * opens its row and works on the paths with IFileWrapper calls. It then checks the server's data
 * folder and the rows read back through the shared NetworkDAO. browseAndUpload lays out a common
 * fixture and CloudSteps.operations runs the rest. Native graphics mode lets png encode a real
 * image and lets the thumbnail check decode it.
 */
package com.draravel.fm.network;

import static com.draravel.fm.network.CloudSteps.child;
import static com.draravel.fm.network.CloudSteps.create;
import static com.draravel.fm.network.CloudSteps.names;
import static com.draravel.fm.network.CloudSteps.open;
import static com.draravel.fm.network.CloudSteps.read;
import static com.draravel.fm.network.CloudSteps.rows;
import static com.draravel.fm.network.CloudSteps.shownName;
import static com.draravel.fm.network.CloudSteps.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.draravel.fm.Ui;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.ImageLoader;
import com.draravel.fm.db.FileDBHelper;
import com.draravel.fm.db.NetworkDAO;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.pro.NetworkViewer;
import com.draravel.fm.pro.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

/**
 * Cloud accounts added and opened from NetworkViewer against the replacement server, then used as
 * FileManager's actions use them; results are read in the server's data folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudAccountsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private File data;
	private ActivityController<NetworkViewer> controller;
	private NetworkViewer viewer;
	private FileDBHelper db;
	private NetworkDAO dao;

	/**
	 * The viewer is not built here, because some tests must seed rows before it starts.
	 */
	@Before
	public void setUp() throws Exception {
		data = tmp.newFolder("server");
		server = ReplacementServer.start(0, data);
		System.setProperty("replacement.server", "http://127.0.0.1:" + server.getAddress().getPort());
		db = new FileDBHelper(RuntimeEnvironment.getApplication());
		dao = new NetworkDAO(db);
	}

	@After
	public void tearDown() {
		System.clearProperty("replacement.server");
		server.stop(0);
		db.close();
	}

	@Test
	public void dropboxAccountBrowseTransferAndFileOperations() throws Exception {
		startViewer();
		create(viewer, R.string.dropbox);
		// the sign-in happens outside the app; coming back resumes the viewer
		controller.pause().resume();
		Ui.waitFor(() -> rows(viewer) == 1);
		assertEquals("user", shownName(viewer, 0));

		File home = new File(data, "dropbox/user");
		IFileWrapper[] opened = browseAndUpload(home);
		IFileWrapper root = opened[0], docs = opened[1], a = opened[2];
		// above 100 MiB the upload goes in chunks
		File big = tmp.newFile("big.bin");
		try (RandomAccessFile out = new RandomAccessFile(big, "rw")) {
			// 100*1024*1024+1 is 104857601 bytes, one past the limit; setLength leaves the file
			// zero-filled, and the last byte is set to Z so a lost tail shows up as a wrong final
			// byte.
			out.setLength(100 * 1024 * 1024 + 1);
			out.seek(big.length() - 1);
			out.write('Z');
		}
		// The source is a local file wrapper with the full length, as a copy action would pass it.
		docs.getFile(viewer, "big.bin").copyFile(FileHelper.toFile(viewer, big.getPath()), big.length(), null);
		File stored = new File(home, "docs/big.bin");
		assertEquals(big.length(), stored.length());
		try (RandomAccessFile in = new RandomAccessFile(stored, "r")) {
			in.seek(stored.length() - 1);
			assertEquals('Z', in.read());
		}
		// Removed so the large file is not part of what the operations see next in docs.
		stored.delete();

		CloudSteps.operations(viewer, root, docs, a, home);
		thumbnail(child(root, "pic.png"));
	}

	@Test
	public void boxAccountThroughSignInPageAndFileOperations() throws Exception {
		startViewer();
		create(viewer, R.string.box);
		signIn();
		Ui.waitFor(() -> rows(viewer) == 1);
		assertEquals("user", shownName(viewer, 0));

		File home = new File(data, "box2/user");
		IFileWrapper[] opened = browseAndUpload(home);
		// The names must be exactly these two, in this order, so the root may hold nothing but the
		// fixture.
		IFileWrapper root = opened[0], docs = opened[1], a = opened[2];
		// a file that is there already is not made anew
		assertFalse(a.createNewFile());
		assertEquals("A", read(new File(home, "docs/a.txt")));

		CloudSteps.operations(viewer, root, docs, a, home);
		thumbnail(child(root, "pic.png"));
		// a folder moves into another keeping its name
		assertTrue(root.getFile(viewer, "dest").mkdir());
		// renameTo with a target in another folder is the move; the target handle is built from
		// the destination folder's own wrapper.
		assertTrue(child(root, "new").renameTo(child(root, "dest").getFile(viewer, "new")));
		assertTrue(new File(home, "dest/new").isDirectory());
	}

	@Test
	public void expiredBoxTokenIsRefreshedWhenTheRowIsOpened() throws Exception {
		startViewer();
		create(viewer, R.string.box);
		signIn();
		Ui.waitFor(() -> rows(viewer) == 1);
		write(new File(data, "box2/user/a.txt"), "A");

		// The row is spoiled after sign-in and a new viewer started, so opening the row must
		// refresh; the old refresh token is kept to check that it was replaced too.
		BoxInfo2 info = (BoxInfo2) dao.query().get(0);
		String refresh = info.refreshToken;
		info.accessToken = "expired";
		info.expireTime = System.currentTimeMillis() - 1000;
		dao.update(info);

		startViewer();
		String path = open(viewer, 0);
		BoxInfo2 saved = (BoxInfo2) dao.query().get(0);
		assertNotEquals("expired", saved.accessToken);
		assertNotEquals(refresh, saved.refreshToken);
		assertTrue(saved.expireTime > System.currentTimeMillis());
		assertEquals(List.of("a.txt"), names(FileHelper.toFile(viewer, path).listFiles()));
	}

	@Test
	public void oldBoxRowIsSignedInAgainAndReplacedByANewOne() throws Exception {
		BoxInfo old = new BoxInfo();
		old.authToken = "no-longer-valid";
		old.account = "old@example";
		dao.update(old);
		// Kept to check that the replacement row reuses this id rather than adding a second row.
		int id = dao.query().get(0).id;

		startViewer();
		tap(0);
		// the old token is refused, so the viewer asks for a new sign-in
		Ui.waitFor(() -> shadowOf(viewer).peekNextStartedActivityForResult() != null);
		signIn();
		// The adapter's first item changes type once the new account has replaced the old one.
		Ui.waitFor(() -> viewer.getAdapter().getItems().get(0) instanceof BoxInfo2);
		assertEquals("user", shownName(viewer, 0));
		List<NetInfo> rows = dao.query();
		assertEquals(1, rows.size());
		assertTrue(rows.get(0) instanceof BoxInfo2);
		assertEquals(id, rows.get(0).id);
	}

	@Test
	public void boxSignInDeniedOrWithACodeTheServerRefusesAddsNoRow() throws Exception {
		startViewer();
		create(viewer, R.string.box);
		// A denied sign-in cancels the activity; an unknown code still finishes OK and fails only
		// later with a toast, and neither adds a row.
		assertEquals(Activity.RESULT_CANCELED, signIn("http://localhost?error=access_denied"));
		create(viewer, R.string.box);
		assertEquals(Activity.RESULT_OK, signIn("http://localhost?code=unknown"));
		Ui.waitFor(() -> viewer.getString(R.string.operation_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, rows(viewer));
		assertTrue(dao.query().isEmpty());
	}

	@Test
	public void oldBoxPathFromABookmarkBrowsesAndDownloads() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("replacement.server")
				+ "/www.box.net/api/1.0/rest?action=get_auth_token&login=old").openConnection();
		String answer = read(conn.getInputStream());
		// Pulls the hex token out of the JSON answer; if the pattern does not match, replaceAll
		// returns the answer unchanged.
		String token = answer.replaceAll(".*\"auth_token\":\"([0-9a-f]+)\".*", "$1");
		write(new File(data, "box/old/docs/a.txt"), "old A");

		// the path a bookmark of the old account holds
		BoxInfo info = new BoxInfo();
		info.authToken = token;
		// Built with the application context, because no viewer is started in this test.
		IFileWrapper root = FileHelper.toFile(RuntimeEnvironment.getApplication(), info.toPath());
		assertEquals(List.of("docs"), names(root.listFiles()));
		IFileWrapper docs = child(root, "docs");
		assertEquals(List.of("a.txt"), names(docs.listFiles()));
		assertEquals("old A", read(child(docs, "a.txt").openInputStream()));
		// an upload the server refuses, as its folder is gone, fails
		IFileWrapper b = docs.getFile(RuntimeEnvironment.getApplication(), "b.txt");
		// Both deletes must succeed; the file goes first, because a folder must be empty to
		// delete.
		assertTrue(new File(data, "box/old/docs/a.txt").delete() && new File(data, "box/old/docs").delete());
		assertThrows(IOException.class, () -> b.saveFile(new ByteArrayInputStream(new byte[1]), 1, 1, null));
	}

	/** The thumbnail the list shows for an image. */
	/**
	 * Opens the only row's account with docs/a.txt and pic.png in it, browses and reads them, and
	 * uploads docs/small.txt; gives the root, docs and a.txt.
	 */
	private IFileWrapper[] browseAndUpload(File home) throws Exception {
		write(new File(home, "docs/a.txt"), "A");
		png(new File(home, "pic.png"));
		IFileWrapper root = FileHelper.toFile(viewer, open(viewer, 0));
		assertEquals(List.of("docs", "pic.png"), names(root.listFiles()));
		IFileWrapper docs = child(root, "docs");
		IFileWrapper a = child(docs, "a.txt");
		assertEquals("A", read(a.openInputStream()));
		upload(docs, "small.txt", "small");
		assertEquals("small", read(new File(home, "docs/small.txt")));
		return new IFileWrapper[] { root, docs, a };
	}

	private void thumbnail(IFileWrapper pic) {
		ImageView view = new ImageView(viewer);
		ImageLoader loader = new ImageLoader(viewer);
		loader.displayImage(pic, view);
		// displayImage loads in the background; a drawable being set shows that the PNG was
		// fetched and decoded.
		Ui.waitFor(() -> view.getDrawable() != null);
		loader.destroy();
	}

	private void upload(IFileWrapper folder, String name, String content) throws Exception {
		File file = tmp.newFile(name);
		write(file, content);
		CloudSteps.upload(viewer, folder, file);
	}

	private void startViewer() {
		controller = Robolectric.buildActivity(NetworkViewer.class).setup();
		viewer = controller.get();
	}

	/**
	 * The host's part of the Box sign-in page: the browser fetches the page the activity loads and
	 * follows its redirect, which the activity's WebViewClient sees.
	 */
	private void signIn() throws Exception {
		signIn(null);
	}

	/** As signIn, but the page sends the browser to redirect instead, if given; the sign-in's result code. */
	private int signIn(String redirect) throws Exception {
		// Takes the activity started by create or by the tap, so it must be called after one of
		// them.
		IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
		assertEquals(AuthBoxActivity2.class.getName(), started.intent.getComponent().getClassName());
		Activity auth = Robolectric.buildActivity(AuthBoxActivity2.class, started.intent).setup().get();
		WebView web = (WebView) auth.findViewById(R.id.loginWebView);
		if (redirect == null) {
			HttpURLConnection conn = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
			// Redirects are not followed, so the Location the page sends can be given to the
			// WebViewClient the way the browser would.
			conn.setInstanceFollowRedirects(false);
			assertEquals(302, conn.getResponseCode());
			redirect = conn.getHeaderField("Location");
		}
		// true means the client took the redirect over instead of letting the WebView load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
		assertTrue(auth.isFinishing());
		// The result is delivered to the viewer by hand through receiveResult.
		shadowOf(viewer).receiveResult(started.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
		Ui.idle();
		return shadowOf(auth).getResultCode();
	}

	private void tap(int row) {
		((ListView) viewer.findViewById(R.id.entryList)).performItemClick(null, row, row);
		Ui.idle();
	}

	private static void png(File file) throws Exception {
		file.getParentFile().mkdirs();
		// A 40 by 20 solid red bitmap; PNG is lossless, so the quality of 100 makes no difference.
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
