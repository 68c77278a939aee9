/*
 * Confirmation screen for cancelling a job, reached with a "notificationID" extra that identifies
 * the job. OK stops the FTP share service and clears its notification when the id equals its
 * NOTIFY_ID. Otherwise OK aborts the progress dialog registered under that id and removes its
 * notification. Both buttons then close the screen.
 */
package com.draravel.fm.pro;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.draravel.fm.dialog.AbstractProgressDialog;

public class NotificationActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.msg_dialog);

		Intent intent = getIntent();
		int notificationID = (intent == null ? -1 : intent.getIntExtra("notificationID", -1));
		// A missing intent or extra gives -1, and the screen closes at once.
		if (notificationID == -1) {
			finish();
		} else {
			TextView msg = (TextView) findViewById(R.id.text);
			msg.setText(R.string.cancel_progress);

			Button button = (Button) findViewById(R.id.ok);
			final int id = notificationID;
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (FTPShareService.NOTIFY_ID == id) {// FTP share notification, handled specially
						Intent intent = new Intent(NotificationActivity.this, FTPShareService.class);
						stopService(intent);

						NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						nm.cancel(id);

					} else {
						AbstractProgressDialog progress = AbstractProgressDialog.progressDialogRegistry.get(id);
						// When no dialog is registered for the id, nothing is aborted but the
						// screen still closes.
						if (progress != null) {
							progress.abort();
							progress.removeNotification();
						}
					}

					finish();
				}
			});

			button = (Button) findViewById(R.id.cancel);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

}
