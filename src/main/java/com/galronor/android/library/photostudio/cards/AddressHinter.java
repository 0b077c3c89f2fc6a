/*
 * Runs one background thread that serves address hint requests from a single-slot mailbox: each
 * request overwrites any pending one, list requests wait until the input has stayed unchanged for
 * 666 ms, and each result or ZException is posted to a weakly held Handler through
 * publishProgress. start launches the thread; stop ends it at its next check.
 */
package com.galronor.android.library.photostudio.cards;

import android.os.Handler;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.io.AsyncWorker;

import java.lang.ref.WeakReference;

import org.json.JSONArray;

public class AddressHinter extends AsyncWorker {
	private String mInput;
	private long mInputTime;
	private int mInputType;
	private Thread mThread;
	private boolean mExit = false;
	private WeakReference<Handler> refHandler;
	/**
	 * Guards mInput, mInputType, mInputTime and mExit; requests and stop notify on it to wake the
	 * worker.
	 */
	private Object mInputLock = new Object();
		
	public AddressHinter(Handler handler) {
		refHandler = new WeakReference<>(handler);
	}
	
	public void start() {
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				for(;;) {
					int type;
					String inp;
					synchronized (mInputLock) {
						if(mExit) return;
						
						while(mInput == null) {
							try {
								mInputLock.wait();
							} catch (InterruptedException e) {}
								
							if(mExit) return;
						}
						
						// list requests are debounced until the input has been stable for a while
						if(mInputType == 1536) {
							long timeLeft;
							// Recomputed on each pass, so a newer list request restarts the wait:
							// a request at 0 ms and another at 400 ms lead to one lookup at 1066
							// ms with the newer text.
							while((timeLeft = (666 - (System.currentTimeMillis() - mInputTime))) > 0) {
								try {
									mInputLock.wait(timeLeft);
								} catch (InterruptedException e) {}

								if(mExit) return;
							}
						}
	
						type = mInputType;
						inp = mInput;
						// Emptying the slot makes the next pass wait; a request that arrives
						// during processInput is served afterwards.
						mInput = null;
					}
					
					processInput(type, inp);
				}
			}
		});
		
		mThread.start();
	}
	
	public void stop() {
		synchronized (mInputLock) {
			mExit = true;
			mInputLock.notify();
		}
	}
	
	public void requestList(String str) {
		synchronized (mInputLock) {
			mInputTime = System.currentTimeMillis();
			mInput = str;
			mInputType = 1536;
			mInputLock.notify();
		}
	}

	public void requestDetails(String str) {
		synchronized (mInputLock) {
			mInputTime = System.currentTimeMillis();
			mInput = str;
			mInputType = 1537;
			mInputLock.notify();
		}
	}

	/**
	 * Codes 1536 for list and 1537 for details match mInputType; the last argument flags whether
	 * the payload is an exception.
	 */
	private void processInput(int type, String str) {
		if(type == 1536) {
			try {
				JSONArray res = Autocomplete.autocomplete(str);
				publishProgress(refHandler, 1536, res, false);
			}
			catch (ZException e) {
				publishProgress(refHandler, 1536, e, true);
			}
		}
		else {
			try {
				Address addr = Autocomplete.details(str);
				publishProgress(refHandler, 1537, addr, false);
			}
			catch (ZException e) {
				publishProgress(refHandler, 1537, e, true);
			}
		}
	}
}
