/*
 * Progress callback for an operation on one source file. It carries an abort flag that the worker
 * can poll through isAborted. abort sets the flag and then notifies any registered OnAbortListener
 * on the calling thread.
 */
package com.draravel.fm.core;

import com.draravel.fm.model.IFileWrapper;

public abstract class ProgressListener
{
	public static interface OnAbortListener
	{
		void onAbort();
	}

	private IFileWrapper sourceFile;
	/**
	 * volatile so that a flag set on one thread is seen by the worker thread that polls it.
	 */
	private volatile boolean abort = false;
	private OnAbortListener onAbortListener;

	public ProgressListener(IFileWrapper sourceFile)
	{
		this.sourceFile = sourceFile;
	}

	public abstract void onProgress(long progress);

	public final IFileWrapper getSourceFile()
	{
		return sourceFile;
	}
	
	public final boolean isAborted()
	{
		return abort;
	}

	public final void abort()
	{
		this.abort = true;

		if (onAbortListener != null)
		{
			onAbortListener.onAbort();
		}
	}

	public final void setOnAbortListener(OnAbortListener onAbortListener)
	{
		this.onAbortListener = onAbortListener;
	}

}
