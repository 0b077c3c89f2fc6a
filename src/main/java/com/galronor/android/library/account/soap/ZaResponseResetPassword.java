/*
 * Parses the ResetPassword reply. It names a ResetPassword payload tag but gives no handler, so
 * that element inside the result ends parsing with za_int_sax.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

public class ZaResponseResetPassword extends ZaResponse {

	ZaResponseResetPassword() throws ZException {
		super();
	}

	public void parse(InputSource is) throws ZException {
		super.parse(is, "ResetPasswordResponse", "ResetPasswordResult", "ResetPassword", null);
	}

}
