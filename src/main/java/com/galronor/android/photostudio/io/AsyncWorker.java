package com.galronor.android.photostudio.io;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Async worker helper.
 */
public abstract class AsyncWorker {

	/**
	 * Sends the progress message to the UI thread via provided handler
	 * @param refHandler reference to operation's handler
	 * @param msgType message "what"
	 * @param msgObject message "obj"
	 * @param isError when true, message's "arg1" is set to 1
	 */
	public static void publishProgress(WeakReference<Handler> refHandler, int msgType, Object msgObject, boolean isError) {
		//is actual handler provided?
		if(refHandler != null) {
			//detect whether the handler wasn't deleted
			Handler	handler = refHandler.get();

			//is handler alive and kicking?
			if(handler != null) {
				//send message
				final Message	msg = Message.obtain(handler, msgType, msgObject);
				// Message.obtain returns arg1 as 0, and it becomes 1 only for errors. Receivers
				// can test arg1 == 1 to tell failures from progress.
				if(isError)
					msg.arg1 = 1;
				handler.sendMessage(msg);
			}
		}
	}
}
