/*
 * Runs each account type end to end. setUp starts a ReplacementServer on a free port over a
 * temporary folder, publishes its address and a per-test WebDAV folder through system properties,
 * and then builds NetworkViewer. Each test adds an account through the viewer's own UI, opens its
 * row and works on the path, then checks files directly in the server's folders. Rows are also
 * read and edited through NetworkDAO on the same database to set up expired or refused tokens.
 * tearDown clears the properties and removes the Yandex folder so that tests do not see each
 * other's files.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;

import com.draravel.fm.Ui;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.db.FileDBHelper;
import com.draravel.fm.db.NetworkDAO;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.pro.NetworkViewer;
import com.draravel.fm.pro.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

/**
 * Google Drive, SkyDrive, SugarSync, Ubuntu One and Yandex accounts added in NetworkViewer against the
 * replacement server, opened from their row and worked on; results are read in the server's folders.
 * Yandex's WebDAV is handed on to the WebDAV server .ci/servers starts (a folder of its root).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAccounts2Test {
	/**
	 * A host folder that the external WebDAV server serves; each test gets a fresh subfolder of
	 * it.
	 */
	private static final String DAV_ROOT = "/tmp/fm-servers/dav";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private File data;
	private File yandexHome;
	private FileDBHelper db;
	private NetworkViewer viewer;

	@Before
	public void setUp() throws Exception {
		data = tmp.newFolder("server");
		// nanoTime gives each test its own folder name, so leftovers from another run do not show
		// up in listings.
		yandexHome = new File(DAV_ROOT, "yandex" + System.nanoTime());
		System.setProperty("yandex.webdav", "http://127.0.0.1:18080/" + yandexHome.getName());
		// Port 0 lets the system pick a free port, which is read back from getAddress for the
		// property.
		server = ReplacementServer.start(0, data);
		System.setProperty("replacement.server", "http://127.0.0.1:" + server.getAddress().getPort());
		db = new FileDBHelper(RuntimeEnvironment.getApplication());
		viewer = Robolectric.buildActivity(NetworkViewer.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		System.clearProperty("replacement.server");
		System.clearProperty("yandex.webdav");
		server.stop(0);
		db.close();
		if (yandexHome.exists())
			try (Stream<java.nio.file.Path> paths = Files.walk(yandexHome.toPath())) {
				// Reverse order deletes children before their parents, since File.delete only
				// removes empty folders.
				paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
	}

	@Test
	public void googleDriveSignedInOnItsPage() throws Exception {
		signInGoogle();
		assertEquals("user", shownName(viewer, 0));
		IFileWrapper root = FileHelper.toFile(viewer, open(viewer, 0));
		jobs(root, new File(data, "gdrive/user"));
		// a new file made and then saved is one file
		IFileWrapper c = root.getFile(viewer, "c.txt");
		assertTrue(c.createNewFile());
		c.saveFile(new ByteArrayInputStream("C".getBytes()), 1, 1, null);
		assertEquals("C", read(new File(data, "gdrive/user/c.txt")));
	}

	@Test
	public void expiredGoogleTokenIsRefreshedAndKept() throws Exception {
		signInGoogle();
		// The stored token is spoiled and the viewer rebuilt, so opening the row must refresh it;
		// the row is then read again to see that the new token and its expiry were written back.
		GDriveInfo info = (GDriveInfo) new NetworkDAO(db).query().get(0);
		info.accessToken = "expired";
		info.expiration = System.currentTimeMillis() - 1000;
		new NetworkDAO(db).update(info);
		write(new File(data, "gdrive/user/a.txt"), "A");

		viewer = Robolectric.buildActivity(NetworkViewer.class).setup().get();
		assertEquals(List.of("a.txt"), names(FileHelper.toFile(viewer, open(viewer, 0)).listFiles()));
		GDriveInfo saved = (GDriveInfo) new NetworkDAO(db).query().get(0);
		assertNotEquals("expired", saved.accessToken);
		assertTrue(saved.expiration > System.currentTimeMillis());
	}

	@Test
	public void oldGoogleDrivePathFromABookmark() throws Exception {
		GDriveInfo info = new GDriveInfo();
		// The server's auth page carries the code in its title; stripping the prefix leaves the
		// code that queryAccessToken exchanges.
		info.accessCode = title(System.getProperty("replacement.server")
				+ "/accounts.google.com/o/oauth2/auth?login_hint=old").replace("Success code=", "");
		GDriveHelper.queryAccessToken(info);
		info.account = "old";
		new NetworkDAO(db).update(info);
		// the path a bookmark of the old account holds
		jobs(FileHelper.toFile(viewer, info.toPath()), new File(data, "gdrive/old"));
	}

	@Test
	public void skyDriveSignedInThroughLive() throws Exception {
		create(viewer, R.string.skydrive);
		Ui.waitFor(() -> rows(viewer) == 1);
		assertEquals("user", shownName(viewer, 0));
		// a second account from the same menu gets a row of its own
		create(viewer, R.string.skydrive);
		Ui.waitFor(() -> rows(viewer) == 2);
		assertEquals(2, new NetworkDAO(db).query().size());
		IFileWrapper root = FileHelper.toFile(viewer, open(viewer, 0));
		jobs(root, new File(data, "live/user"));

		// a file removed meanwhile keeps its name
		write(new File(data, "live/user/c.txt"), "C");
		// c is rebuilt from its path alone, and the server copy is removed before length is asked,
		// so getName must still give the name after the server no longer knows the file.
		IFileWrapper c = FileHelper.toFile(viewer, child(root, "c.txt").getPath());
		new File(data, "live/user/c.txt").delete();
		c.length();
		assertEquals("c.txt", c.getName());

		// a refresh token the service refuses is cleared from the row
		SkyDriveInfo info = (SkyDriveInfo) new NetworkDAO(db).query().get(1);
		info.refreshToken = "refused";
		// A null client together with the cleared column in the row read again shows that the
		// refusal was stored, not just returned.
		assertNull(new SkyDriveHelper(viewer, info).getClient());
		assertNull(((SkyDriveInfo) new NetworkDAO(db).queryNetworkInfo("_id=" + info.id)).refreshToken);
	}

	@Test
	public void sugarSyncWithUserAndPassword() throws Exception {
		// The server's password list is written before the sign-in that must accept it.
		write(new File(data, "sugarsync/.passwords"), "user=secret\n");
		signIn(R.string.sugarsync, "user", "secret");
		Ui.waitFor(() -> rows(viewer) == 1);
		assertEquals("user", shownName(viewer, 0));
		IFileWrapper user = FileHelper.toFile(viewer, open(viewer, 0));
		jobs(child(user, "Magic Briefcase"), new File(data, "sugarsync/user/Magic Briefcase"));
	}

	@Test
	public void ubuntuOneWithUserAndPassword() throws Exception {
		write(new File(data, "ubuntu/.passwords"), "me@example.com=secret\n");
		signIn(R.string.ubuntuone, "me@example.com", "secret");
		Ui.waitFor(() -> rows(viewer) == 1);
		assertEquals("me@example.com", shownName(viewer, 0));
		IFileWrapper root = FileHelper.toFile(viewer, open(viewer, 0));
		File home = new File(data, "ubuntu/me@example.com/Ubuntu One");
		jobs(root, home);
		// a file that is there already is not made anew
		write(new File(home, "c.txt"), "C");
		// createNewFile gives false and the content stays, so an existing file is not replaced
		// with an empty one.
		assertFalse(root.getFile(viewer, "c.txt").createNewFile());
		assertEquals("C", read(new File(home, "c.txt")));
	}

	@Test
	public void yandexWithUserAndPassword() throws Exception {
		makeYandexHome();
		signIn(R.string.yandex, "fmtest", "fmpass");
		Ui.waitFor(() -> rows(viewer) == 1);
		// For this service the row shows the label typed in signIn, not the user name.
		assertEquals("disk", shownName(viewer, 0));
		IFileWrapper root = FileHelper.toFile(viewer, open(viewer, 0));
		jobs(root, yandexHome);
		// more uploads than the client keeps connections for one host: each gives its connection back
		for (String name : new String[] { "1.txt", "2.txt", "3.txt" }) {
			File file = tmp.newFile(name);
			write(file, name);
			CloudSteps.upload(viewer, root, file);
			// Each upload is checked on disk before the next starts, so a connection that is never
			// given back shows up at the upload that hangs.
			assertEquals(name, read(new File(yandexHome, name)));
		}
	}

	@Test
	public void wrongPasswordsAddNoAccountAndKeepTheDialog() throws Exception {
		write(new File(data, "sugarsync/.passwords"), "user=secret\n");
		write(new File(data, "ubuntu/.passwords"), "me@example.com=secret\n");
		makeYandexHome();
		String[][] accounts = { { "user", "secret" }, { "me@example.com", "secret" }, { "fmtest", "fmpass" } };
		int[] services = { R.string.sugarsync, R.string.ubuntuone, R.string.yandex };
		for (int i = 0; i < services.length; i++) {
			// ShadowToast counts every toast of the test, so after service i exactly i+1 error
			// toasts must have been shown; after the third service that is 3.
			int toasts = i + 1;
			Dialog dialog = signIn(services[i], accounts[i][0], "wrong");
			Ui.waitFor(() -> ShadowToast.shownToastCount() == toasts);
			assertEquals(viewer.getString(R.string.connection_error_desc), ShadowToast.getTextOfLatestToast());
			// The dialog stays open after a failed sign-in; dismissing it lets the next create
			// open a fresh one, which getLatestDialog then returns.
			assertTrue(dialog.isShowing());
			dialog.dismiss();
		}
		assertEquals(0, rows(viewer));
		assertTrue(new NetworkDAO(db).query().isEmpty());
	}

	/** Adds a Google Drive account: its sign-in page in AuthGDriveActivity, and the viewer's result. */
	private void signInGoogle() throws Exception {
		create(viewer, R.string.gdrive);
		// create starts AuthGDriveActivity for a result; the test builds that activity itself from
		// the captured intent.
		IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
		Activity auth = Robolectric.buildActivity(AuthGDriveActivity.class, started.intent).setup().get();
		// the host's part: the browser loads the page and shows its title
		WebView web = (WebView) auth.findViewById(R.id.loginWebView);
		String url = shadowOf(web).getLastLoadedUrl();
		shadowOf(web).pushEntryToHistory(title(url)); // Robolectric's WebView gives the last entry as its title
		// With the title in place, onPageFinished lets the activity read the code and finish with
		// a result, which is then handed to the viewer by hand.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertTrue(auth.isFinishing());
		shadowOf(viewer).receiveResult(started.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
		Ui.waitFor(() -> rows(viewer) == 1);
	}

	/** Fills the service's sign-in dialog (label "disk" where it asks for one) and presses OK. */
	private Dialog signIn(int service, String user, String password) {
		create(viewer, service);
		// The dialog that create opens is the latest one, as long as no other dialog opens in
		// between.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.username)).setText(user);
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		EditText label = (EditText) dialog.findViewById(R.id.label);
		// Only some services' dialogs have a label field; where it is missing, findViewById gives
		// null.
		if (label != null)
			label.setText("disk");
		dialog.findViewById(R.id.button1).performClick();
		// idle, not waitFor: the caller decides whether to wait for a row or for a toast.
		Ui.idle();
		return dialog;
	}

	/** The Yandex account's root, made through the WebDAV server (it doesn't see folders made beside it at once). */
	private void makeYandexHome() throws Exception {
		HttpRequest mkcol = HttpRequest.newBuilder(URI.create(System.getProperty("yandex.webdav") + "/"))
				.method("MKCOL", HttpRequest.BodyPublishers.noBody())
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("fmtest:fmpass".getBytes())).build();
		// 201 means the folder was created; WebDAV refuses MKCOL on an existing collection, so a
		// reused name would fail here.
		assertEquals(201, HttpClient.newHttpClient().send(mkcol, HttpResponse.BodyHandlers.discarding()).statusCode());
	}

	/** Browse, download, upload, then the file operations, on the account's root and its folder home. */
	private void jobs(IFileWrapper root, File home) throws Exception {
		// The fixture is written straight into the server's folder and then found through the
		// client, so the listing must show files the app did not make.
		write(new File(home, "docs/a.txt"), "A");
		assertTrue(names(root.listFiles()).contains("docs"));
		IFileWrapper docs = child(root, "docs");
		IFileWrapper a = child(docs, "a.txt");
		assertEquals("A", read(a.openInputStream()));
		File small = tmp.newFile("small.txt");
		write(small, "small");
		CloudSteps.upload(viewer, docs, small);
		assertEquals("small", read(new File(home, "docs/small.txt")));
		CloudSteps.operations(viewer, root, docs, a, home);
	}

	/** The title of the page at url. */
	private static String title(String url) throws Exception {
		// (?s) lets the dot match line breaks so the title is found in a multi-line page; if there
		// is no title, the whole page comes back unchanged.
		return read(new URL(url).openStream()).replaceAll("(?s).*<title>(.*?)</title>.*", "$1");
	}
}
