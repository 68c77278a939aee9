/*
 * Checks the crash-reporting part of the application from its start-up hooks onward: installed
 * singletons and config answers, native library loading, dump files written by the
 * uncaught-exception handler, the crash ping service, wifi-only dump uploads with their rate
 * limit, and ANR detection. A local ReplacementServer on a free loopback port is started once for
 * the class, and its address is published through a system property so the code under test sends
 * its requests there. The server records requests and uploaded archives under data/crash. Before
 * each test, setUp empties the dump folders and the request log, so every assertion sees only
 * files and requests from the test it belongs to.
 */
package com.ixvatra.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alterel.configmanager.ServiceConfigManager;
import com.alterel.service.CrashReportService;
import com.cm.depends.CMInfocCommon;
import com.cm.depends.LibLoader;
import com.cm.kinfoc.base.InfocCommonBase;
import com.cm.kinfoc.base.InfocServerControllerBase;
import com.conflit.check.ConflictCommons;
import com.draravel.fm.Ui;
import com.draravel.fm.pro.FMPreference;
import com.draravel.fm.pro.FileManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.ReplacementServer;

/**
 * The crash part, from the application's start: its hooks, crash capture, the crash ping, the dump
 * upload and the ANR check, against the replacement server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {
    private static HttpServer server;
    private static File data;
    private static File serverDir;
    private MoSecurityApplication app;
    private MyCrashHandler handler;

    @BeforeClass
    public static void startServer() throws Exception {
        data = Files.createTempDirectory("crash-server").toFile();
        // Port 0 lets the system pick a free port, which is then read back to build the server
        // address.
        server = ReplacementServer.start(0, data);
        serverDir = new File(data, "crash");
        System.setProperty(ConflictCommons.REPLACEMENT_SERVER, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        System.clearProperty(ConflictCommons.REPLACEMENT_SERVER);
        server.stop(0);
        try (Stream<Path> files = Files.walk(data.toPath())) {
            // Sorting in reverse puts children before their parents, so each directory is already
            // empty by the time it is deleted.
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @Before
    public void setUp() {
        app = (MoSecurityApplication) RuntimeEnvironment.getApplication();
        handler = MyCrashHandler.getInstance();
        // The folders are created first because listFiles on a missing folder returns null.
        for (String dir : new String[] { handler.getLogPath(), MyCrashHandler.getANRPath(), MyCrashHandler.getMiniDumpPath() }) {
            new File(dir).mkdirs();
            for (File f : new File(dir).listFiles())
                f.delete();
        }
        // Removing the request log makes requests() return "" until something new arrives, which
        // is what the wifi-off check relies on.
        new File(serverDir, "requests.log").delete();
    }

    @Test
    public void startInstallsHooks() throws Exception {
        InfocCommonBase common = InfocCommonBase.getInstance();
        assertTrue(common instanceof CMInfocCommon);
        String cmid = common.getCMIDString();
        // The id must be a positive number and the same on a second call.
        assertTrue(Integer.parseInt(cmid) > 0);
        assertEquals(cmid, common.getCMIDString());
        assertFalse(common.doLoad(true)); // no native library ships

        final BlockingQueue<Boolean> answers = new LinkedBlockingQueue<Boolean>();
        // Answers come back through the callback, maybe on another thread. The queue collects
        // them, and poll waits up to ten seconds before returning null, which fails the
        // comparison.
        InfocServerControllerBase.IResultCallback cb = (type, ok, extra) -> {
            if (type == InfocServerControllerBase.CONTROLLERTYPE.REP_PRIVATE_DATA)
                answers.add(ok);
        };
        InfocServerControllerBase controller = InfocServerControllerBase.getInfocServerControllerInstance();
        ServiceConfigManager config = ServiceConfigManager.getInstanse(app);
        config.setInfocRepPrivateDataAval(System.currentTimeMillis(), "1");
        controller.getInfocRepPrivateDataAval(cb);
        assertEquals(Boolean.TRUE, answers.poll(10, TimeUnit.SECONDS));
        config.setInfocRepPrivateDataAval(System.currentTimeMillis(), "0");
        controller.getInfocRepPrivateDataAval(cb);
        assertEquals(Boolean.FALSE, answers.poll(10, TimeUnit.SECONDS));
        // an empty cached value is a data error, answered as allowed
        config.setStringValue("InfocReportAvailable", "");
        controller.getInfocRepPrivateDataAval(cb);
        assertEquals(Boolean.TRUE, answers.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void loadsEachNamedLibrary() throws Exception {
        File dir = app.getFilesDir();
        // A shared library from the running JDK serves as a real .so that can be loaded under any
        // file name copied into the app's files folder.
        Path so = new File(System.getProperty("java.home"), "lib/libsyslookup.so").toPath();
        for (String name : new String[] { "first", "second" }) {
            Files.copy(so, new File(dir, "lib" + name + ".so").toPath());
            LibLoader.getInstance().loadLibrary(name);
        }
        // /proc/self/maps lists every file mapped into this process, so the second library's path
        // appearing there shows the loader also loaded the later name. This check needs Linux.
        assertTrue(read(new File("/proc/self/maps")).contains(new File(dir, "libsecond.so").getPath()));
    }

    @Test
    public void crashWritesDump() throws Exception {
        File dump = crash(() -> { throw new IllegalStateException("boom"); });
        // The name must end in eight digits, an underscore, six digits and .txt.
        assertTrue(dump.getName(), dump.getName().matches("crash_.*_\\d{8}_\\d{6}\\.txt"));
        String text = read(dump);
        assertTrue(text.contains("\nboard="));
        assertTrue(text.contains("java.lang.IllegalStateException: boom"));
        assertNotNull(dumpKey(dump));

        // the screen in front is named; the app's screens are finished when native code crashes
        FileManager fm = Ui.start(data);
        // Each crash records the activity in front in a foregact line, first FileManager and then
        // the settings screen once it is started.
        assertTrue(read(crash(() -> { throw new IllegalStateException(); })).contains("\nforegact=" + FileManager.class.getName() + "\n"));
        Ui.press(fm, "Settings");
        ActivityController<FMPreference> settings = Robolectric.buildActivity(FMPreference.class,
                shadowOf(fm).getNextStartedActivityForResult().intent).setup();
        assertTrue(read(crash(() -> { throw new IllegalStateException(); })).contains("\nforegact=" + FMPreference.class.getName() + "\n"));
        // Destroying the settings screen has to hand the foreground name back to FileManager.
        // Otherwise nativeCrashedHandler would not act on fm.
        settings.pause().stop().destroy();
        assertEquals(FileManager.class.getName(), app.GetForegroundActName());
        handler.nativeCrashedHandler();
        assertTrue(fm.isFinishing());
    }

    @Test
    public void keepsTheNewestThreeOldDumps() throws Exception {
        // i = 1..5 gives names ending _20000101 through _20000105, all older than the dump the
        // crash is about to write.
        String old = handler.getLogPath() + "crash_" + Env.getVersionName(app) + "_2000010";
        for (int i = 1; i <= 5; i++)
            new File(old + i + "_000000.txt").createNewFile();
        crash(() -> { throw new IllegalStateException(); });
        assertFalse(new File(old + "1_000000.txt").exists());
        assertFalse(new File(old + "2_000000.txt").exists());
        assertTrue(new File(old + "3_000000.txt").exists());
        // Three old dumps plus the new one: the two oldest were deleted.
        assertEquals(4, handler.getCrashLogs(handler.getLogPath(), "crash_").length);
    }

    @Test
    public void sameCrashSameKey() throws Exception {
        // Two crashes thrown from the same place give the same key, and a different exception
        // gives a different one.
        String first = dumpKey(crash(CrashReportingTest::parse));
        assertEquals(first, dumpKey(crash(CrashReportingTest::parse)));
        assertNotEquals(first, dumpKey(crash(() -> { throw new IllegalStateException(); })));
    }

    @Test
    public void crashPingReachesServer() throws Exception {
        String key = dumpKey(crash(() -> { throw new IllegalStateException(); }));
        Intent intent = shadowOf(app).getNextStartedService();
        String url = intent.getStringExtra(CrashReportService.EXTRA_URL);
        // The service intent's URL carries the dump key read from the file, so the ping can be
        // matched to its dump.
        assertTrue(url, url.startsWith("http://dump.example/dump/publicnet/querydumpkey.php?ver=1.6&upflag=0&dumpkey=" + key + "&"));
        // The host's part: Android starts the service the crash asked for.
        Robolectric.buildService(CrashReportService.class, intent).create().startCommand(0, 1);
        // The server logs the original host as the first part of the path, and the service appends
        // the product id.
        String expected = "GET /dump.example/dump/publicnet/querydumpkey.php?ver=1.6&upflag=0&dumpkey=" + key + "&prod_id=fmpro";
        // The service sends in the background, so the log is polled for up to ten seconds.
        for (int i = 0; i < 100 && !requests().contains(expected); i++)
            Thread.sleep(100);
        assertTrue(requests(), requests().contains(expected));
    }

    @Test
    public void uploadsDumpsOnWifiOnly() throws Exception {
        openUploadSlot();
        File anr = new File(MyCrashHandler.getANRPath() + "anr_1_20000101_000000.txt");
        File md = new File(MyCrashHandler.getMiniDumpPath() + "md_1.dmp");
        anr.createNewFile();
        md.createNewFile();
        setWifi(false);
        File dump = crash(() -> { throw new IllegalStateException(); });
        assertTrue(dump.exists());
        // Without wifi the dump stays on disk and nothing reaches the server.
        assertEquals("", requests());

        setWifi(true);
        // With wifi, every pending file is uploaded and then deleted, so crash finds no dump left
        // and returns null.
        assertNull(crash(() -> { throw new IllegalStateException(); }));
        assertFalse(dump.exists() || anr.exists() || md.exists());
        assertTrue(zipHas("postcrashlog.php", dump.getName()));
        assertTrue(zipHas("postanrdump.php", anr.getName()));
        assertTrue(zipHas("postminidump.php", md.getName()));
    }

    @Test
    public void uploadRateLimit() throws Exception {
        openUploadSlot();
        setWifi(true);
        ServiceConfigManager config = ServiceConfigManager.getInstanse(app);
        int[] sent = new int[6];
        // Minutes moved back before each crash. Traced: the first upload is sent, the second
        // within 30 minutes is not, then two more after 30-minute gaps make three, the fourth
        // waits, and a day later a fourth goes through.
        long[] wait = { 0, 0, 30, 30, 30, 24 * 60 };
        for (int i = 0; i < sent.length; i++) {
            // the last upload moves that many minutes into the past
            config.setLastBugFeedTime(config.getLastBugFeedTime() - wait[i] * 60000);
            crash(() -> { throw new IllegalStateException(); });
            // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus
            // one is exactly the number of matching request lines.
            sent[i] = requests().split("POST /dump.example/dump/publicnet/postcrashlog.php", -1).length - 1;
        }
        // every 30 minutes at most, and after three a day's pause
        assertEquals("[1, 1, 2, 3, 3, 4]", java.util.Arrays.toString(sent));
        assertEquals(0, config.getLastBugFeedCount());
    }

    @Test
    public void anrReachesListener() throws Exception {
        // A 100 ms timeout lets the sleeps below stall the main looper long enough to count as an
        // ANR. It is restored to 5000 in finally so later tests see the usual value.
        ANRChecker.sAnrTimeout = 100;
        try {
            File[] anrs = null;
            // The listener keeps one report in twenty, so the main thread stalls until one is kept.
            for (int i = 0; i < 400 && anrs == null; i++) {
                // The main looper is not run during this sleep, which is the stall the checker
                // should detect. Idling afterwards lets the checker's probe through.
                Thread.sleep(250);
                ShadowLooper.idleMainLooper();
                Thread.sleep(150);
                anrs = handler.getCrashLogs(MyCrashHandler.getANRPath(), "anr_");
            }
            assertNotNull(anrs);
            String text = "";
            // The ANR file can exist before its contents are finished, so the test waits up to
            // five seconds for the ----anr---- marker.
            for (int i = 0; i < 50 && !text.contains("----anr----"); i++) {
                Thread.sleep(100);
                text = read(anrs[0]);
            }
            assertTrue(text.contains("\nboard="));
            assertTrue(text, text.contains("CrashReportingTest.anrReachesListener"));
        } finally {
            ANRChecker.sAnrTimeout = 5000;
        }
    }

    private static void parse() {
        Integer.parseInt("x");
    }

    /** A thread dies of what body throws, as in the VM; returns the newest dump once any upload is done. */
    private File crash(Runnable body) throws Exception {
        // Running body on its own thread leaves the exception uncaught, so the application's
        // default handler sees it just as it would a real crash.
        Thread t = new Thread(body);
        t.start();
        t.join();
        // Upload threads started by the handler are joined as well, so the dumps listed afterwards
        // reflect any uploads that deleted them.
        for (Thread u : Thread.getAllStackTraces().keySet())
            if (u.getClass().getName().startsWith("com.alterel.util.DumpUploader"))
                u.join();
        File[] dumps = handler.getCrashLogs(handler.getLogPath(), "crash_");
        // Index 0 is taken as the newest dump. A null result means no dump is left.
        return dumps == null ? null : dumps[0];
    }

    private void openUploadSlot() {
        ServiceConfigManager config = ServiceConfigManager.getInstanse(app);
        // Zero count and zero time put the last upload far in the past, so the next crash may
        // upload right away.
        config.setLastBugFeedCount(0);
        config.setLastBugFeedTime(0);
    }

    private void setWifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the wifi entry is set, to connected or disconnected, which is the network type the
        // upload checks.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private static String dumpKey(File dump) throws Exception {
        // The key is the run of digits on its own dumpkey= line.
        Matcher m = Pattern.compile("\ndumpkey=(\\d+)\n").matcher(read(dump));
        return m.find() ? m.group(1) : null;
    }

    private static boolean zipHas(String endpoint, String name) throws Exception {
        // Each file the server stored for the endpoint is opened as a zip and searched for an
        // entry with the given name.
        for (File f : new File(serverDir, "uploads/" + endpoint).listFiles()) {
            try (ZipFile zip = new ZipFile(f)) {
                if (zip.getEntry(name) != null)
                    return true;
            }
        }
        return false;
    }

    private static String requests() throws Exception {
        File log = new File(serverDir, "requests.log");
        return log.exists() ? read(log) : "";
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }
}
