/*
 * Drives NetworkViewer from the main screen against live servers on loopback, and checks every
 * result in the server's own folder. Each test starts a fresh FileManager on an empty temporary
 * local folder. viewer() presses Network and keeps the request intent. open later feeds that
 * intent back to the main screen with the viewer's result, so viewer() must run before open.
 * Servers started in this JVM, and the change to the default TLS context, are registered in
 * closing and undone after each test. workOn is the shared check once a connection's folder is on
 * screen.
 */
package com.draravel.fm.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.draravel.fm.Ui;
import com.draravel.fm.action.Action;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.db.BookmarkDAO;
import com.draravel.fm.db.FileDBHelper;
import com.draravel.fm.model.Bookmark;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.pro.FileManager;
import com.draravel.fm.pro.NetworkViewer;
import com.draravel.fm.pro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import jcifs.Config;
import jcifs.smb.SmbConstantsExt;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The jobs of NetworkViewer (Network on the main screen) against real servers on loopback. Samba
 * (SMB1) and WebDAV (http and https) are started by .ci/servers; FTP/FTPS and SFTP run in this JVM.
 * Each connection is made in its dialog, opened from its row, and the folder it gives the main
 * screen is worked on; results are read on the server's folder.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	/** Where .ci/servers keeps the SMB share ("fmshare"), the WebDAV root and its certificate. */
	private static final String SERVERS = "/tmp/fm-servers";
	/**
	 * The login the in-JVM servers accept and the dialogs fill in; the tests also log in to the
	 * Samba and WebDAV servers with it.
	 */
	private static final String USER = "fmtest";
	private static final String PASS = "fmpass";
	/**
	 * Ports of the WebDAV server, plain and TLS; the test builds each dialog address from them.
	 */
	private static final int DAV_HTTP = 18080;
	private static final int DAV_HTTPS = 18443;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FileManager fm;
	private Intent request;
	/**
	 * Things to undo after each test, added as servers start or settings change, and run in order
	 * by tearDown.
	 */
	private final List<AutoCloseable> closing = new ArrayList<AutoCloseable>();

	@Before
	public void setUp() throws Exception {
		// Each test starts the main screen on its own empty local folder.
		fm = Ui.start(tmp.newFolder("local"));
	}

	@After
	public void tearDown() throws Exception {
		for (AutoCloseable c : closing)
			c.close();
	}

	@Test
	public void savedConnectionsAreCreatedEditedBookmarkedDeletedAndKept() throws Exception {
		NetworkViewer viewer = viewer();
		// Create opens a menu, "FTP/FTPS/SFTP" opens a submenu, and "SFTP" opens the connection
		// dialog that is returned.
		Dialog dialog = create(viewer, "FTP/FTPS/SFTP", "SFTP");
		fillFtp(dialog, "box", "127.0.0.1/pub", 2222);
		click(dialog, R.id.button1);
		assertEquals(Arrays.asList("box"), rows(viewer));

		// Finishing and then building a new viewer shows that the row was read back from storage,
		// not kept by the old activity.
		viewer.finish();
		viewer = viewer();
		assertEquals(Arrays.asList("box"), rows(viewer));

		longPress(viewer, "box", "Edit");
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("127.0.0.1/pub", text(dialog, R.id.address));
		set(dialog, R.id.label, "server");
		click(dialog, R.id.button1);
		assertEquals(Arrays.asList("server"), rows(viewer));

		longPress(viewer, "server", "Bookmark");
		click(ShadowDialog.getLatestDialog(), R.id.button1);
		List<Bookmark> bookmarks = new BookmarkDAO(new FileDBHelper(fm)).queryBookmarks();
		// The newest bookmark is last. The user and password go into the authority
		// percent-encoded, ':' as %3A and '@' as %40, followed by the port and the folder.
		assertEquals("sftp://fmtest%3Afmpass%40127.0.0.1:2222/pub", bookmarks.get(bookmarks.size() - 1).path);

		// a port typed with spaces is taken, and an address without a folder drops the old one
		longPress(viewer, "server", "Edit");
		set(ShadowDialog.getLatestDialog(), R.id.address, "127.0.0.1");
		set(ShadowDialog.getLatestDialog(), R.id.port, " 2222 ");
		click(ShadowDialog.getLatestDialog(), R.id.button1);
		// The edited row's path has lost "/pub", and the padded " 2222 " became port 2222.
		assertEquals("sftp://fmtest%3Afmpass%40127.0.0.1:2222", viewer.getAdapter().getItems().get(0).toPath());

		longPress(viewer, "server", "Delete");
		assertTrue(rows(viewer).isEmpty());
		viewer.finish();
		// A brand-new viewer shows no rows, so the delete reached storage.
		assertTrue(rows(viewer()).isEmpty());
	}

	@Test
	public void lanScanFindsSambaAndItsShareIsWorkedOn() throws Exception {
		// A fresh folder holding a.txt inside the Samba share's folder.
		File server = shared("smb");
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) fm.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

		NetworkViewer viewer = viewer();
		Ui.press(viewer, "Scan");
		Ui.waitFor(() -> !scanned(viewer).isEmpty());
		// The scanned entry's account is the name its row shows, which longPress and open use to
		// find it.
		String host = scanned(viewer).get(0).account;

		longPress(viewer, host, "Edit");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("127.0.0.1", text(dialog, R.id.address));
		((CheckBox) dialog.findViewById(R.id.anonymous)).setChecked(false);
		set(dialog, R.id.username, USER);
		set(dialog, R.id.password, "wrong");
		// A wrong password must toast failure and the right one success, so both outcomes are
		// checked in the same dialog before saving.
		click(dialog, R.id.test);
		Ui.waitFor(() -> "Connection failed".equals(ShadowToast.getTextOfLatestToast()));
		set(dialog, R.id.password, PASS);
		click(dialog, R.id.test);
		Ui.waitFor(() -> "Connection succeeded".equals(ShadowToast.getTextOfLatestToast()));
		click(dialog, R.id.button1);

		// The share root is listed first; the taps then descend into fmshare and then into the
		// test folder.
		open(viewer, host, "fmshare");
		Ui.tap(fm, "fmshare");
		showing(server.getName());
		Ui.tap(fm, server.getName());
		showing("a.txt");
		workOn(server);

		// an address naming a folder inside the share lists it without a trailing "/"; one naming a file gives the file
		NetworkViewer again = viewer();
		longPress(again, host, "Edit");
		set(ShadowDialog.getLatestDialog(), R.id.address, "127.0.0.1/fmshare/" + server.getName());
		click(ShadowDialog.getLatestDialog(), R.id.button1);
		open(again, host, "b.txt");
		// Builds the smb URL the edited connection leads to, login percent-encoded. The file is 5
		// bytes because workOn renamed "hello" from a.txt to b.txt.
		IFileWrapper file = FileHelper.toFile(fm, "smb://" + USER + "%3A" + PASS + "%40127.0.0.1/fmshare/" + server.getName() + "/b.txt");
		assertFalse(file.isDirectory());
		assertEquals(5, file.length());

		// the retry that turns extended security off uses LM compatibility 0, turning it on again 3
		for (int i = 0; i < 2; i++) {
			boolean on = Config.getBoolean("jcifs.smb.client.useExtendedSecurity", true);
			SmbConstantsExt.changeExtSecurity(host);
			assertEquals(on ? 0 : 3, SmbConstantsExt.getLmCompatibility());
		}
	}

	@Test
	public void ftpActiveAndPassive() throws Exception {
		// ports[0] is the plain listener, which also accepts explicit FTPS; ports[1] is the
		// implicit one.
		int[] ports = startFtp();
		workOnFtp("FTP", ports[0], true, false);
		workOnFtp("FTP", ports[0], false, false);
	}

	@Test
	public void ftpsExplicitAndImplicit() throws Exception {
		int[] ports = startFtp();
		workOnFtp("FTPS", ports[0], true, false);
		// Implicit FTPS must use the second listener, which starts TLS as soon as a client
		// connects.
		workOnFtp("FTPS", ports[1], true, true);
	}

	@Test
	public void sftp() throws Exception {
		workOnFtp("SFTP", startSftp(), true, false);

		// a folder right under the root is named; one not listed yet finds its file on the server
		IFileWrapper folder = FileHelper.toFile(fm, fm.getCurrentFolder().getPath());
		// workOnFtp named this folder "SFTP" + true + false, giving "SFTPtruefalse".
		assertEquals("SFTPtruefalse", folder.getName());
		assertTrue(folder.checkExist(fm, "b.txt"));
		// a file that cannot be read fails and leaves no connection open
		int sessions = sshd.getActiveSessions().size();
		// The session count taken just before is the baseline. The three failed opens must not
		// leave extra sessions, which the wait below checks.
		for (int i = 0; i < 3; i++) {
			try {
				// Opening a missing file must throw IOException; fail() catches the case where it
				// returns.
				folder.getFile(fm, "missing.txt").openInputStream();
				fail();
			} catch (IOException expected) {
			}
		}
		Ui.waitFor(() -> sshd.getActiveSessions().size() <= sessions);
	}

	@Test
	public void webDavOverHttpAndHttps() throws Exception {
		// The certificate is trusted before the loop; the http pass simply does not use it.
		trustDavCertificate();
		for (boolean https : new boolean[] { false, true }) {
			// Each pass gets its own server folder, so the two passes do not see each other's
			// files.
			File server = shared("dav");
			NetworkViewer viewer = viewer();
			Dialog dialog = create(viewer, "WebDAV");
			set(dialog, R.id.label, server.getName());
			set(dialog, R.id.address, "127.0.0.1:" + (https ? DAV_HTTPS : DAV_HTTP) + "/" + server.getName());
			// The scheme button picks plain or TLS, and the address carries the matching port.
			click(dialog, https ? R.id.https : R.id.http);
			set(dialog, R.id.username, USER);
			set(dialog, R.id.password, PASS);
			click(dialog, R.id.button1);
			open(viewer, server.getName(), "a.txt");
			workOn(server);

			// a folder named without its trailing "/" lists the files inside it
			String path = fm.getCurrentFolder().getPath();
			// path ends with "/", and cutting the slash off must still list the folder. After
			// workOn only b.txt is left, so files[0] is that file, and its path comes back with
			// the slash.
			IFileWrapper[] files = FileHelper.toFile(fm, path.substring(0, path.length() - 1)).listFiles();
			assertEquals(path + "b.txt", files[0].getPath());
		}
	}

	@Test
	public void timestampWithAPositiveOffset() {
		// A positive offset means local time is ahead of UTC, so it must be subtracted:
		// 11:50:30+01:30 is 10:20:30 UTC.
		assertEquals(1299234030000L, NetworkHelper.parseRfc3339Timestamp("2011-03-04T11:50:30+01:30"));
	}

	@Test
	public void audioInANetworkFolderIsStreamedWithRanges() throws Exception {
		File root = tmp.newFolder("stream");
		byte[] data = new byte[5000];
		// Each byte holds the low eight bits of its index, so a range served from an offset that
		// is not a multiple of 256 shows up as a mismatch.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		Files.write(new File(root, "song.mp3").toPath(), data);
		// Set before startSftp, which only makes its own root when none is set yet.
		sftpRoot = root;
		int port = startSftp();

		NetworkViewer viewer = viewer();
		Dialog dialog = create(viewer, "FTP/FTPS/SFTP", "SFTP");
		fillFtp(dialog, "music", "127.0.0.1", port);
		click(dialog, R.id.button1);
		open(viewer, "music", "song.mp3");

		Ui.tap(fm, "song.mp3");
		Intent[] started = new Intent[1];
		// Polls until the main screen starts an activity; the one-element array lets the lambda
		// hand the intent out.
		Ui.waitFor(() -> (started[0] = shadowOf(fm).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, started[0].getAction());
		String url = started[0].getData().toString();
		// The audio is handed on as a local http URL, not as an sftp path.
		assertTrue(url, url.startsWith("http://127.0.0.1:"));

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestProperty("Range", "bytes=100-199");
		// A partial request gets 206. Content-Range names bytes 100-199 of the 5000, and the body
		// must be exactly those 100 bytes.
		assertEquals(206, connection.getResponseCode());
		assertEquals("bytes 100-199/5000", connection.getHeaderField("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(data, 100, 200), connection.getInputStream().readAllBytes());

		// another app asking the server for a file by its path alone is refused
		URL other = new URL("http://127.0.0.1:" + new URL(url).getPort() + "/" + new File(root, "song.mp3").getPath());
		assertEquals(403, ((HttpURLConnection) other.openConnection()).getResponseCode());
	}

	/**
	 * Downloads, uploads, renames, creates a folder and deletes in the folder the main screen shows,
	 * calling the wrappers as the paste, rename, create and delete actions do.
	 */
	private void workOn(File server) throws Exception {
		// The folder and files the main screen shows after open are the ones worked on.
		IFileWrapper folder = fm.getCurrentFolder();
		IFileWrapper remote = null;
		for (IFileWrapper file : fm.getCurrentFiles())
			if (file.getName().equals("a.txt"))
				remote = file;

		File download = new File(tmp.newFolder(), "a.txt");
		// Download: the local wrapper copies from the remote a.txt, which must hold "hello".
		FileHelper.toFile(fm, download.getPath()).copyFile(remote, remote.length(), null);
		assertEquals("hello", read(download));

		File upload = new File(tmp.newFolder(), "up.txt");
		Files.write(upload.toPath(), "upload".getBytes(StandardCharsets.UTF_8));
		folder.getFile(fm, "up.txt").copyFile(FileHelper.toFile(fm, upload.getPath()), upload.length(), null);
		// Polls until the upload shows on the server's disk; read gives null until the file is
		// readable.
		Ui.waitFor(() -> "upload".equals(read(new File(server, "up.txt"))));

		// Renaming within the folder turns the server's a.txt into b.txt with the same content.
		assertTrue(remote.renameTo(folder.getFile(fm, "b.txt")));
		assertEquals("hello", read(new File(server, "b.txt")));
		assertFalse(new File(server, "a.txt").exists());

		assertTrue(folder.getFile(fm, "new").mkdir());
		assertTrue(new File(server, "new").isDirectory());

		// the rows the user deletes come from the refreshed listing
		for (IFileWrapper file : folder.listFiles())
			if (file.getName().equals("up.txt") || file.getName().equals("new"))
				assertTrue(file.getName(), FileHelper.delete(file, new ArrayList<String>()));
		assertFalse(new File(server, "up.txt").exists());
		assertFalse(new File(server, "new").exists());
	}

	/**
	 * A test may set sftpRoot before startSftp. sshd is kept so the sftp test can count its
	 * sessions.
	 */
	private File sftpRoot;
	private SshServer sshd;
	private File ftpRoot;

	/** Makes an FTP, FTPS or SFTP connection in its dialog, opens it and works on its folder. */
	private void workOnFtp(String type, int port, boolean passive, boolean implicit) throws Exception {
		// The folder name joins the type and both flags, e.g. "FTPtruefalse", so each call in a
		// test gets its own folder. SFTP folders go under the SFTP root.
		File server = seed(new File("SFTP".equals(type) ? sftpRoot : ftpRoot, type + passive + implicit));
		NetworkViewer viewer = viewer();
		Dialog dialog = create(viewer, "FTP/FTPS/SFTP", type);
		fillFtp(dialog, server.getName(), "127.0.0.1/" + server.getName(), port);
		// Active and passive apply only to FTP and FTPS, implicit and explicit only to FTPS.
		if (!"SFTP".equals(type))
			click(dialog, passive ? R.id.passive : R.id.active);
		if ("FTPS".equals(type))
			click(dialog, implicit ? R.id.implicit : R.id.explicit);
		click(dialog, R.id.button1);
		open(viewer, server.getName(), "a.txt");
		workOn(server);
	}

	/**
	 * Fills the FTP dialog and unticks anonymous, so the username and password are used.
	 */
	private void fillFtp(Dialog dialog, String label, String address, int port) {
		set(dialog, R.id.label, label);
		set(dialog, R.id.address, address);
		set(dialog, R.id.port, "" + port);
		((CheckBox) dialog.findViewById(R.id.anonymous)).setChecked(false);
		set(dialog, R.id.username, USER);
		set(dialog, R.id.password, PASS);
	}

	/** Apache FtpServer with a plain/explicit FTPS listener and an implicit FTPS one. */
	private int[] startFtp() throws Exception {
		ftpRoot = tmp.newFolder("ftp");
		FtpServerFactory factory = new FtpServerFactory();
		// One user with write permission whose home is ftpRoot, so the dialog's "/name" folder
		// lies inside it.
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(PASS);
		user.setHomeDirectory(ftpRoot.getPath());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		users.save(user);
		factory.setUserManager(users);

		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(new File(NetworkTest.class.getResource("ftps.p12").toURI()));
		ssl.setKeystoreType("PKCS12");
		ssl.setKeystorePassword("fmtestks");
		// Both ports are picked before any listener is made.
		int[] ports = { freePort(), freePort() };
		for (int i = 0; i < 2; i++) {
			ListenerFactory listener = new ListenerFactory();
			listener.setServerAddress("127.0.0.1");
			listener.setPort(ports[i]);
			listener.setSslConfiguration(ssl.createSslConfiguration());
			// Listener 0 is plain and takes explicit TLS on request; listener 1 is implicit.
			listener.setImplicitSsl(i == 1);
			DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
			// Passive data connections are also offered on loopback.
			data.setPassiveAddress("127.0.0.1");
			listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
			factory.addListener(i == 0 ? "default" : "implicit", listener.createListener());
		}
		FtpServer server = factory.createServer();
		server.start();
		// The server is stopped in tearDown.
		closing.add(server::stop);
		return ports;
	}

	/** Apache MINA SSHD with SFTP on a folder, password login. */
	private int startSftp() throws Exception {
		if (sftpRoot == null)
			sftpRoot = tmp.newFolder("sftp");
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// Port 0 lets the OS choose; getPort after start returns the port actually bound.
		sshd.setPort(0);
		// The host key file lives in the test's temporary folder.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(tmp.getRoot().toPath().resolve("host.key")));
		sshd.setPasswordAuthenticator((name, password, session) -> USER.equals(name) && PASS.equals(password));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// The SFTP root is sftpRoot, so "/name" paths in the dialog land in its subfolders.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(sftpRoot.toPath()));
		sshd.start();
		closing.add(sshd::stop);
		return sshd.getPort();
	}

	/** Lets the https WebDAV server's own certificate be trusted, as a user installs it. */
	private void trustDavCertificate() throws Exception {
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		// An empty store that then holds only the WebDAV server's certificate.
		store.load(null, null);
		try (FileInputStream in = new FileInputStream(SERVERS + "/dav-cert.pem")) {
			store.setCertificateEntry("dav", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		// The previous default is kept and restored in tearDown, so the changed trust does not
		// outlast the test.
		SSLContext previous = SSLContext.getDefault();
		SSLContext.setDefault(context);
		closing.add(() -> SSLContext.setDefault(previous));
	}

	/** A new folder with a.txt in the folder a Debian server shares; removed after the test. */
	private File shared(String kind) throws Exception {
		// nanoTime gives each call its own folder name inside the shared server folder.
		File folder = seed(new File(SERVERS + "/" + kind, "t" + System.nanoTime()));
		closing.add(() -> {
			try (Stream<java.nio.file.Path> paths = Files.walk(folder.toPath())) {
				// Reverse order deletes children before their parents, so each folder is empty
				// when its turn comes.
				paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		});
		return folder;
	}

	private static File seed(File folder) throws Exception {
		// mkdirs must create the folder, so a leftover folder of the same name fails the test.
		assertTrue(folder.mkdirs());
		Files.write(new File(folder, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		return folder;
	}

	/** Presses Network on the main screen and starts the viewer it asks for. */
	private NetworkViewer viewer() {
		Ui.press(fm, "Network");
		// request is kept for open, which hands the viewer's result back to fm with it.
		request = shadowOf(fm).getNextStartedActivityForResult().intent;
		// The viewer is built from the intent the main screen asked to start.
		return Robolectric.buildActivity(NetworkViewer.class, request).setup().get();
	}

	/** Presses Create and picks the menu items, which ends in a connection dialog. */
	private static Dialog create(NetworkViewer viewer, String... items) {
		Ui.press(viewer, "Create");
		for (String item : items)
			choose(item);
		return ShadowDialog.getLatestDialog();
	}

	/** Taps a row: the viewer checks the server and hands its path back to the main screen. */
	private void open(NetworkViewer viewer, String account, String shown) {
		ListView list = (ListView) viewer.findViewById(R.id.entryList);
		int row = rows(viewer).indexOf(account);
		list.performItemClick(null, row, row);
		Ui.waitFor(viewer::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		// Kept so the wait below can see the main screen switch to a different folder object.
		IFileWrapper before = fm.getCurrentFolder();
		// Delivers the viewer's result to the main screen as a return from startActivityForResult.
		shadowOf(fm).receiveResult(request, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
		Ui.waitFor(() -> fm.getCurrentFolder() != before);
		showing(shown);
	}

	private void showing(String name) {
		Ui.waitFor(() -> Ui.names(fm).contains(name));
	}

	private static void longPress(NetworkViewer viewer, String account, String item) {
		ListView list = (ListView) viewer.findViewById(R.id.entryList);
		int row = rows(viewer).indexOf(account);
		// Calls the long-click listener directly with no view, then picks the item from the menu
		// dialog that follows.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		Ui.idle();
		choose(item);
	}

	private static List<String> rows(NetworkViewer viewer) {
		List<String> rows = new ArrayList<String>();
		// Accounts in adapter order, so indexOf gives a row position.
		for (NetInfo info : viewer.getAdapter().getItems())
			rows.add(info.account);
		return rows;
	}

	private static List<LANInfo> scanned(NetworkViewer viewer) {
		List<LANInfo> found = new ArrayList<LANInfo>();
		// Keeps only LAN entries for loopback; other hosts a scan may find are ignored.
		for (NetInfo info : viewer.getAdapter().getItems())
			if (info instanceof LANInfo && "127.0.0.1".equals(((LANInfo) info).address))
				found.add((LANInfo) info);
		return found;
	}

	/** Taps the item of that label in the menu dialog that shows. */
	private static void choose(String label) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Searches the whole dialog view tree, so the list is found whatever layout wraps it.
		ListView list = find(dialog.getWindow().getDecorView());
		for (int i = 0; i < list.getCount(); i++) {
			// Compares the resolved label text, so tests name items as the user sees them.
			if (label.equals(dialog.getContext().getString(((Action) list.getItemAtPosition(i)).labelRes))) {
				list.performItemClick(null, i, i);
				Ui.idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + label);
	}

	private static ListView find(View view) {
		// Depth-first search; the first ListView found is returned, or null if there is none.
		if (view instanceof ListView)
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	private static void set(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private static String text(Dialog dialog, int id) {
		return ((EditText) dialog.findViewById(id)).getText().toString();
	}

	private static void click(Dialog dialog, int id) {
		View view = dialog.findViewById(id);
		// A disabled control fails the test here instead of silently ignoring the click.
		assertTrue(view.isEnabled());
		view.performClick();
		// Runs the queued main-thread work, so the click's effects can be checked right after.
		Ui.idle();
	}

	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// null tells the waitFor loops that the file is not there or not readable yet.
			return null;
		}
	}

	private static int freePort() throws Exception {
		// Port 0 asks for any free loopback port, and the socket is closed before returning so a
		// server can bind the port.
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		}
	}
}
