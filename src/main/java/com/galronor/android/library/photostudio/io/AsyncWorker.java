/*
 * Posts a message to a handler that is held only through a weak reference, and does nothing when
 * the reference or the handler is gone; a final message is marked by setting arg1 to 1.
 */
package com.galronor.android.library.photostudio.io;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class AsyncWorker {
	public static void publishProgress(WeakReference<Handler> handlerRef, int what, Object obj, boolean last) {
		if (handlerRef == null)
			return;
		Handler handler = handlerRef.get();
		if (handler != null) {
			final Message msg = Message.obtain(handler, what, obj);
			if (last)
				msg.arg1 = 1;
			handler.sendMessage(msg);
		}
	}
}
