/*
 * Lets the user pick a shared directory and either anonymous access or a username and password,
 * saves them to the ftpSharePref preferences, and starts or stops FTPShareService. Start and stop
 * each run in a ProgressTask background thread that calls the service and then blocks on startLock
 * or stopLock. The wait ends when a broadcast receiver sets startDone or stopDone, or when
 * onDestroy sets both. The service answers with the STARTED, FAILEDTOSTART and STOPPED broadcasts,
 * and the port read from FTPShareService.getPort() after STARTED decides whether the ftp URL is
 * shown. The start button stays disabled until the inputs pass refreshStartBtnStatus.
 */
package com.draravel.fm.pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.draravel.fm.core.ProgressTask;
import com.draravel.fm.core.ThemeManager;

import java.io.File;
import java.net.InetAddress;

import org.swiftp.Util;

/*
 * File sharing settings activity. Allows the user to share files from the
 * internal media as well as control on/off operation of the sharing service.
 */
public class FTPShare extends BaseActivity {

  // Broadcast sent by the service once it has started
  static final String ACTION_STARTED = "com.draravel.fm.FTPShareService.STARTED";
  // Broadcast sent by the service when it could not start
  static final String ACTION_FAILEDTOSTART = "com.draravel.fm.FTPShareService.FAILEDTOSTART";
  // Broadcast sent by the service once it has stopped
  static final String ACTION_STOPPED = "com.draravel.fm.FTPShareService.STOPPED";

  /**
   * Preferences file shared with FTPShareService.TcpListener, which reads the same three keys each
   * time it starts accepting clients.
   */
  public final static String PREF_NAME = "ftpSharePref";

  public final static String PREF_USERNAME = "prefName";
  public final static String PREF_PASSWORD = "prefPwd";
  public final static String PREF_DIR = "prefDir";

  // Android widgets
  private EditText dirText, nameText, pwdText;
  private TextView urlText;
  private Button startBtn, stopBtn, restoreBtn;

  private CheckBox anonymousCheck;

  private SharedPreferences sp;

  private LinearLayout stopContainer;

  private LinearLayout startContainer;

  private LinearLayout settingsContainer;

  /**
   * Port reported by the last start attempt: startReceiver stores the service's port on STARTED
   * and -1 on FAILEDTOSTART or STOPPED, and startService() returns it.
   */
  private int port = -1;

  private final Object startLock = new Object();

  private final Object stopLock = new Object();

  // Set under their lock once the service has answered a start or stop, or the activity is gone.
  private boolean startDone, stopDone;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    ThemeManager.applyActivityTheme(this);

    // Window features must be requested before setContentView adds the content.
    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    super.onCreate(savedInstanceState);

    setContentView(R.layout.share);

    sp = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

    IntentFilter filter = new IntentFilter();
    filter.addAction(ACTION_STARTED);
    filter.addAction(ACTION_FAILEDTOSTART);
    filter.addAction(ACTION_STOPPED);
    // startReceiver also listens for STOPPED because the service's cleanup broadcasts STOPPED when
    // starting fails, so a waiting start thread is released on that path too.
    registerReceiver(startReceiver, filter);

    filter = new IntentFilter();
    filter.addAction(ACTION_STOPPED);
    // stopReceiver switches the layout back and releases a waiting stop thread on any STOPPED
    // broadcast, whether or not the stop button caused it.
    registerReceiver(stopReceiver, filter);

    dirText = (EditText) findViewById(R.id.dir);
    nameText = (EditText) findViewById(R.id.username);
    pwdText = (EditText) findViewById(R.id.password);
    startBtn = (Button) findViewById(R.id.startBtn);
    stopBtn = (Button) findViewById(R.id.stopBtn);
    restoreBtn = (Button) findViewById(R.id.restore);
    anonymousCheck = (CheckBox) findViewById(R.id.anonymous);

    startContainer = (LinearLayout) findViewById(R.id.start);
    stopContainer = (LinearLayout) findViewById(R.id.stop);
    settingsContainer = (LinearLayout) findViewById(R.id.container);

    urlText = (TextView) findViewById(R.id.path);

    int fontSize = ThemeManager.getFontSize(this, ThemeManager.FontSize.FONT_TEXT);
    dirText.setTextSize(fontSize);
    nameText.setTextSize(fontSize);
    pwdText.setTextSize(fontSize);

    restoreBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dirText.setText(Environment.getExternalStorageDirectory().getPath());
      }
    });

    startBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        String username, password;
        // Anonymous sharing is stored as an empty username and password, and initialize() treats
        // an empty stored username as the checkbox being checked.
        if (anonymousCheck.isChecked()) {
          username = "";
          password = "";
        }
        else {
          username = nameText.getText().toString().trim();
          password = pwdText.getText().toString().trim();
        }

        String dir = dirText.getText().toString().trim();

        // commit() writes synchronously, so the preferences hold these values before the service's
        // listener reads them.
        sp.edit().putString(PREF_DIR, dir).putString(PREF_USERNAME, username).putString(PREF_PASSWORD, password).commit();

        // Reset on the UI thread before the task starts, so a true left over from an earlier
        // answer cannot end the new wait at once.
        startDone = false;
        new ProgressTask<Void, Integer>(FTPShare.this, false) {
          protected void doPostExecute(Integer port) {
            InetAddress addr = Util.getLocalInetAddress(FTPShare.this);
            // A port of -1 means the service reported failure or stop, and a missing local address
            // also counts as failure because no URL can be built.
            if (addr == null || port <= 0) {
              Toast.makeText(FTPShare.this, R.string.operation_failed, Toast.LENGTH_LONG).show();
            }
            else {
              stopContainer.setVisibility(View.VISIBLE);
              startContainer.setVisibility(View.GONE);
              enableSettings(false);

              String url = "ftp://" + addr.getHostAddress() + ":" + port + "/";
              urlText.setText(url);
            }
          }

          protected Integer doInBackground(Void... params) {
            // Calls the no-argument startService() below, which blocks this background thread
            // rather than the UI thread until the service answers.
            return startService();
          }
        }.execute();
      }
    });

    stopBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {

        stopDone = false;
        new ProgressTask<Void, Void>(FTPShare.this) {
          protected void doPostExecute(Void result) {
          }

          protected Void doInBackground(Void... params) {
            Intent intent = new Intent(FTPShare.this, FTPShareService.class);
            // Only requests the stop; the layout is switched back by stopReceiver when STOPPED
            // arrives, because doPostExecute does nothing.
            stopService(intent);
            // wait until stopReceiver confirms the service has stopped, or the activity is destroyed.
            synchronized (stopLock) {
              try {
                while (!stopDone)
                  stopLock.wait();
              }
              catch (InterruptedException e) {

              }
            }
            return null;
          }
        }.execute();
      }
    });

    // Every edit to the directory, username or password re-checks whether starting is allowed.
    final TextWatcher watcher = new TextWatcher() {

      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void afterTextChanged(Editable s) {
        refreshStartBtnStatus();
      }
    };

    dirText.addTextChangedListener(watcher);
    nameText.addTextChangedListener(watcher);
    pwdText.addTextChangedListener(watcher);

    anonymousCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        refreshStartBtnStatus();
        // Credentials are ignored while anonymous is checked, so their fields are disabled.
        nameText.setEnabled(!isChecked);
        pwdText.setEnabled(!isChecked);
      }
    });

    // Restores the layout from the service's static state, so reopening the activity while sharing
    // shows the stop controls and the current URL.
    initialize(isRunning());
  }

  /**
   * Activity destroyed.
   */
  @Override
  protected void onDestroy() {
    unregisterReceiver(startReceiver);
    unregisterReceiver(stopReceiver);
    // no broadcast reaches this activity now, so a thread still waiting for one is released.
    synchronized (startLock) {
      startDone = true;
      startLock.notify();
    }
    synchronized (stopLock) {
      stopDone = true;
      stopLock.notify();
    }
    super.onDestroy();
  }

  /**
   * Overloads Context.startService(Intent) with a no-argument form; it must run off the UI thread
   * because startReceiver, which ends the wait, runs on the UI thread.
   */
  private int startService() {
    Intent intent = new Intent(FTPShare.this, FTPShareService.class);
    startService(intent);
    // block until we get confirmation or failure.
    // We will be notified by startReceiver below, or by onDestroy.
    synchronized (startLock) {
      try {
        while (!startDone)
          startLock.wait();
      }
      catch (InterruptedException e) {
      }
    }

    // Returns the port that startReceiver stored, which is -1 after a failure or stop.
    return port;
  }

  private void initialize(boolean running) {
    if (running) {
      stopContainer.setVisibility(View.VISIBLE);
      startContainer.setVisibility(View.GONE);
    }
    else {
      stopContainer.setVisibility(View.GONE);
      startContainer.setVisibility(View.VISIBLE);
    }

    String username = sp.getString(PREF_USERNAME, "");
    String password = sp.getString(PREF_PASSWORD, "");

    nameText.setText(username);
    pwdText.setText(password);

    // An empty stored username means the last start was anonymous, and it is also the default
    // before any start.
    anonymousCheck.setChecked(username.length() == 0);

    // Defaults to the external storage root, the same directory used by the restore button and as
    // TcpListener's fallback.
    dirText.setText(sp.getString(PREF_DIR, Environment.getExternalStorageDirectory().getPath()));

    enableSettings(!running);

    // While running, settings stay disabled and the URL is rebuilt; otherwise only the start
    // button state is recomputed from the restored fields.
    if (running) {
      InetAddress addr = Util.getLocalInetAddress(this);
      int port = FTPShareService.getPort();
      // If the service has no bound port or the device has no local address, the URL text is left
      // unchanged.
      if (addr != null && port > 0) {
        String url = "ftp://" + addr.getHostAddress() + ":" + port + "/";
        urlText.setText(url);
      }
    }
    else
      refreshStartBtnStatus();
  }

  private void refreshStartBtnStatus() {
    boolean enabled;
    // Example: with anonymous unchecked, a username of "u" and a password of only spaces, the
    // trimmed password is empty, so the result is false. With anonymous checked, the credentials
    // are skipped.
    if (anonymousCheck.isChecked())
      enabled = true;
    else
      enabled = nameText.getText().toString().trim().length() > 0 && pwdText.getText().toString().trim().length() > 0;

    if (enabled) {
      String path = dirText.getText().toString();
      // Whatever the credentials, a path that is not an existing directory keeps the button
      // disabled.
      enabled = new File(path).isDirectory();
    }

    startBtn.setEnabled(enabled);
  }

  private void enableSettings(boolean enabled) {
    setContainerEnabled(settingsContainer, enabled);
    // The credential fields also depend on the checkbox, so enabling the settings does not
    // re-enable them while anonymous is checked.
    nameText.setEnabled(enabled && !anonymousCheck.isChecked());
    pwdText.setEnabled(enabled && !anonymousCheck.isChecked());
  }

  private void setContainerEnabled(ViewGroup container, boolean enabled) {
    for (int i = 0; i < container.getChildCount(); i++) {
      View view = container.getChildAt(i);
      // Spinner is tested before ViewGroup because a Spinner is itself a ViewGroup and recursing
      // would never disable it; its selected view is toggled too, so the shown item matches.
      if (view instanceof Spinner) {
        ((Spinner) view).setEnabled(enabled);
        if (((Spinner) view).getSelectedView() != null)
          ((Spinner) view).getSelectedView().setEnabled(enabled);
      }
      else if (view instanceof ViewGroup)
        setContainerEnabled((ViewGroup) view, enabled);
      else
        view.setEnabled(enabled);
    }
  }

  /**
   * Our broadcast handler
   */
  private BroadcastReceiver startReceiver = new BroadcastReceiver() {

    public void onReceive(Context context, Intent intent) {
      // Runs on the UI thread, and port is written before startDone is set, so the released thread
      // reads the value stored for this answer.
      if (ACTION_FAILEDTOSTART.equals(intent.getAction()) || ACTION_STOPPED.equals(intent.getAction()))
        port = -1;
      else if (ACTION_STARTED.equals(intent.getAction()))
        port = FTPShareService.getPort();

      // release the thread waiting in startService().
      synchronized (startLock) {
        startDone = true;
        startLock.notify();
      }
    }
  };

  private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      if (ACTION_STOPPED.equals(intent.getAction())) {
        // Switches back to the start controls and re-enables the settings, respecting the
        // anonymous checkbox.
        stopContainer.setVisibility(View.GONE);
        startContainer.setVisibility(View.VISIBLE);
        enableSettings(true);
      }

      // release the thread waiting for the service to stop.
      synchronized (stopLock) {
        stopDone = true;
        stopLock.notify();
      }
    }
  };

  private boolean isRunning() {
    // True whenever the service's static server thread reference is set, even if that thread has
    // died.
    return FTPShareService.isRunning();
  }
}
