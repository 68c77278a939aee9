/*
 * Runs an FTP server as an Android service. onStart spawns one server thread, which needs a Wi-Fi
 * or Wi-Fi access point connection. That thread binds the first free port from 2121 upward, takes
 * wifi and wake locks, posts a notification and broadcasts STARTED to FTPShare. It keeps a
 * TcpListener alive, and the listener hands each accepted client to a SessionThread tracked in
 * sessionThreads. onDestroy sets shouldExit and joins the thread, which then closes the sessions
 * and stops the listener. Finally cleanupAndStopService releases the locks and broadcasts STOPPED.
 */
package com.draravel.fm.pro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.draravel.fm.core.Constants;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.swiftp.SessionThread;
import org.swiftp.Util;

/*
 * Main ftp server service thread.
 */
public class FTPShareService extends Service implements Runnable {

  public final static int MAX_SESSIONS = 5;

  public final static int BACKLOG = 21;

  /**
   * Tag given to both the wake lock and the wifi lock.
   */
  public static final String LOCK_TAG = "SwiFTP";

  /**
   * Used as the notification id, the PendingIntent request code and the notificationID extra, so
   * the notification is cancelled by this same id.
   */
  public final static int NOTIFY_ID = -2121;

  protected ServerSocket listenSocket;

  /**
   * Static, so a new service instance can see whether a previous server thread is still finishing,
   * and so isRunning() works without an instance.
   */
  protected static Thread serverThread = null;

  /**
   * Checked by the server loop at least once per WAKE_INTERVAL_MS; onDestroy sets it and the
   * server thread resets it when it exits.
   */
  protected boolean shouldExit = false;

  private PowerManager.WakeLock wakeLock;

  protected static WifiManager.WifiLock wifiLock = null;

  /**
   * Static, so FTPShare can read the bound port through getPort() after the STARTED broadcast; it
   * is -1 until the first bind.
   */
  private static int port = -1;

  private TcpListener wifiListener = null;

  private static final int DEFAULT_PORT = 2121;

  // Set the timeout for how often the server thread will check to see if it
  // should continue running. Making it shorter will make the server exit more
  // quickly when requested.
  public final static int WAKE_INTERVAL_MS = 1000;

  /**
   * Binding is not supported.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Called when the service is started; launches the server thread.
   */
  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);

    shouldExit = false;
    // Waits through up to ten one-second sleeps for the previous thread; after that, onStart
    // returns without starting a thread or sending any broadcast.
    int attempts = 10;
    // The previous server thread may still be cleaning up, wait for it to
    // finish.
    while (FTPShareService.serverThread != null) {
      Log.w("com.draravel.fm", "FTP share won't start, server thread exists");
      if (attempts > 0) {
        attempts--;
        Util.sleepIgnoreInterupt(1000);
      }
      else {
        Log.w("com.draravel.fm", "FTP Server thread already exists");
        return;
      }
    }
    // The static reference is set before the thread starts, so isRunning() reports true from here
    // on.
    FTPShareService.serverThread = new Thread(this, "File Sharing Server Thread");
    FTPShareService.serverThread.start();
  }

  static public boolean isRunning() {
    if (FTPShareService.serverThread == null) {
      return false;
    }
    else {
      // A dead but still referenced thread counts as running, because only onDestroy clears the
      // reference.
      if (!FTPShareService.serverThread.isAlive()) {
        Log.d("com.draravel.fm", "FTP serverThread non-null but !isAlive()");
      }

      return true;
    }
  }

  @Override
  public void onDestroy() {
    // shouldExit ends the loop in run() at its next check, and the interrupt cuts the current
    // one-second sleep short.
    shouldExit = true;
    if (serverThread == null) {
      Log.w("com.draravel.fm", "FTP share stopping with null serverThread");
      return;
    }

    serverThread.interrupt();
    try {
      // Waits at most five seconds; if the thread is still alive, its reference is kept, so a
      // later onStart waits for it.
      serverThread.join(5000);
    }
    catch (InterruptedException e) {
    }

    if (serverThread.isAlive()) {
      Log.w("com.draravel.fm", "FTP server thread failed to exit");
      // it may still exit eventually if we just leave the shouldExit flag set
    }
    else {
      serverThread = null;
    }

    try {
      if (listenSocket != null) {
        // Closing the listen socket here also ends a TcpListener still blocked in accept().
        listenSocket.close();
      }
    }
    catch (IOException e) {
    }

    // Released here as well as in cleanupAndStopService, and whichever runs first sets the static
    // field to null.
    if (FTPShareService.wifiLock != null) {
      FTPShareService.wifiLock.release();
      wifiLock = null;
    }
  }

  /**
   * The main loop for the FTP server. Runs in its own thread and runs until
   * signaled otherwise.
   */
  @Override
  public void run() {

    // Without Wi-Fi or a Wi-Fi access point the server does not start; cleanupAndStopService
    // broadcasts STOPPED and FAILEDTOSTART follows.
    if (!Util.isConnectedUsingWifi(this) && !Util.isConnectedUsingWifiAP(this)) {
      cleanupAndStopService();
      sendBroadcast(new Intent(FTPShare.ACTION_FAILEDTOSTART));
      return;
    }

    // Example: if 2121 is taken and 2122 is free, the server binds 2122 and getPort() reports
    // 2122.
    FTPShareService.port = getAvailablePort(DEFAULT_PORT);
    try {
      listenSocket = new java.net.ServerSocket();
      // SO_REUSEADDR lets the port be bound again soon after an earlier socket on it was closed.
      listenSocket.setReuseAddress(true);
      listenSocket.bind(new InetSocketAddress(port));
    }
    catch (IOException e) {
      Log.w("com.draravel.fm", "Error opening port, check your network connection.");
      // Only STOPPED is broadcast on this path, and FTPShare's startReceiver treats it like a
      // failed start.
      cleanupAndStopService();
      return;
    }

    // Locks and the notification are taken only after a successful bind, and STARTED is sent last,
    // so port is already set when FTPShare reads it.
    takeWifiLock();
    takeWakeLock();
    notifyStart();

    // Start the SessionThread listener, restarting it if it dies
    while (!shouldExit) {
      // A listener that died, for example because accept() threw, is joined and replaced on the
      // next pass, at most one interval later.
      if (wifiListener != null) {
        if (!wifiListener.isAlive()) {
          try {
            wifiListener.join();
          }
          catch (InterruptedException e) {
            // Ignore interruptions
          }
          wifiListener = null;
        }
      }
      if (wifiListener == null) {
        wifiListener = new TcpListener(listenSocket, this);
        wifiListener.start();
      }

      try {
        Thread.sleep(WAKE_INTERVAL_MS);
      }
      catch (InterruptedException e) {
      }
    }

    // Closing each session's sockets makes its blocking reads and writes fail; quit() then closes
    // the listen socket so the listener's accept() throws and its loop ends.
    terminateAllSessions();
    if (wifiListener != null) {
      wifiListener.quit();
      wifiListener = null;
    }

    shouldExit = false; // we handled the exit flag, so reset it to acknowledge
    cleanupAndStopService();
  }

  private void notifyStart() {
    addNotification(port);
    sendBroadcast(new Intent(FTPShare.ACTION_STARTED));
  }

  private void notifyStop() {
    removeNotification();
    sendBroadcast(new Intent(FTPShare.ACTION_STOPPED));
  }

  // Returns the first port, starting at the given one, that can be bound.
  private int getAvailablePort(int port) {
    boolean portTaken = false;
    ServerSocket sock = null;
    try {
      sock = new ServerSocket(port);
    }
    catch (IOException e) {
      portTaken = true;
    }
    finally {
      if (sock != null) {
        try {
          sock.close();
        }
        catch (IOException e) {
        }
      }
    }

    // The recursion moves up one port per failed probe, and the probe socket is closed before
    // returning, so run() can bind the same port.
    return portTaken ? getAvailablePort(port + 1) : port;
  }

  /**
   * Forcibly closes all client sockets. This will cause all the session
   * threads' read/write ops to throw IOExceptions, which will hopefully cause
   * them to die.
   */
  private void terminateAllSessions() {
    Log.i("com.draravel.fm", "FTP server terminating " + sessionThreads.size() + " session thread(s)");
    // Locks the same monitor as registerSessionThread, so the list does not change while it is
    // walked.
    synchronized (this) {
      for (SessionThread sessionThread : sessionThreads) {
        if (sessionThread != null) {
          sessionThread.closeDataSocket();
          sessionThread.closeSocket();
        }
      }
    }
  }

  //
  // Stops the service, releases the wifi and wake locks, removes the
  // notification and broadcasts that the server has stopped.
  //
  public void cleanupAndStopService() {
    // Every exit path of run() calls this method, so its STOPPED broadcast releases the waits in
    // both FTPShare receivers.
    stopSelf(); // Stop the service so it can be restarted later.

    releaseWifiLock();
    releaseWakeLock();

    notifyStop();
  }

  //
  // Takes a partial wake lock so the CPU keeps running while sharing.
  //
  private void takeWakeLock() {
    // The lock object is created once and reused; because it is not reference counted, one
    // release() frees it however many times acquire() ran.
    if (wakeLock == null) {
      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_TAG);
      wakeLock.setReferenceCounted(false);
    }
    wakeLock.acquire();
  }

  //
  // Releases the wake lock
  //
  private void releaseWakeLock() {
    if (wakeLock != null) {
      wakeLock.release();
      wakeLock = null;
    }
  }

  //
  // Takes the wifi lock, in high performance mode where the API level
  // supports it.
  //
  private void takeWifiLock() {
    if (FTPShareService.wifiLock == null) {
      WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
      // Uses the high performance Wi-Fi mode on API 12 and above, where it exists, and the full
      // mode below that.
      wifiLock = manager.createWifiLock(Constants.API_LEVEL >= 12 ? WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL, LOCK_TAG);
      wifiLock.setReferenceCounted(false);
    }
    wifiLock.acquire();
  }

  //
  // Releases the wifi lock.
  //
  private void releaseWifiLock() {
    if (FTPShareService.wifiLock != null) {
      wifiLock.release();
      wifiLock = null;
    }
  }

  // The active SessionThreads, closed when the server shuts down.
  private final List<SessionThread> sessionThreads = new ArrayList<SessionThread>();

  public void registerSessionThread(SessionThread newSession) {
    // Locks the same service instance as terminateAllSessions, so the two never touch the list at
    // once.
    synchronized (this) {
      // Before adding the new session thread, clean up the list of any threads
      // that have died.
      List<SessionThread> toBeRemoved = new ArrayList<SessionThread>();
      for (SessionThread sessionThread : sessionThreads) {
        // Dead sessions are joined, which returns at once for a finished thread, and their sockets
        // are closed before they leave the list.
        if (!sessionThread.isAlive()) {
          try {
            sessionThread.join();
            toBeRemoved.add(sessionThread);
            sessionThread.closeSocket();
          }
          catch (InterruptedException e) {
          }
        }
      }
      for (SessionThread removeThread : toBeRemoved) {
        sessionThreads.remove(removeThread);
      }
      sessionThreads.add(newSession);
    }
  }

  // ///////////////////////////////////////////////////////
  // Notification system
  // //////////////////////////////////////////////////////

  // Shows an ongoing notification telling the user the address the server
  // can be reached at.
  @SuppressWarnings("deprecation")
  private void addNotification(int port) {

    // Without a local address no notification is posted, but notifyStart still broadcasts STARTED.
    InetAddress addr = Util.getLocalInetAddress(this);

    if (addr != null) {
      String name = getResources().getString(R.string.ftpShare);
      String url = "ftp://" + addr.getHostAddress() + ":" + port + "/";
      Log.i("com.draravel.fm", "FTP server ready " + url);
      String strNotify = getString(R.string.accessFrom) + " " + url;
      Notification notification = new Notification();
      notification.icon = R.drawable.l_fshare;
      // The ongoing and no-clear flags keep the notification shown until removeNotification
      // cancels it by NOTIFY_ID.
      notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
      Intent notifyIntent = new Intent(this, NotificationActivity.class);
      notifyIntent.putExtra("notificationID", NOTIFY_ID);
      notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      notifyIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
      PendingIntent appIntent = PendingIntent.getActivity(this, NOTIFY_ID, notifyIntent, 0);
      notification.setLatestEventInfo(this, name, strNotify, appIntent);

      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFY_ID, notification);
    }
  }

  /**
   * Static read of the port bound by the last run(); the value is not reset when the server stops.
   */
  public static final int getPort() {
    return port;
  }

  /**
   * Removes the notification.
   */
  public void removeNotification() {
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFY_ID);
  }

  /**
   * Inner class, so it can call getSharedPreferences on the enclosing service; run() keeps one
   * instance at a time.
   */
  public class TcpListener extends Thread {

    ServerSocket listenSocket;

    FTPShareService ftpServerService;

    public TcpListener(ServerSocket listenSocket, FTPShareService ftpServerService) {
      super("File Sharing Listener Thread");
      this.listenSocket = listenSocket;
      this.ftpServerService = ftpServerService;
    }

    /**
     * Closes the listen socket, which will cause the main listening thread to
     * break out of its accept() loop.
     */
    public void quit() {
      try {
        listenSocket.close();
      }
      catch (Exception e) {
        Log.d("com.draravel.fm", "Exception closing TcpListener listenSocket:", e);
      }
    }

    @Override
    public void run() {
      try {
        // Credentials and the root directory are read once when the listener starts, so every
        // session it accepts uses these values until the listener is replaced.
        SharedPreferences sp = getSharedPreferences(FTPShare.PREF_NAME, MODE_PRIVATE);

        String username = sp.getString(FTPShare.PREF_USERNAME, "");
        String password = sp.getString(FTPShare.PREF_PASSWORD, "");

        String path = sp.getString(FTPShare.PREF_DIR, Environment.getExternalStorageDirectory().getPath());

        // The loop ends only through an exception, such as accept() failing after quit() or
        // onDestroy closes the socket; run() then starts a new listener unless shouldExit is set.
        while (true) {
          Socket clientSocket = listenSocket.accept();

          SessionThread newSession = new SessionThread(ftpServerService, clientSocket, new File(path), username, password);

          // The session is started before it is registered, so it may already be serving when
          // registerSessionThread adds it.
          newSession.start();
          ftpServerService.registerSessionThread(newSession);
        }
      }
      catch (Exception e) {
        Log.d("com.draravel.fm", "Exception in TcpListener:", e);
      }
    }
  }
}
