/*
 * Forwards messages to a MessageHandler held only by weak reference, so a queued message does not
 * keep the receiver alive; once the receiver has been collected, messages are dropped.
 */
package com.draravel.fm.core;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class StaticHandler extends Handler {
	public static interface MessageHandler {
		public void handleMessage(Message msg);
	}

	private final WeakReference<MessageHandler> mMsgHandler;

	public StaticHandler(MessageHandler msgHandler) {
		mMsgHandler = new WeakReference<MessageHandler>(msgHandler);
	}

	@Override
	public void handleMessage(Message msg) {
		MessageHandler msgHandler = mMsgHandler.get();
		if (msgHandler != null) {
			msgHandler.handleMessage(msg);
		}
	}
}
