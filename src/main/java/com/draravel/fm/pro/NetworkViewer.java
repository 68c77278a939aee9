/*
 * Lists saved network and cloud-storage connections and lets the user open, create, edit, bookmark
 * or delete them, or scan the local Wi-Fi subnet for SMB hosts. Rows are loaded from NetworkDAO
 * when the activity is created, and each cloud sign-in flow (the create menu, onActivityResult and
 * onResume) stores its new connection with NetworkDAO.update and appends it to the adapter's item
 * list. Tapping a row returns that connection's path to the caller through setResult and finishes,
 * after a background reachability or token check for some connection types. The field selected is
 * shared state: taps and long presses set it, and the context menu, the connection-error dialog
 * and the Box token refresh later read it. Background work runs in ProgressTask subclasses or a
 * plain thread, and results reach the UI through doPostExecute or messages sent to handler.
 */
package com.draravel.fm.pro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.box.androidlib.Box;
import com.box.androidlib.DAO.User;
import com.box.androidlib.ResponseListeners.GetAccountInfoListener;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveStatus;
import com.draravel.fm.action.Action;
import com.draravel.fm.action.BaseAction;
import com.draravel.fm.core.AnalyticsAPI;
import com.draravel.fm.core.Constants;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.POJOListAdapter;
import com.draravel.fm.core.ProgressTask;
import com.draravel.fm.core.StaticHandler;
import com.draravel.fm.core.ThemeManager;
import com.draravel.fm.core.WebViewChecker;
import com.draravel.fm.db.FileDBHelper;
import com.draravel.fm.db.NetworkDAO;
import com.draravel.fm.dialog.AuthDialog;
import com.draravel.fm.dialog.AuthLabelDialog;
import com.draravel.fm.dialog.BookmarkDialog;
import com.draravel.fm.dialog.ContextMenuDialog;
import com.draravel.fm.dialog.DavConnectionDialog;
import com.draravel.fm.dialog.FTPConnectionDialog;
import com.draravel.fm.dialog.LANConnectionDialog;
import com.draravel.fm.dialog.NetworkContextMenuDialog;
import com.draravel.fm.model.Bookmark;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.Pair;
import com.draravel.fm.network.AuthBoxActivity2;
import com.draravel.fm.network.AuthGDriveActivity;
import com.draravel.fm.network.BoxHelper2;
import com.draravel.fm.network.BoxInfo;
import com.draravel.fm.network.BoxInfo2;
import com.draravel.fm.network.DavInfo;
import com.draravel.fm.network.DropboxHelper;
import com.draravel.fm.network.DropboxInfo;
import com.draravel.fm.network.FTPInfo;
import com.draravel.fm.network.FTPSInfo;
import com.draravel.fm.network.GDriveHelper;
import com.draravel.fm.network.GDriveInfo;
import com.draravel.fm.network.GDriveInfo2;
import com.draravel.fm.network.IDisposable;
import com.draravel.fm.network.LANInfo;
import com.draravel.fm.network.LiveAuthDBClient;
import com.draravel.fm.network.NetInfo;
import com.draravel.fm.network.SFTPInfo;
import com.draravel.fm.network.SkyDriveHelper;
import com.draravel.fm.network.SkyDriveInfo;
import com.draravel.fm.network.SugarSyncHelper;
import com.draravel.fm.network.SugarSyncInfo;
import com.draravel.fm.network.UbuntuHelper;
import com.draravel.fm.network.UbuntuInfo;
import com.draravel.fm.network.YandexInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as a picker: the only way a row leaves this screen is as an Intent extra "path" built from
 * NetInfo.toPath(), returned with RESULT_OK.
 */
public class NetworkViewer extends BaseActivity implements StaticHandler.MessageHandler {
    /**
     * The scan thread posts its MSG_* messages here instead of touching views, and this activity
     * is the StaticHandler's message handler, so the list and dialogs are changed only in
     * handleMessage.
     */
    private Handler handler = new StaticHandler(this);

    /**
     * What values handler messages carry: MSG_LAN_FOUND has a LANInfo in obj, MSG_SCAN_ERROR has a
     * string resource id in arg1, MSG_FINISH carries nothing.
     */
    private static final int MSG_FINISH = 1;
    private static final int MSG_LAN_FOUND = 2;
    private static final int MSG_SCAN_ERROR = 3;

    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult.
     * REQUEST_BOX2_UPDATE replaces the selected Box row, while REQUEST_BOX2_AUTH adds a new one.
     */
    private static final int REQUEST_BOX_AUTH = 1;
    private static final int REQUEST_GDRIVE_AUTH = 2;
    private static final int REQUEST_BOX2_AUTH = 3;
    private static final int REQUEST_BOX2_UPDATE = 4;

    private ListView entryList;

    /**
     * Written on the UI thread by the progress dialog's onStop and read by the scan thread between
     * probes, so it is volatile so that the scan thread sees the change.
     */
    private volatile boolean scanStopped = false;

    private ProgressDialog progress;

    private ContextMenuDialog createDialog;

    private NetworkContextMenuDialog contextDialog;

    /**
     * Row most recently tapped or long-pressed. Asynchronous callbacks read it after their task
     * ends, so a later tap before a task finishes changes which connection they act on.
     */
    private NetInfo selected;

    private POJOListAdapter<NetInfo> adapter;

    private BookmarkDialog bookmarkDialog;

    private LiveAuthClient liveAuthClient;

    // Dropbox authentication state
    private DropboxAPI<AndroidAuthSession> dropboxApi;
    /**
     * Set when Dropbox sign-in starts and checked in onResume, because the sign-in completes in
     * another activity and control comes back only through a resume.
     */
    private boolean dropboxAuth = false;

    /**
     * Runs the scan thread's messages on the handler's thread. Any Throwable is caught and
     * dropped, so a bad message cannot crash the activity.
     */
    public void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case MSG_FINISH:
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                    }

                    break;
                case MSG_LAN_FOUND:
                    NetInfo conn = (NetInfo) msg.obj;
                    // Scan hits are only added to the in-memory list, not stored through
                    // NetworkDAO, so they vanish when the activity is recreated unless the user
                    // saves them elsewhere.
                    adapter.getItems().add(conn);
                    adapter.notifyDataSetInvalidated();
                    break;
                case MSG_SCAN_ERROR:
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                    }
                    // arg1 holds a string resource id (R.string.no_network from startScan), so the
                    // resource overload of makeText is used.
                    Toast.makeText(NetworkViewer.this, msg.arg1, Toast.LENGTH_LONG).show();
                    break;
            }
        } catch (Throwable th) {
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated
        // layout and toolbar buttons pick it up.
        ThemeManager.applyActivityTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lan);

        LinearLayout toolbar = (LinearLayout) findViewById(R.id.toolbar);

        LayoutInflater inflater = LayoutInflater.from(this);

        // All four toolbar buttons are inflated from the same button layout with no parent, then
        // given a top icon through setButtonDrawable and added in order: create, scan, share,
        // exit.
        Button create = (Button) inflater.inflate(R.layout.button, null, false);
        setButtonDrawable(create, R.drawable.l_connection);
        create.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getCreateDialog().show();
            }
        });
        create.setText(R.string.create);

        toolbar.addView(create);

        Button scan = (Button) inflater.inflate(R.layout.button, null, false);
        setButtonDrawable(scan, R.drawable.l_scan);
        scan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startScan();
            }
        });
        scan.setText(R.string.scan);
        toolbar.addView(scan);

        Button share = (Button) inflater.inflate(R.layout.button, null, false);
        setButtonDrawable(share, R.drawable.l_fshare);
        share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(NetworkViewer.this, FTPShare.class);
                startActivity(intent);

                AnalyticsAPI.sendEvent("Network Action", "Launch FTP Share", "FTP Share"); //$NON-NLS-1$ //$NON-NLS-2$

            }
        });
        share.setText(R.string.share);
        toolbar.addView(share);

        Button exit = (Button) inflater.inflate(R.layout.button, null, false);
        setButtonDrawable(exit, R.drawable.l_exit);
        exit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        exit.setText(R.string.exit);
        toolbar.addView(exit);

        entryList = (ListView) findViewById(R.id.entryList);
        entryList.setEmptyView(findViewById(R.id.empty));

        // The adapter starts with every row NetworkDAO.query() returns. Later additions and
        // removals go straight to adapter.getItems(), so this list and the database are kept in
        // step by hand in each flow.
        adapter = new POJOListAdapter<NetInfo>(this, R.layout.net_item, getNetworkDAO().query()) {

            protected View newView(ViewGroup parent, int position) {
                // View-holder pattern: child views are looked up once per new row view and cached
                // in the tag, so bindView only assigns values.
                View view = super.newView(parent, position);
                final ViewHolder holder = new ViewHolder();
                holder.nameText = (TextView) view.findViewById(R.id.name);
                holder.iconView = (ImageView) view.findViewById(R.id.icon);
                holder.typeText = (TextView) view.findViewById(R.id.type);
                view.setTag(holder);
                return view;
            }

            protected void bindView(View view, Context context, NetInfo obj) {
                final ViewHolder holder = (ViewHolder) view.getTag();
                // Each row shows the connection's account as its name and its type label in angle
                // brackets, for example an SFTP row with account "nas" shows "nas" over "<SFTP>"
                // if that is what the label resource says.
                holder.iconView.setImageResource(obj.getIconRes());
                holder.nameText.setText(obj.account);
                holder.nameText.setTextSize(ThemeManager.getFontSize(context,
                        ThemeManager.FontSize.FONT_MULTI_LARGE));
                holder.typeText.setText("<" + getString(obj.getLabelRes()) + ">");
                holder.typeText.setTextSize(ThemeManager.getFontSize(context,
                        ThemeManager.FontSize.FONT_MULTI_SMALL));
            }

            final class ViewHolder {
                TextView nameText;
                ImageView iconView;
                TextView typeText;
            }

        };

        entryList.setAdapter(adapter);
        entryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stored in the shared field because the background task, the error dialog and
                // onActivityResult read it later.
                selected = (NetInfo) parent.getItemAtPosition(position);

                // LAN, SFTP and WebDAV rows are tested for reachability before returning. A failed
                // check offers to edit the connection rather than returning a path the caller
                // cannot open.
                if (selected instanceof LANInfo || selected instanceof SFTPInfo
                        || selected instanceof DavInfo) {
                    new ProgressTask<Void, Boolean>(NetworkViewer.this) {

                        @Override
                        protected Boolean doInBackground(Void... params) {

                            // Runs off the UI thread because FileHelper.getFileExist may touch the
                            // network. A non-null result counts as reachable.
                            return selected != null
                                    && FileHelper.getFileExist(NetworkViewer.this,
                                            selected.toPath()) != null;
                        }

                        @Override
                        protected void doPostExecute(Boolean result) {
                            // result is never null here, because doInBackground returns a boxed
                            // boolean in every case.
                            if (result.booleanValue()) {
                                Intent data = new Intent();
                                data.putExtra("path", selected.toPath());
                                setResult(RESULT_OK, data);
                                finish();
                            } else {
                                try {
                                    new AlertDialog.Builder(NetworkViewer.this)
                                            .setIcon(selected.getIconRes())
                                            .setTitle(R.string.connection_error)
                                            .setMessage(R.string.connection_error_desc)
                                            .setPositiveButton(R.string.edit,
                                                    new DialogInterface.OnClickListener() {

                                                        public void onClick(DialogInterface dialog,
                                                                int which) {
                                                            // The edit dialog matches the row's concrete type,
                                                            // as in the context menu's Edit action.
                                                            if (selected instanceof LANInfo) {
                                                                new LANConnectionDialog(
                                                                        NetworkViewer.this,
                                                                        (LANInfo) selected).show();
                                                            } else if (selected instanceof SFTPInfo) {
                                                                new FTPConnectionDialog(
                                                                        NetworkViewer.this,
                                                                        (SFTPInfo) selected).show();
                                                            } else if (selected instanceof DavInfo) {
                                                                new DavConnectionDialog(
                                                                        NetworkViewer.this,
                                                                        (DavInfo) selected).show();
                                                            }
                                                        }

                                                    }).setNegativeButton(R.string.cancel, null)
                                            .create().show();
                                } catch (Throwable e) {
                                }
                            }
                        }

                    }.execute();
                } else if (selected instanceof BoxInfo || selected instanceof BoxInfo2) {
                    // Box rows first check whether the stored credentials still work; true from
                    // doInBackground means a fresh sign-in is needed.
                    new ProgressTask<Void, Boolean>(NetworkViewer.this) {

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            // Defaults to true, so a row that is neither BoxInfo nor BoxInfo2
                            // would lead to a new sign-in.
                            boolean result = true;
                            if (selected instanceof BoxInfo) {
                                result = BoxHelper2.checkAccountInfo((BoxInfo) selected);
                                // checkAccountInfo is inverted here: when it returns false the
                                // task answers true and the user is sent to AuthBoxActivity2.
                                result = !result;
                            } else if (selected instanceof BoxInfo2) {
                                BoxInfo2 boxInfo2 = (BoxInfo2) selected;
                                // the token for box is valid 14 days
                                if (System.currentTimeMillis() - 14 * 24 * 3600 * 1000L > boxInfo2.expireTime
                                        - 3600 * 1000) {
                                    result = true;
                                } else {
                                    result = BoxHelper2
                                            .checkAccountInfo(NetworkViewer.this, boxInfo2);
                                    result = !result;
                                }
                            }

                            return result;
                        }

                        @Override
                        protected void doPostExecute(Boolean result) {
                            // A stale Box token opens AuthBoxActivity2 with REQUEST_BOX2_UPDATE,
                            // so onActivityResult overwrites the selected row instead of adding
                            // another.
                            if (result.booleanValue()) {
                                Intent intent = new Intent(NetworkViewer.this,
                                        AuthBoxActivity2.class);
                                startActivityForResult(intent, REQUEST_BOX2_UPDATE);
                            } else {
                                Intent data = new Intent();
                                data.putExtra("path", selected.toPath());
                                setResult(RESULT_OK, data);
                                finish();
                            }
                        }

                    }.execute();

                } else if (selected != null) {
                    // Other connection types are returned at once, with no check.
                    Intent data = new Intent();
                    data.putExtra("path", selected.toPath());
                    setResult(RESULT_OK, data);
                    finish();
                }

                // The analytics event is sent as soon as the tap is handled, before any background
                // check finishes, so it counts attempts and not successful opens. LAN rows are
                // reported as "LAN" instead of their label resource.
                if (selected != null) {
                    AnalyticsAPI.sendEvent("Network Action", "Open Network Connection", //$NON-NLS-1$ //$NON-NLS-2$
                            selected instanceof LANInfo ? "LAN" : getString(selected.getLabelRes())); //$NON-NLS-1$
                }
            }
        });

        entryList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The long-press target is stored before getContextDialog runs, because that
                // method builds its actions from selected.
                selected = (NetInfo) parent.getItemAtPosition(position);

                getContextDialog().show();

                return true;
            }

        });

    }

    public POJOListAdapter<NetInfo> getAdapter() {
        return adapter;
    }

    private SQLiteOpenHelper helper;

    private NetworkDAO networkDAO;

    /**
     * Created lazily and shared by NetworkDAO. It is closed in onDestroy only if it was created.
     */
    private SQLiteOpenHelper getDBHelper() {
        if (helper == null) {
            helper = new FileDBHelper(this);
        }
        return helper;
    }

    /**
     * Lazily built on the shared helper. Every flow in this activity goes through this getter, so
     * only one DAO instance exists per activity.
     */
    public NetworkDAO getNetworkDAO() {
        if (networkDAO == null) {
            networkDAO = new NetworkDAO(getDBHelper());
        }
        return networkDAO;
    }

    /**
     * Closing the helper after super.onDestroy leaves the DAO with a closed helper, so nothing
     * should use the DAO after this point.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (helper != null) {
            helper.close();
        }
    }

    /**
     * Probes every host address 1..254 on the device's /24 Wi-Fi subnet for an open SMB port
     * (445). Each probe waits up to 500 ms, so a full scan can take about 127 seconds. Closing the
     * progress dialog stops it early through scanStopped.
     */
    public void startScan() {
        // The dialog is shown before the thread starts. Dismissing or cancelling it triggers its
        // onStop, which sets scanStopped and ends the loop at the next host.
        getProgressDialog().show();
        new Thread() {

            public void run() {
                // check lan
                try {
                    // Reset inside the thread, because the previous scan's final dismiss also
                    // triggered onStop and left scanStopped set.
                    scanStopped = false;

                    WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);

                    // -1 means neither Wi-Fi source gave an address, and it is rejected below
                    // together with 0.
                    int ipAddress = -1;

                    WifiInfo connectionInfo = wm.getConnectionInfo();
                    DhcpInfo dhcpInfo = wm.getDhcpInfo();
                    // WifiInfo is preferred whenever it exists, even if its address is 0. DHCP
                    // info is used only when getConnectionInfo returns null.
                    if (connectionInfo != null) {
                        ipAddress = connectionInfo.getIpAddress();
                    } else if (dhcpInfo != null) {
                        ipAddress = dhcpInfo.ipAddress;
                    }

                    // an address of 0 means the device is not connected
                    if (ipAddress == -1 || ipAddress == 0) {
                        // Thrown on purpose so that the single catch below sends MSG_SCAN_ERROR
                        // with the no-network message.
                        throw new UnknownHostException("No network.");
                    }

                    // Only the first three octets are kept, so the scan always covers the /24
                    // around the device, whatever the real netmask is.
                    String localIPAddress = intToIpPrefix(ipAddress);

                    // Hosts .1 to .254 are probed one after another. .0 and .255 are skipped as
                    // the usual network and broadcast addresses of a /24.
                    for (int i = 1; i <= 254; i++) {
                        if (scanStopped) {
                            break;
                        }
                        try {
                            // Numeric addresses resolve without DNS. The host name is looked up
                            // later through getHostName only for hosts that answered.
                            InetAddress address = InetAddress.getByName(localIPAddress + i);
                            Socket socket = new Socket();
                            InetSocketAddress socketAddress = new InetSocketAddress(address, 445);
                            // check smb devices.
                            socket.connect(socketAddress, 500);
                            socket.close();

                            // A new LANInfo is made for each responding host. Its address is the
                            // numeric IP, and its account, shown as the row name, is the
                            // reverse-resolved host name, which is the IP itself when no name is
                            // found.
                            Message msg = new Message();
                            msg.what = MSG_LAN_FOUND;
                            LANInfo conn = new LANInfo();
                            conn.address = address.getHostAddress();
                            conn.account = address.getHostName();
                            msg.obj = conn;
                            handler.sendMessage(msg);
                        } catch (Exception e) {
                        }
                    }
                } catch (UnknownHostException e) {
                    Message msg = new Message();
                    msg.what = MSG_SCAN_ERROR;
                    msg.arg1 = R.string.no_network;
                    handler.sendMessage(msg);
                }

                // MSG_FINISH is sent after success, early stop and error alike. On error it
                // follows MSG_SCAN_ERROR, whose dismiss makes the isShowing guard skip a second
                // dismiss.
                Message msg = new Message();
                msg.what = MSG_FINISH;
                handler.sendMessage(msg);
            }

            private String intToIpPrefix(int ipAddress) {
                StringBuilder builder = new StringBuilder();
                builder.append(ipAddress & 0xff).append(".");
                builder.append((ipAddress >> 8) & 0xff).append(".");
                builder.append((ipAddress >> 16) & 0xff).append(".");
                return builder.toString();
            }

        }.start();
    }

    /**
     * Built once and reused for every scan, so the onStop override that stops the scan stays in
     * place for all of them.
     */
    private ProgressDialog getProgressDialog() {
        if (progress == null) {
            progress = new ProgressDialog(this) {

                // Dialog.onStop runs on both dismiss and cancel, so the flag is set whether the
                // scan ends normally or the user closes the dialog.
                protected void onStop() {
                    super.onStop();
                    scanStopped = true;
                }
            };

            progress.setMessage(getText(R.string.scanning));

            progress.setIndeterminate(true);
            // Cancellable with the back key but not by touching outside, so the scan is stopped
            // only by a deliberate action.
            progress.setCancelable(true);
            progress.setCanceledOnTouchOutside(false);
        }

        return progress;
    }

    /**
     * The create menu is built once. Its actions make fresh connection objects or start fresh
     * sign-ins each time they run, so reusing the dialog never shares state between new
     * connections.
     */
    private ContextMenuDialog getCreateDialog() {
        if (createDialog == null) {
            createDialog = new ContextMenuDialog(NetworkViewer.this) {

                protected int getMenuItemRes() {
                    return R.layout.menu_item_thin;
                }

                @Override
                protected void prepareTitle(TextView nameText, ImageView iconView) {
                    nameText.setText(R.string.create);
                }

                // Entries are added in menu order. SkyDrive is included only on API level 8 and
                // above, so the menu has one entry fewer on older devices.
                protected View createContents() {
                    List<Action> infos = new ArrayList<Action>();

                    Action lanItem = new BaseAction<Context>(R.drawable.l_lan,
                            R.string.lan_connection, getContext()) {

                        public void onAction() {
                            new LANConnectionDialog(NetworkViewer.this, new LANInfo()).show();
                        }
                    };
                    infos.add(lanItem);

                    Action ftpMenuItem = new BaseAction<Context>(R.drawable.l_ftp, R.string.ftp_all,
                            getContext()) {

                        public void onAction() {
                            // FTP opens a second menu so that plain FTP, FTPS and SFTP each start
                            // the same FTPConnectionDialog with a different fresh info object.
                            new ContextMenuDialog(NetworkViewer.this) {

                                protected View createContents() {
                                    List<Action> infos = new ArrayList<Action>();
                                    Action ftpItem = new BaseAction<Context>(R.drawable.l_ftp,
                                            R.string.ftp, getContext()) {

                                        public void onAction() {
                                            new FTPConnectionDialog(NetworkViewer.this,
                                                    new FTPInfo()).show();
                                        }
                                    };
                                    infos.add(ftpItem);

                                    Action ftpsItem = new BaseAction<Context>(R.drawable.l_ftp,
                                            R.string.ftps, getContext()) {
                                        public void onAction() {
                                            new FTPConnectionDialog(NetworkViewer.this,
                                                    new FTPSInfo()).show();
                                        }
                                    };
                                    infos.add(ftpsItem);

                                    Action sftpItem = new BaseAction<Context>(R.drawable.l_ftp,
                                            R.string.sftp, getContext()) {

                                        public void onAction() {
                                            new FTPConnectionDialog(NetworkViewer.this,
                                                    new SFTPInfo()).show();
                                        }
                                    };
                                    infos.add(sftpItem);

                                    // setInput must run before super.createContents, which builds
                                    // the menu view from the given actions.
                                    setInput(infos);

                                    return super.createContents();
                                }

                                @Override
                                protected void prepareTitle(TextView nameText, ImageView iconView) {
                                    nameText.setText(R.string.create);
                                }

                            }.show();
                        }
                    };
                    infos.add(ftpMenuItem);

                    Action davItem = new BaseAction<Context>(R.drawable.l_dav, R.string.dav,
                            getContext()) {

                        public void onAction() {
                            new DavConnectionDialog(NetworkViewer.this, new DavInfo()).show();
                        }
                    };
                    infos.add(davItem);

                    Action dropboxItem = new BaseAction<Context>(R.drawable.l_dropbox, R.string.dropbox,
                            getContext()) {

                        public void onAction() {
                            // DropboxHelper.startAuth leaves for the Dropbox sign-in screen. The
                            // session it returns is kept so that onResume can finish sign-in on
                            // the same session.
                            dropboxApi = DropboxHelper.startAuth(getContext());
                            // Note the login continuation code will be ran at
                            // the next activity resume.
                            dropboxAuth = true;
                        }
                    };

                    infos.add(dropboxItem);

                    Action boxItem = new BaseAction<Context>(R.drawable.l_box, R.string.box,
                            getContext()) {

                        public void onAction() {
                            Intent intent = new Intent(NetworkViewer.this, AuthBoxActivity2.class);
                            startActivityForResult(intent, REQUEST_BOX2_AUTH);
                        }
                    };
                    infos.add(boxItem);

                    Action gdriveItem = new BaseAction<Context>(R.drawable.l_gdrive, R.string.gdrive,
                            getContext()) {

                        public void onAction() {
                            Intent intent = new Intent(NetworkViewer.this, AuthGDriveActivity.class);
                            startActivityForResult(intent, REQUEST_GDRIVE_AUTH);
                        }
                    };
                    infos.add(gdriveItem);

                    if (Constants.API_LEVEL >= 8) {
                        Action skydriveItem = new BaseAction<Context>(R.drawable.l_skydrive,
                                R.string.skydrive, getContext()) {
                            public void onAction() {
                                // A new SkyDriveInfo for each login, so each account added gets its
                                // own row.
                                final SkyDriveInfo info = new SkyDriveInfo();
                                // Each login gets a new client bound to this info object, and
                                // liveAuthClient keeps a reference to it for the rest of the
                                // login.
                                liveAuthClient = new LiveAuthDBClient(NetworkViewer.this,
                                        "YOUR_LIVE_CLIENT_ID", info);
                                WebViewChecker.clearCookies(NetworkViewer.this);

                                liveAuthClient.login(NetworkViewer.this,
                                        Arrays.asList(SkyDriveInfo.SCOPES), new LiveAuthListener() {

                                            @Override
                                            public void onAuthComplete(LiveStatus status,
                                                    LiveConnectSession session, Object userState) {
                                                // Any status other than CONNECTED is logged and
                                                // reported as a failed operation.
                                                if (status == LiveStatus.CONNECTED) {
                                                    // The refresh token is stored on info straight away;
                                                    // the account id and name are filled in after the
                                                    // profile query below.
                                                    info.refreshToken = session.getRefreshToken();

                                                    new ProgressTask<LiveConnectSession, Pair<String, String>>(
                                                            NetworkViewer.this) {

                                                        @Override
                                                        protected Pair<String, String> doInBackground(
                                                                LiveConnectSession... params) {

                                                            // null means failure: it stays null if the profile
                                                            // is missing or any exception, including a missing
                                                            // "id" or "name" key, is thrown.
                                                            Pair<String, String> result = null;
                                                            LiveConnectSession session = params[0];
                                                            LiveConnectClient client = SkyDriveHelper
                                                                    .createLiveConnectClient(
                                                                            session, context);

                                                            try {
                                                                // Request
                                                                // the
                                                                // 'me'
                                                                // folder'
                                                                // from
                                                                // LiveConnectClient
                                                                LiveOperation operation = client
                                                                        .get("me"); //$NON-NLS-1$

                                                                // Get the
                                                                // response
                                                                // as a
                                                                // JSONObject
                                                                JSONObject profile = operation
                                                                        .getResult();
                                                                if (profile != null) {
                                                                    String id = profile
                                                                            .getString("id"); //$NON-NLS-1$
                                                                    String name = profile
                                                                            .getString("name"); //$NON-NLS-1$

                                                                    result = new Pair<String, String>(
                                                                            id, name);
                                                                }

                                                            } catch (Exception e) {
                                                                Log.e("com.draravel.fm",
                                                                        "Error when query client info: ", //$NON-NLS-1$ //$NON-NLS-2$
                                                                        e);
                                                            }

                                                            return result;
                                                        }

                                                        protected void doPostExecute(
                                                                Pair<String, String> result) {
                                                            if (result != null) {
                                                                info.accountId = result.first;
                                                                info.account = result.second;

                                                                // An empty display name counts as failure, so
                                                                // nothing is saved without a usable row label.
                                                                if (info.account != null
                                                                        && info.account.length() > 0) {
                                                                    getNetworkDAO().update(info);
                                                                    getAdapter().getItems().add(info);
                                                                    getAdapter().notifyDataSetChanged();
                                                                } else {
                                                                    toastOperationFailed();
                                                                }
                                                            } else {
                                                                toastOperationFailed();
                                                            }

                                                        }

                                                    }.execute(session);

                                                } else {
                                                    Log.e("com.draravel.fm",
                                                            "SkyDrive login did not connect. Status is " //$NON-NLS-1$//$NON-NLS-2$
                                                                    + status + "."); //$NON-NLS-1$
                                                    toastOperationFailed();
                                                }
                                            }

                                            @Override
                                            public void onAuthError(LiveAuthException exception,
                                                    Object userState) {
                                                Log.e("com.draravel.fm",
                                                        "Error when auth with SkyDrive: ", //$NON-NLS-1$ //$NON-NLS-2$
                                                        exception);
                                                toastOperationFailed();
                                            }

                                        });
                            }
                        };
                        infos.add(skydriveItem);
                    }

                    Action sugarsyncItem = new BaseAction<Context>(R.drawable.l_sugarsync,
                            R.string.sugarsync, getContext()) {

                        public void onAction() {
                            // SugarSync, Yandex and Ubuntu One share a pattern: a credentials
                            // dialog starts a ProgressTask, a null result shows a toast and keeps
                            // the dialog open for another try, and a non-null result is stored,
                            // added and the dialog dismissed.
                            new AuthDialog(NetworkViewer.this) {

                                public void prepareTitle(TextView nameText, ImageView iconView) {
                                    nameText.setText(R.string.sugarsync);
                                    iconView.setImageResource(R.drawable.l_sugarsync);
                                }

                                protected void onAuth(String userName, String password) {
                                    new ProgressTask<String, SugarSyncInfo>(NetworkViewer.this) {

                                        @Override
                                        protected SugarSyncInfo doInBackground(String... params) {
                                            // params[0] is the user name and params[1] the
                                            // password, in the order passed to execute.
                                            return SugarSyncHelper.checkAuth(params[0], params[1]);
                                        }

                                        @Override
                                        protected void doPostExecute(SugarSyncInfo result) {
                                            if (result == null) {
                                                Toast.makeText(getContext(),
                                                        R.string.connection_error_desc,
                                                        Toast.LENGTH_SHORT).show();
                                            } else {
                                                // The row is stored before it is added to the list,
                                                // the same order used by every cloud flow in this
                                                // activity.
                                                getNetworkDAO().update(result);

                                                getAdapter().getItems().add(result);
                                                getAdapter().notifyDataSetChanged();

                                                // dismiss belongs to the enclosing AuthDialog, so
                                                // the credentials dialog closes only after a
                                                // successful sign-in.
                                                dismiss();
                                            }
                                        }

                                    }.execute(userName, password);
                                }
                            }.show();
                        }
                    };
                    infos.add(sugarsyncItem);

                    Action yandexItem = new BaseAction<Context>(R.drawable.l_yandex, R.string.yandex,
                            getContext()) {

                        @Override
                        public void onAction() {
                            new AuthLabelDialog(NetworkViewer.this) {

                                @Override
                                protected void prepareTitle(TextView nameText, ImageView iconView) {
                                    nameText.setText(R.string.yandex);
                                    iconView.setImageResource(R.drawable.l_yandex);
                                }

                                @Override
                                protected void onAuth(String userName, String password, String label) {
                                    new ProgressTask<String, YandexInfo>(NetworkViewer.this) {

                                        @Override
                                        protected YandexInfo doInBackground(String... params) {

                                            // The label the user typed becomes the account, which
                                            // is the name shown for the row.
                                            YandexInfo info = new YandexInfo();
                                            info.username = params[0];
                                            info.password = params[1];
                                            info.account = params[2];

                                            // No separate login call is made: the credentials
                                            // count as valid if the root path built from them
                                            // exists, and otherwise the task returns null.
                                            IFileWrapper file = FileHelper.toFile(
                                                    NetworkViewer.this, info.toPath());
                                            if (!file.exists()) {
                                                info = null;
                                            }
                                            return info;
                                        }

                                        @Override
                                        protected void doPostExecute(YandexInfo result) {
                                            if (result == null) {
                                                Toast.makeText(getContext(),
                                                        R.string.connection_error_desc,
                                                        Toast.LENGTH_SHORT).show();
                                            } else {
                                                getNetworkDAO().update(result);

                                                getAdapter().getItems().add(result);
                                                getAdapter().notifyDataSetChanged();

                                                dismiss();
                                            }
                                        }

                                    }.execute(userName, password, label);
                                }

                            }.show();
                        }
                    };
                    infos.add(yandexItem);

                    Action ubuntuItem = new BaseAction<Context>(R.drawable.l_ubuntuone,
                            R.string.ubuntuone, getContext()) {

                        @Override
                        public void onAction() {
                            new AuthDialog(NetworkViewer.this) {

                                @Override
                                protected void prepareTitle(TextView nameText, ImageView iconView) {
                                    nameText.setText(R.string.ubuntuone);
                                    iconView.setImageResource(R.drawable.l_ubuntuone);
                                }

                                @Override
                                protected void onAuth(String userName, String password) {
                                    new ProgressTask<String, UbuntuInfo>(NetworkViewer.this) {

                                        @Override
                                        protected UbuntuInfo doInBackground(String... params) {
                                            // Checks the credentials in one call, which returns a
                                            // filled UbuntuInfo or null.
                                            return UbuntuHelper.checkAuth(params[0], params[1]);
                                        }

                                        @Override
                                        protected void doPostExecute(UbuntuInfo result) {
                                            if (result == null) {
                                                Toast.makeText(getContext(),
                                                        R.string.connection_error_desc,
                                                        Toast.LENGTH_SHORT).show();
                                            } else {
                                                getNetworkDAO().update(result);

                                                getAdapter().getItems().add(result);
                                                getAdapter().notifyDataSetChanged();

                                                dismiss();
                                            }
                                        }

                                    }.execute(userName, password);

                                }
                            }.show();
                        }

                    };
                    infos.add(ubuntuItem);

                    // The outer menu's actions are set last, after all optional entries have been
                    // decided.
                    setInput(infos);
                    return super.createContents();
                }
            };
        }

        return createDialog;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Finish a pending Dropbox authentication
        if (dropboxAuth && dropboxApi != null
                && dropboxApi.getSession().authenticationSuccessful()) {
            // Runs only when a Dropbox sign-in was started here and the session reports success.
            // Finishing the sign-in and fetching the account name happen off the UI thread.
            new ProgressTask<Void, DropboxInfo>(this) {
                protected void doPostExecute(DropboxInfo result) {
                    // A missing or empty display name counts as failure, as in the SkyDrive flow.
                    if (result != null && result.account != null && result.account.length() > 0) {
                        getNetworkDAO().update(result);

                        adapter.getItems().add(result);
                        adapter.notifyDataSetChanged();
                    } else {
                        toastOperationFailed();
                    }
                }

                @Override
                protected DropboxInfo doInBackground(Void... params) {
                    DropboxInfo info = null;
                    try {
                        // finishAuthentication must come before getAccessTokenPair and
                        // accountInfo, which need the completed session. Any exception in these
                        // steps yields null.
                        dropboxApi.getSession().finishAuthentication();

                        AccessTokenPair tokens = dropboxApi.getSession().getAccessTokenPair();
                        DropboxAPI.Account account = dropboxApi.accountInfo();
                        info = new DropboxInfo();
                        info.accessKey = tokens.key;
                        info.accessSecret = tokens.secret;
                        info.account = account.displayName;
                    } catch (Exception e) {
                        Log.e("com.draravel.fm", "Error authenticating on dropbox", e);
                        info = null;
                    }

                    return info;
                }
            }.execute();
            // Cleared only inside this branch, so a resume where the session has not yet reported
            // success leaves the flag set and the check runs again on later resumes.
            dropboxAuth = false;
        }

    }

    /**
     * Handles four request codes. Each successful path turns the returned code or token into a
     * connection in a ProgressTask, and the shown code treats a missing account or token as
     * failure.
     */
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == REQUEST_BOX_AUTH) {
            // The result codes 1 and 2 are compared directly rather than against RESULT_OK: 1
            // carries an AUTH_TOKEN extra, 2 shows the failure toast, and any other code does
            // nothing.
            if (resultCode == 1) {
                String authToken = data.getStringExtra("AUTH_TOKEN");

                new ProgressTask<String, BoxInfo>(NetworkViewer.this) {

                    // Makes the background thread wait for Box's callback-based account lookup,
                    // turning it into a blocking call that doInBackground can return from.
                    private Object lock = new Object();

                    protected BoxInfo doInBackground(String... params) {
                        Box box = Box.getInstance("YOUR_BOX_API_KEY");
                        final BoxInfo info = new BoxInfo();
                        info.authToken = params[0];
                        // Both listener paths call notify once they are done; account is set only
                        // on the successful status with a non-null user.
                        box.getAccountInfo(info.authToken, new GetAccountInfoListener() {
                            public void onComplete(User boxUser, String status) {
                                // boxUser is filled out, and status is
                                // "get_account_info_ok"
                                if (status.equals("get_account_info_ok") && boxUser != null) {
                                    info.account = boxUser.getEmail();
                                }
                                synchronized (lock) {
                                    lock.notify();
                                }
                            }

                            public void onIOException(IOException e) {
                                Log.e("com.draravel.fm", "Unable to login to box: ", e);
                                info.account = null;

                                synchronized (lock) {
                                    lock.notify();
                                }
                            }
                        });

                        // The background thread blocks here until a callback notifies. If
                        // interrupted, it returns info as it stands, with account possibly unset.
                        try {
                            synchronized (lock) {
                                lock.wait();
                            }
                        } catch (InterruptedException e) {
                        }

                        return info;
                    }

                    protected void doPostExecute(BoxInfo result) {
                        // A null account covers both a failed lookup and an I/O error, and either
                        // one shows the failure toast.
                        if (result.account == null) {
                            toastOperationFailed();
                        } else {
                            getNetworkDAO().update(result);

                            adapter.getItems().add(result);
                            adapter.notifyDataSetChanged();
                        }
                    }

                }.execute(authToken);

            } else if (resultCode == 2) {
                Toast.makeText(NetworkViewer.this, getString(R.string.operation_failed),
                        Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_GDRIVE_AUTH) {
            // Other result codes and a missing accessCode extra are ignored silently, with no
            // toast.
            if (resultCode == RESULT_OK) {
                String accessCode = null;
                if (data != null) {
                    accessCode = data.getStringExtra("accessCode");
                }

                if (accessCode != null) {
                    new ProgressTask<String, GDriveInfo>(NetworkViewer.this) {

                        protected GDriveInfo doInBackground(String... params) {
                            // The access code is exchanged for a token first, because the account
                            // lookup that follows uses it. The result is a GDriveInfo2 returned as
                            // its GDriveInfo supertype.
                            GDriveInfo2 info = new GDriveInfo2();
                            info.accessCode = params[0];
                            GDriveHelper.queryAccessToken(info);
                            GDriveHelper.queryAccountInfo2(info);

                            return info;
                        }

                        protected void doPostExecute(GDriveInfo result) {
                            // Either step can fail independently; the row is kept only if both the
                            // token and the account name came back.
                            if (result.accessToken == null || result.account == null) {
                                toastOperationFailed();
                            } else {
                                getNetworkDAO().update(result);

                                adapter.getItems().add(result);
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }.execute(accessCode);
                }
            }
        } else if (requestCode == REQUEST_BOX2_AUTH || requestCode == REQUEST_BOX2_UPDATE) {
            // REQUEST_BOX2_AUTH and REQUEST_BOX2_UPDATE share the token exchange and differ only
            // in how the result is stored.
            if (resultCode == RESULT_OK) {
                String accessCode = null;
                if (data != null) {
                    accessCode = data.getStringExtra("accessCode");
                }

                if (accessCode != null) {
                    new ProgressTask<String, BoxInfo2>(NetworkViewer.this) {

                        protected BoxInfo2 doInBackground(String... params) {
                            // As with Google Drive, the code is exchanged for a token before the
                            // account lookup.
                            BoxInfo2 info = new BoxInfo2();
                            info.accessCode = params[0];
                            BoxHelper2.queryAccessToken(info);

                            BoxHelper2.queryAccountInfo(info);

                            return info;
                        }

                        protected void doPostExecute(BoxInfo2 result) {
                            if (result.accessToken == null || result.account == null) {
                                toastOperationFailed();
                            } else {
                                // requestCode is captured from onActivityResult to choose between
                                // adding a new row and replacing the tapped one.
                                if (requestCode == REQUEST_BOX2_AUTH) {
                                    getNetworkDAO().update(result);

                                    adapter.getItems().add(result);
                                    adapter.notifyDataSetChanged();
                                } else if (requestCode == REQUEST_BOX2_UPDATE) {
                                    // update the selected box info.
                                    if (selected instanceof BoxInfo || selected instanceof BoxInfo2) {
                                        // Copying the old row's id makes NetworkDAO.update
                                        // overwrite that database row instead of creating a second
                                        // Box entry.
                                        result.id = selected.id;
                                        getNetworkDAO().update(result);

                                        // The refreshed object takes the old one's place in the
                                        // list, so the row keeps its position.
                                        int index = adapter.getItems().indexOf(selected);
                                        adapter.getItems().set(index, result);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }

                    }.execute(accessCode);
                }
            }

        }
    }

    /**
     * The dialog object is reused, but its actions are rebuilt on every call from the current
     * selected, so they always act on the row that was just long-pressed.
     */
    private NetworkContextMenuDialog getContextDialog() {

        if (contextDialog == null) {
            contextDialog = new NetworkContextMenuDialog(NetworkViewer.this);
        }

        List<Action> items = new ArrayList<Action>();

        // Only LAN, SFTP and WebDAV rows get an Edit entry. Cloud accounts get only Bookmark and
        // Delete.
        if (selected instanceof LANInfo) {
            final LANInfo info = (LANInfo) selected;
            Action editItem = new BaseAction<Context>(R.drawable.l_edit, R.string.edit,
                    NetworkViewer.this) {

                public void onAction() {
                    new LANConnectionDialog(NetworkViewer.this, info).show();
                }

            };
            items.add(editItem);
        } else if (selected instanceof SFTPInfo) {
            final SFTPInfo info = (SFTPInfo) selected;
            Action editItem = new BaseAction<Context>(R.drawable.l_edit, R.string.edit,
                    NetworkViewer.this) {

                public void onAction() {
                    new FTPConnectionDialog(NetworkViewer.this, info).show();
                }

            };
            items.add(editItem);
        } else if (selected instanceof DavInfo) {
            final DavInfo info = (DavInfo) selected;
            Action editItem = new BaseAction<Context>(R.drawable.l_edit, R.string.edit,
                    NetworkViewer.this) {

                public void onAction() {
                    new DavConnectionDialog(NetworkViewer.this, info).show();
                }

            };
            items.add(editItem);
        }

        // One BookmarkDialog is kept and given a new Bookmark made from the row's path and account
        // each time.
        Action bookmarkItem = new BaseAction<Context>(R.drawable.l_bookmark, R.string.bookmark,
                NetworkViewer.this) {

            public void onAction() {
                if (selected != null) {

                    if (bookmarkDialog == null) {
                        bookmarkDialog = new BookmarkDialog(NetworkViewer.this, false);
                    }

                    bookmarkDialog.setInput(new Bookmark(selected.toPath(), selected.account));
                    bookmarkDialog.show();
                }
            }

        };
        items.add(bookmarkItem);

        // Deletion runs at once with no confirmation step.
        Action deleteItem = new BaseAction<Context>(R.drawable.l_delete, R.string.delete,
                NetworkViewer.this) {

            public void onAction() {
                if (selected != null) {

                    // The row is removed from the list before the database, and
                    // notifyDataSetInvalidated makes the list rebuild its rows.
                    adapter.getItems().remove(selected);
                    adapter.notifyDataSetInvalidated();

                    // An id of -1 is treated as not stored, so the database is left alone for such
                    // rows.
                    if (selected.id != -1) {
                        getNetworkDAO().remove(selected);
                    }

                    // Connections that implement IDisposable get the chance to release what they
                    // hold after being removed.
                    if (selected instanceof IDisposable) {
                        ((IDisposable) selected).dispose(context);
                    }
                }
            }

        };
        items.add(deleteItem);

        contextDialog.setInput(items);
        if (selected != null) {
            // setSelection is skipped when nothing is selected, though the Bookmark and Delete
            // actions are still set and do nothing in that case.
            contextDialog.setSelection(selected);
        }

        return contextDialog;
    }

    /**
     * setCompoundDrawables draws with the bounds the drawable already has, so bitmap drawables get
     * bounds equal to their bitmap size here. Other drawable types keep whatever bounds they had.
     */
    private void setButtonDrawable(Button btn, int resId) {
        Drawable drawable = getResources().getDrawable(resId);
        if (drawable instanceof BitmapDrawable) {
            drawable.setBounds(0, 0, ((BitmapDrawable) drawable).getBitmap().getWidth(),
                    ((BitmapDrawable) drawable).getBitmap().getHeight());
        }

        // The icon goes in the top slot, above the button text.
        btn.setCompoundDrawables(null, drawable, null, null);
    }

    /**
     * Shared failure toast for the cloud sign-in flows; it uses the long duration, while
     * credential dialogs use a short one.
     */
    private void toastOperationFailed() {
        Toast.makeText(NetworkViewer.this, getString(R.string.operation_failed), Toast.LENGTH_LONG)
                .show();
    }
}
