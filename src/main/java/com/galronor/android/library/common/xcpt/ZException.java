/*
 * Exception whose message is a string resource, looked up through a static Context shared by all
 * instances, with an optional detail text appended. setContext must run before getMessage.
 */
package com.galronor.android.library.common.xcpt;

import android.content.Context;

public class ZException extends Exception {
	private static final long serialVersionUID = 1L;
	protected static Context ctx;
	protected int resId;
	protected String detailedMessage;
	protected String auxData;
	
	public ZException(int resId) {
		this(resId, (String)null );
	}

	/**
	 * Only the cause's message is kept as detail; the cause itself is not passed on to Exception.
	 */
	public ZException(int resId, Throwable e) {
		this(resId, e.getMessage() );
	}
	
	public ZException(int resId, String detailedMessage) {
		this.resId = resId;
		this.detailedMessage = detailedMessage;
	}

	@Override
	public String getMessage() {
		if(detailedMessage == null)
			return ctx.getString(resId);
			
		return ctx.getString(resId) + " - " + detailedMessage;
	}

	public int getResId() {
		return resId;
	}

	public String getAuxData() {
		return auxData;
	}
	
	public static void setContext(Context ctx) {
		ZException.ctx = ctx;
	}
}
