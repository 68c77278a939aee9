/*
 * AsyncTask base that shows a progress dialog while the background work runs. It then hands the
 * result to doPostExecute on the UI thread. When the task is cancellable, cancelling the dialog
 * cancels the task with interruption. onPostExecute skips doPostExecute for a task that was
 * cancelled.
 */
package com.draravel.fm.core;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.draravel.fm.dialog.DummyProgressDialog;

public abstract class ProgressTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	private Context mContext;
	private boolean cancellable = true;
	private DummyProgressDialog dummyProgress;

	public ProgressTask(Context context, boolean cancellable)
	{
		super();

		this.mContext = context;
		this.cancellable = cancellable;
	}

	public ProgressTask(Context context)
	{
		this(context, true);
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

		// Any failure while creating or showing the dialog is swallowed, which can leave
		// dummyProgress null; the task still runs.
		try
		{
			dummyProgress = new DummyProgressDialog(mContext, cancellable);
			if (cancellable) {
				dummyProgress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						ProgressTask.this.cancel(true);
					}
				});
			}
			dummyProgress.show();

		}
		catch (Throwable t)
		{
		}
	}

	@Override
	protected final void onPostExecute(Result result)
	{
		if (!isCancelled())
		{
			// The result is delivered before the dialog is dismissed.
			doPostExecute(result);

			try
			{
				if (dummyProgress != null)
					dummyProgress.dismiss();
			}
			catch (Throwable t)
			{
			}
		}
	}

	protected abstract void doPostExecute(Result result);

}
