/*
 * Thread that hands the value given to its constructor to the subclass's execute when it runs.
 */
package com.draravel.fm.core;

public abstract class ParamThread<T> extends Thread
{
	private T param;

	public ParamThread(T param)
	{
		super();
		this.param = param;
	}

	public final void run()
	{
		execute(param);
	}

	protected abstract void execute(T param);

}
