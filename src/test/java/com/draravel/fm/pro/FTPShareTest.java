package com.draravel.fm.pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.draravel.fm.Ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** FTPShare (NetworkViewer's Share button): start, use and stop the FTP share of a folder. */
@RunWith(RobolectricTestRunner.class)
public class FTPShareTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	/**
	 * Kept as a controller, not only the activity, so a test can pause, stop and destroy the
	 * screen itself.
	 */
	private ActivityController<FTPShare> screen;
	private FTPShare share;
	/**
	 * Set by startService on every start. It stays null in a test that never starts the share,
	 * which tearDown checks.
	 */
	private ServiceController<FTPShareService> service;
	private File dir;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Wi-Fi on, at the loopback address
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

		// NetworkViewer's Share button opens FTPShare
		NetworkViewer viewer = Robolectric.buildActivity(NetworkViewer.class).setup().get();
		Ui.press(viewer, viewer.getString(R.string.share));
		Intent intent = shadowOf(viewer).getNextStartedActivity();
		assertEquals(FTPShare.class.getName(), intent.getComponent().getClassName());
		// FTPShare is built from the very intent the Share button produced, so any extras
		// NetworkViewer adds reach it.
		share = (screen = Robolectric.buildActivity(FTPShare.class, intent).setup()).get();

		dir = tmp.newFolder("shared");
		// Five bytes, so the listing in startShareServesFolder must report size 5.
		Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes());
	}

	@After
	public void tearDown() {
		// Only a share that is still running is destroyed, so a test that already stopped it is
		// not destroyed twice.
		if (service != null && FTPShareService.isRunning())
			service.destroy();
	}

	@Test
	public void startShareServesFolder() throws Exception {
		int port = start(dir, "joe", "secret");
		Notification notification = shadowOf(notifications()).getNotification(FTPShareService.NOTIFY_ID);
		assertNotNull(notification);
		// The notification's text must end with the same address FTPShare shows, port included.
		assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
				.endsWith("ftp://127.0.0.1:" + port + "/"));

		FTPClient client = client(port, "joe", "secret");
		FTPFile[] listed = client.listFiles();
		assertEquals(1, listed.length);
		assertEquals("a.txt", listed[0].getName());
		assertEquals(5, listed[0].getSize());
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		assertTrue(client.retrieveFile("a.txt", got));
		assertEquals("hello", got.toString());
		// An upload must land as a real file in the shared folder, which the next line reads back
		// from disk.
		assertTrue(client.storeFile("b.txt", new ByteArrayInputStream("up".getBytes())));
		assertEquals("up", new String(Files.readAllBytes(new File(dir, "b.txt").toPath())));
		client.disconnect();
	}

	@Test
	public void wrongLoginRefusedAndFolderIsJail() throws Exception {
		File outside = tmp.newFolder("outside");
		Files.write(new File(outside, "secret.txt").toPath(), "no".getBytes());
		// dir/link is a symlink leading out of the shared folder into outside, which holds
		// secret.txt.
		Files.createSymbolicLink(new File(dir, "link").toPath(), outside.toPath());
		int port = start(dir, "joe", "secret");

		// A wrong password and a wrong user are both refused, so client returns null.
		assertNull(client(port, "joe", "wrong"));
		assertNull(client(port, "bob", "secret"));

		FTPClient client = client(port, "joe", "secret");
		// Going above the root is accepted but leaves the client at "/". Likewise "../.." lists
		// the shared folder itself.
		assertTrue(client.changeWorkingDirectory(".."));
		assertEquals("/", client.printWorkingDirectory());
		// sorted makes the check independent of the order the server lists names in.
		assertArrayEquals(new String[] { "a.txt", "link" }, sorted(client.listNames("../..")));
		assertFalse(client.retrieveFile("../outside/secret.txt", new ByteArrayOutputStream()));
		// The symlink shows in listings, but entering it, reading through it and writing through
		// it all fail.
		assertFalse(client.changeWorkingDirectory("link"));
		assertFalse(client.retrieveFile("link/secret.txt", new ByteArrayOutputStream()));
		assertFalse(client.storeFile("link/evil.txt", new ByteArrayInputStream("x".getBytes())));
		// A "../" upload is not refused. It lands inside the shared folder, as the next three
		// checks show: outside is unchanged and nothing appears in the folder's parent.
		assertTrue(client.storeFile("../evil.txt", new ByteArrayInputStream("x".getBytes())));
		assertTrue(new File(dir, "evil.txt").exists());
		assertArrayEquals(new String[] { "secret.txt" }, outside.list());
		assertFalse(new File(dir.getParentFile(), "evil.txt").exists());
		client.disconnect();
	}

	@Test
	public void startNeedsValidSettingsAndWifi() throws Exception {
		fill(new File(dir, "missing"), "joe", "secret");
		// The Start button stays disabled for a folder that does not exist, and for an empty
		// password.
		assertFalse(share.findViewById(R.id.startBtn).isEnabled());
		fill(dir, "joe", "");
		assertFalse(share.findViewById(R.id.startBtn).isEnabled());

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
						NetworkInfo.State.CONNECTED));
		fill(dir, "joe", "secret");
		// With the network now mobile, Start still starts the service. The service then reports
		// operation_failed as a toast and stops itself.
		startService();
		Ui.waitFor(() -> share.getString(R.string.operation_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		assertFalse(FTPShareService.isRunning());
		assertEquals(View.VISIBLE, share.findViewById(R.id.start).getVisibility());
		// After the failed start the Start panel shows again and no notification is left behind.
		assertNull(shadowOf(notifications()).getNotification(FTPShareService.NOTIFY_ID));
	}

	@Test
	public void settingsTakeEffectOnNextStart() throws Exception {
		start(dir, "joe", "secret");
		stop(() -> share.findViewById(R.id.stopBtn).performClick());

		File other = tmp.newFolder("other");
		Files.write(new File(other, "c.txt").toPath(), "c".getBytes());
		// A new folder and new login are used, and the old login must now be refused, so settings
		// are read on each start rather than kept from the first one.
		int port = start(other, "ann", "pw2");
		assertNull(client(port, "joe", "secret"));
		FTPClient client = client(port, "ann", "pw2");
		assertEquals(Arrays.asList("c.txt"), Arrays.asList(client.listNames()));
		client.disconnect();
	}

	@Test
	public void stopFromShareAndFromNotification() throws Exception {
		start(dir, "joe", "secret");
		// while the share runs its settings are greyed, the user and password among them
		for (int id : new int[] { R.id.dir, R.id.username, R.id.password })
			assertFalse(share.findViewById(id).isEnabled());
		stop(() -> share.findViewById(R.id.stopBtn).performClick());
		assertStopped();
		assertTrue(share.findViewById(R.id.username).isEnabled());

		start(dir, "joe", "secret");
		// The notification's content intent opens NotificationActivity, and its OK button stops
		// the share just as the Stop button does.
		Intent opened = shadowOf(shadowOf(notifications()).getNotification(FTPShareService.NOTIFY_ID).contentIntent).getSavedIntent();
		NotificationActivity confirm = Robolectric.buildActivity(NotificationActivity.class, opened).setup().get();
		stop(() -> confirm.findViewById(R.id.ok).performClick());
		assertTrue(confirm.isFinishing());
		assertStopped();

		// the screen is left before the service has stopped: the stop's wait still ends
		start(dir, "joe", "secret");
		share.findViewById(R.id.stopBtn).performClick();
		// Stop shows a waiting dialog. The screen is destroyed before the service, and the dialog
		// must still close once the service is destroyed.
		Dialog waiting = ShadowDialog.getLatestDialog();
		Ui.waitFor(() -> shadowOf(app).getNextStoppedService() != null);
		screen.pause().stop().destroy();
		service.destroy();
		Ui.waitFor(() -> !waiting.isShowing());
	}

	// Fills in the settings and starts the share; returns the port of the ftp:// address FTPShare shows.
	private int start(File folder, String user, String password) throws Exception {
		fill(folder, user, password);
		startService();
		// The Stop panel becoming visible is the sign that the service has started and the address
		// is shown.
		Ui.waitFor(() -> share.findViewById(R.id.stop).getVisibility() == View.VISIBLE);
		URI url = URI.create(((TextView) share.findViewById(R.id.path)).getText().toString());
		assertEquals("ftp://127.0.0.1:" + url.getPort() + "/", url.toString());
		return url.getPort();
	}

	private void fill(File folder, String user, String password) {
		((CheckBox) share.findViewById(R.id.anonymous)).setChecked(false);
		((EditText) share.findViewById(R.id.username)).setText(user);
		((EditText) share.findViewById(R.id.password)).setText(password);
		((EditText) share.findViewById(R.id.dir)).setText(folder.getPath());
	}

	// Presses Start and does the host's part: the service it started is created and started.
	private void startService() {
		share.findViewById(R.id.startBtn).performClick();
		// A one-element array, so the lambda can store the intent it found.
		Intent[] started = new Intent[1];
		Ui.waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
		// The service is created from the captured intent and given one start command, with flags
		// 0 and start id 1.
		service = Robolectric.buildService(FTPShareService.class, started[0]).create().startCommand(0, 1);
	}

	// Presses a stop button and does the host's part: the service it stopped is destroyed.
	private void stop(Runnable press) {
		press.run();
		// A stopped-service record means the screen asked for the stop. Destroying the service
		// stands in for the host, and only then does the Start panel come back.
		Ui.waitFor(() -> shadowOf(app).getNextStoppedService() != null);
		service.destroy();
		Ui.waitFor(() -> share.findViewById(R.id.start).getVisibility() == View.VISIBLE);
	}

	// The share's port is checked on its own socket: once free, another program may take the port.
	private void assertStopped() {
		assertFalse(FTPShareService.isRunning());
		assertNull(shadowOf(notifications()).getNotification(FTPShareService.NOTIFY_ID));
		// The service's own listen socket is checked rather than probing the port, since another
		// program could take a freed port.
		assertTrue(service.get().listenSocket.isClosed());
	}

	// A logged-in client in passive binary mode, or null when the login is refused.
	private static FTPClient client(int port, String user, String password) throws Exception {
		FTPClient client = new FTPClient();
		client.connect("127.0.0.1", port);
		// On a refused login the connection is closed before returning null, so no test leaks a
		// socket.
		if (!client.login(user, password)) {
			client.disconnect();
			return null;
		}
		// In passive mode the client opens the data connections itself. Binary type keeps sizes
		// and bytes exactly as stored.
		client.enterLocalPassiveMode();
		client.setFileType(FTP.BINARY_FILE_TYPE);
		return client;
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static String[] sorted(String[] names) {
		List<String> list = Arrays.asList(names);
		// Arrays.asList is backed by names, so sorting the list also sorts the array in place.
		// Passing null sorts by natural String order.
		list.sort(null);
		return list.toArray(new String[0]);
	}
}
