/*
 * Parses the CreateAccount reply. It names a CreateAccount payload tag but gives no handler, so
 * that element inside the result ends parsing with za_int_sax.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

public class ZaResponseCreateAccount extends ZaResponse {

	ZaResponseCreateAccount() throws ZException {
		super();
	}

	public void parse(InputSource is) throws ZException {
		super.parse(is, "CreateAccountResponse", "CreateAccountResult", "CreateAccount", null);
	}

}
