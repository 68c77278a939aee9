/*
 * Runs a file task on a worker thread while a dialog shows per-file and total progress, and
 * optionally mirrors that progress into an ongoing notification. show starts the thread. Its run
 * holds wake and Wi-Fi locks, calls the subclass's initTaskInfo and execute, and brackets the work
 * with start and finish messages. The worker changes no views itself: its signal methods post
 * messages to handler, and handleMessage updates the views, so copied, totalCopied and ongoing
 * change only in handleMessage. When a target file exists, the worker blocks on lock until a
 * button of the override dialog sets state.
 */
package com.draravel.fm.dialog;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.draravel.fm.core.Constants;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.core.StaticHandler;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.pro.FileManager;
import com.draravel.fm.pro.NotificationActivity;
import com.draravel.fm.pro.R;

import java.text.MessageFormat;

public abstract class AbstractProgressDialog extends BaseDialog implements Runnable, StaticHandler.MessageHandler {

	/**
	 * Keeps the last name and icon shown, so that MSG_FILE_FINISH can redraw the notification
	 * without a file object.
	 */
	private class NotificationInfo {
		public CharSequence text;
		public int imageRes = -1;

		public Notification notification;
		public int notificationID;

		NotificationInfo(Notification notification, int notificationID) {
			super();
			this.notification = notification;
			this.notificationID = notificationID;
		}

	}

	protected FileManager fileManager;

	/**
	 * Answer to the last "file exists" prompt, one of the STAT_ values. It is -1 until the first
	 * answer, and again while a prompt waits for its answer.
	 */
	protected int state = -1;
	protected int subFolderErrorState = -1;

	/**
	 * Set by the Cancel button through abort() and read through isAbort; nothing here clears it.
	 */
	private boolean abort = false;

	private TextView name;
	private ImageView icon;
	private TextView percentage;
	private TextView status;

	private ProgressBar fileProgress;
	private ProgressBar totalProgress;
	private TextView filePercentage;

	protected Handler handler = new StaticHandler(this);

	// bytes have been copied on current file
	private long copied = 0;

	// total bytes have been copied
	private long totalCopied = 0;

	// task number has been run
	private int ongoing = 0;

	/**
	 * Codes the worker posts to the handler. Any other code goes to handleSpecialMessage, so a
	 * subclass's own codes must lie outside 0 to 6.
	 */
	private static final int MSG_START = 0;
	private static final int MSG_FILE_START = 1;
	private static final int MSG_FILE_FINISH = 2;
	private static final int MSG_FILE_ONGOING = 3;
	private static final int MSG_TOTAL_FINISH = 4;
	private static final int MSG_EXISTS = 5;
	private static final int MSG_TOAST = 6;

	/**
	 * Answers the override dialog writes into state; the _ALL forms are chosen when the dialog's
	 * check box is ticked.
	 */
	protected static final int STAT_OVERRIDE = 0;
	protected static final int STAT_SKIP = 1;
	protected static final int STAT_OVERRIDE_ALL = 2;
	protected static final int STAT_SKIP_ALL = 3;
	protected static final int STAT_CANCEL = 4;

	private OverrideDialog overrideDlg;

	private FileHelper.TaskInfo taskInfo;

	/**
	 * Monitor the worker thread waits on while the override dialog is open. The dialog buttons
	 * set the answer and notify it under this lock.
	 */
	protected Object lock = new Object();

	/**
	 * Shared by all instances and raised after each notification is posted, so each backgrounded
	 * task gets its own notification id and PendingIntent request code.
	 */
	private static int notificationIndex = 0;

	protected boolean runInBackground = false;
	private NotificationInfo notificationInfo;

	/**
	 * Maps notification ids to dialogs from the moment a task is sent to the background until
	 * removeNotification runs; the notification intent carries the id in its notificationID extra.
	 */
	public static SparseArray<AbstractProgressDialog> progressDialogRegistry = new SparseArray<AbstractProgressDialog>();

	protected AbstractProgressDialog(FileManager fileManager) {
		super(fileManager);

		this.fileManager = fileManager;

		setCancelable(false);

		// Once runInBackground is set it is never cleared here. From then on signalFileExists no
		// longer prompts, and updateNotification has a notification to update.
		setButton(DialogInterface.BUTTON_NEUTRAL, fileManager.getText(R.string.run_in_background), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				runInBackground = true;
				addNotification();
			}
		});

		setButton(DialogInterface.BUTTON_NEGATIVE, fileManager.getText(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				abort();
			}
		});

	}

	@Override
	protected View createContents() {
		LayoutInflater factory = LayoutInflater.from(fileManager);
		View view = factory.inflate(R.layout.progress, null, false);

		name = (TextView) view.findViewById(R.id.name);
		icon = (ImageView) view.findViewById(R.id.icon);
		percentage = (TextView) view.findViewById(R.id.percentage);
		status = (TextView) view.findViewById(R.id.status);

		fileProgress = (ProgressBar) view.findViewById(R.id.fileProgress);
		totalProgress = (ProgressBar) view.findViewById(R.id.totalProgress);

		filePercentage = (TextView) view.findViewById(R.id.filePercentage);

		return view;
	}

	@Override
	protected void prepareContents() {

	}

	/**
	 * Builds an ongoing, non-clearable notification with a RemoteViews layout; tapping it opens
	 * NotificationActivity. The id is also the PendingIntent request code, which keeps the intents
	 * of concurrent tasks distinct.
	 */
	private void addNotification() {
		Notification notification = new Notification();

		final int notificationID = notificationIndex;
		progressDialogRegistry.put(notificationID, this);

		notificationInfo = new NotificationInfo(notification, notificationID);

		notification.icon = R.drawable.icon;
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;

		RemoteViews contentView = new RemoteViews(fileManager.getPackageName(), R.layout.progress_notification);
		notification.contentView = contentView;

		Intent notificationIntent = new Intent();
		notificationIntent.setClass(fileManager, NotificationActivity.class);
		notificationIntent.putExtra("notificationID", notificationID);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		PendingIntent contentIntent = PendingIntent.getActivity(fileManager, notificationID, notificationIntent, 0);

		notification.contentIntent = contentIntent;

		NotificationManager notificationManager = (NotificationManager) fileManager.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationID, notification);

		notificationIndex++;
	}

	/**
	 * Does nothing until addNotification has run. Each call rebuilds the RemoteViews from scratch
	 * and posts it again under the same id, replacing the earlier content; progress is a
	 * percentage from 0 to 100.
	 */
	private void updateNotification(CharSequence text, int imageRes, int progress, int ongoing, int totalNum, String percentage) {
		if (notificationInfo != null) {
			notificationInfo.text = text;
			notificationInfo.imageRes = imageRes;

			RemoteViews contentView = new RemoteViews(fileManager.getPackageName(), R.layout.progress_notification);
			notificationInfo.notification.contentView = contentView;

			contentView.setTextViewText(R.id.name, text);
			contentView.setTextViewText(R.id.status, MessageFormat.format(fileManager.getString(R.string.status), ongoing, totalNum));
			contentView.setTextViewText(R.id.filePercentage, percentage);
			contentView.setImageViewResource(R.id.icon, imageRes);
			contentView.setProgressBar(R.id.fileProgress, 100, progress, false);

			NotificationManager notificationManager = (NotificationManager) fileManager.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(notificationInfo.notificationID, notificationInfo.notification);
		}
	}

	/**
	 * A dialog that never went to the background has no notificationInfo, so this then removes
	 * nothing.
	 */
	public void removeNotification() {
		if (notificationInfo != null) {
			NotificationManager notificationManager = (NotificationManager) fileManager.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(notificationInfo.notificationID);
			progressDialogRegistry.remove(notificationInfo.notificationID);
		}
	}

	@Override
	protected void prepareTitle(TextView titleText, ImageView titleIcon) {
		titleText.setText(getTitleRes());
	}

	/**
	 * Each call starts a new worker thread that runs run().
	 */
	@Override
	public void show() {
		super.show();

		// start the operation:
		Thread thread = new Thread(this, "Progress Dialog Thread");
		// This is Java priority 4, one below normal; run also lowers the thread's OS priority to
		// background.
		thread.setPriority(Thread.MIN_PRIORITY + 3);
		thread.start();
	}

	/**
	 * Requests cancellation of the current task.
	 */
	public void abort() {
		abort = true;
	}

	/**
	 *
	 * @return if current task aborted.
	 */
	public final boolean isAbort() {
		return abort;
	}

	@Override
	public void run() {
		PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "com.draravel.fm");
		wakeLock.acquire();

		WifiManager wm = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);

		// WIFI_MODE_FULL_HIGH_PERF exists only from API level 12, so older systems fall back to
		// WIFI_MODE_FULL.
		int level = Constants.API_LEVEL >= 12 ? WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL;
		WifiManager.WifiLock wifiLock = wm.createWifiLock(level, "com.draravel.fm");
		wifiLock.acquire();

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		// taskInfo has to be set before MSG_START is sent, because handling that message reads
		// taskInfo.size.
		taskInfo = initTaskInfo();

		Message msg = new Message();
		msg.what = MSG_START;
		handler.sendMessage(msg);

		execute();

		// Sent once execute returns, whether or not the task was aborted; handling it calls
		// finish, which closes the dialog.
		Message finishMsg = new Message();
		finishMsg.what = MSG_TOTAL_FINISH;
		handler.sendMessage(finishMsg);

		wakeLock.release();
		wifiLock.release();
	}

	protected abstract void execute();

	protected abstract int getTitleRes();

	protected abstract FileHelper.TaskInfo initTaskInfo();

	protected void signalFileStart(IFileWrapper file) {
		Message msg = new Message();
		msg.what = MSG_FILE_START;
		msg.obj = file;
		handler.sendMessage(msg);
	}

	/**
	 * Blocks the worker until the user answers. state is reset to -1 before the message goes out,
	 * so an answer left over from an earlier prompt cannot end the wait. The loop also waits again
	 * after any wakeup that comes without an answer. In the background it returns at once with
	 * STAT_SKIP_ALL.
	 */
	protected void signalFileExists(IFileWrapper file) {
		if (runInBackground) {
			state = STAT_SKIP_ALL;
		} else {
			Message msg = new Message();
			msg.what = MSG_EXISTS;
			msg.obj = file;
			state = -1;
			handler.sendMessage(msg);

			synchronized (lock) {
				try {
					while (state == -1)
						lock.wait();
				} catch (InterruptedException e) {
					
				}
			}
		}
	}

	protected void signalFileOnGoing(IFileWrapper file, int size) {
		Message msg = new Message();
		msg.what = MSG_FILE_ONGOING;
		msg.obj = file;
		msg.arg1 = size;
		handler.sendMessage(msg);
	}

	/**
	 * Message.arg1 is an int, so sizes beyond its range are sent in chunks. For example,
	 * 5,000,000,000 bytes gives two messages of 2,147,483,647 and one of 705,032,706.
	 */
	protected final void signalFileOnGoing(IFileWrapper file, long size) {
		while (size > Integer.MAX_VALUE) {
			signalFileOnGoing(file, Integer.MAX_VALUE);
			size -= Integer.MAX_VALUE;
		}

		signalFileOnGoing(file, (int) size);
	}

	/**
	 * total is the file's final length, or Constants.UNKNOWN_LENGTH when that is not known; it
	 * travels boxed as a Long in msg.obj.
	 */
	protected void signalFileFinish(long total) {
		Message msg = new Message();
		msg.what = MSG_FILE_FINISH;
		msg.obj = total;
		handler.sendMessage(msg);
	}

	protected void signalToast(String string) {
		Message msg = new Message();
		msg.what = MSG_TOAST;
		msg.obj = string;
		handler.sendMessage(msg);
	}

	/**
	 * Reached through MSG_TOTAL_FINISH. The notification is removed before dismiss, so it goes
	 * even if dismiss or the refresh throws; errors there are only logged.
	 */
	protected void finish() {
		removeNotification();
		try {
			dismiss();
			fileManager.refreshContent(true);
		} catch (Exception e) {
			Log.e("com.draravel.fm", "Error when close dialog: ", e);
		}
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_START:
			percentage.setText("0%");
			status.setText(MessageFormat.format(fileManager.getString(R.string.status), 0, taskInfo.size));
			totalProgress.setMax(100);
			break;
		// Directories change the name and icon but not the ongoing count, so the status counts
		// files only. copied restarts at 0 for each file.
		case MSG_FILE_START:
			IFileWrapper file = (IFileWrapper) msg.obj;

			name.setText(file.getName());
			icon.setImageResource(PropertiesHelper.getIconResourceId(file));

			fileProgress.setMax(100);
			fileProgress.setProgress(0);

			String total = PropertiesHelper.lengthToSize(file.length());

			String strPercentage = "0 KB" + (total == null ? "" : ("/" + total));
			filePercentage.setText(strPercentage);

			if (!file.isDirectory()) {
				ongoing++;
				status.setText(MessageFormat.format(fileManager.getString(R.string.status), ongoing, taskInfo.size));
			}

			updateNotification(file.getName(), PropertiesHelper.getIconResourceId(file), 0, ongoing, taskInfo.size, strPercentage);

			copied = 0;
			break;
		// Adds only the bytes that ongoing messages have not yet reported, so the total is right
		// whether or not the worker sent any. For example, a length of 1000 after 600 reported
		// adds 400. When the length is unknown, totalCopied stays as it is, and strPercentage only
		// reaches the notification.
		case MSG_FILE_FINISH:
			long length = (Long) msg.obj;
			if (length != Constants.UNKNOWN_LENGTH) {
				String lengthText = PropertiesHelper.lengthToSize(length);
				strPercentage = lengthText + "/" + lengthText;
				filePercentage.setText(strPercentage);

				totalCopied += (length - copied);
				refreshTotalProgress();

			} else {
				// if can not get the file length, use the file on going bytes
				strPercentage = PropertiesHelper.lengthToSize(copied);
			}

			fileProgress.setProgress(100);

			if (notificationInfo != null)
				updateNotification(notificationInfo.text, notificationInfo.imageRes, 100, ongoing, taskInfo.size, strPercentage);

			break;
		// Clamps the running count to the file's length and adds the clamped difference, not arg1,
		// to the total. For example, with length 1000, copied 900 and arg1 300, copied becomes
		// 1000 and 100 is added.
		case MSG_FILE_ONGOING:
			IFileWrapper f = (IFileWrapper) msg.obj;

			long addCopied = msg.arg1;
			long currentCopy = copied + addCopied;
			long fileLength = f.length();

			if (currentCopy > fileLength && fileLength != Constants.UNKNOWN_LENGTH)
				currentCopy = fileLength;

			addCopied = currentCopy - copied;
			copied = currentCopy;

			// Rounds to the nearest percent, so 333 of 1000 gives 33.3 + 0.5 and becomes 33. An
			// empty file reads 100, and a file of unknown length stays at 0.
			int filePercentageNum = 0;
			if (fileLength == 0)
				filePercentageNum = 100;
			else if (fileLength == Constants.UNKNOWN_LENGTH)
				filePercentageNum = 0;
			else
				filePercentageNum = (int) ((double) copied / fileLength * 100 + 0.5);

			fileProgress.setProgress(filePercentageNum);
			total = PropertiesHelper.lengthToSize(fileLength);
			strPercentage = PropertiesHelper.lengthToSize(copied) + (total == null ? "" : ("/" + total));
			filePercentage.setText(strPercentage);

			totalCopied += addCopied;
			refreshTotalProgress();

			updateNotification(f.getName(), PropertiesHelper.getIconResourceId(f), filePercentageNum, ongoing, taskInfo.size, strPercentage);

			break;
		case MSG_TOTAL_FINISH:
			finish();
			break;
		// The override dialog is built once and reused for later files. Its buttons set state and
		// notify lock, which releases the worker waiting in signalFileExists.
		case MSG_EXISTS:
			IFileWrapper exist = (IFileWrapper) msg.obj;
			if (overrideDlg == null) {
				overrideDlg = new OverrideDialog(fileManager);
				overrideDlg.setPositiveButton(R.string.override, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean all = ((OverrideDialog) dialog).check.isChecked();
						synchronized (lock) {
							state = all ? STAT_OVERRIDE_ALL : STAT_OVERRIDE;
							lock.notify();
						}
					}
				});
				overrideDlg.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean all = ((OverrideDialog) dialog).check.isChecked();

						synchronized (lock) {
							state = all ? STAT_SKIP_ALL : STAT_SKIP;
							lock.notify();
						}
					}
				});
				overrideDlg.setCancelable(false);
			}

			overrideDlg.setFile(exist);
			try {
				overrideDlg.show();
			} catch (Throwable e) {
				// No prompt, so no answer will come: the file is skipped and the worker released.
				synchronized (lock) {
					state = STAT_SKIP;
					lock.notify();
				}
			}

			break;
		case MSG_TOAST:
			if (msg.obj != null)
				Toast.makeText(fileManager, msg.obj.toString(), Toast.LENGTH_LONG).show();
			break;
		default:
			handleSpecialMessage(msg);
			break;
		}
	}

	/**
	 * With a known task length the percentage is by bytes. With an unknown length it counts
	 * finished files and treats the current one as still in progress, so size 4 and ongoing 3 give
	 * done 2 and 50%. An empty task reads 100, and the result is capped at 100.
	 */
	private void refreshTotalProgress() {
		int percentageNum = 0;
		if (taskInfo.length == 0)
			percentageNum = 100;
		else if (taskInfo.length == Constants.UNKNOWN_LENGTH) {
			int done = ongoing - 1;
			if (done <= 0)
				done = 0;
			percentageNum = (int) ((double) done / taskInfo.size * 100 + 0.5);
		} else
			percentageNum = (int) ((double) totalCopied / taskInfo.length * 100 + 0.5);

		if (percentageNum > 100)
			percentageNum = 100;

		// update text
		percentage.setText(percentageNum + "%");
		totalProgress.setProgress(percentageNum);
	}

	/**
	 * Receives every message whose code is not one of the seven above; it ignores them unless a
	 * subclass overrides it.
	 */
	protected void handleSpecialMessage(Message msg) {

	}

}
