/*
 * Parses the ConfirmPostcardBundle reply without a payload handler, so only the shared status
 * elements are read and any other result element is skipped.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

public class ZaResponseConfirmPostcardBundle extends ZaResponse {

	ZaResponseConfirmPostcardBundle() throws ZException {
		super();
	}

	public void parse(InputSource is) throws ZException {
		super.parse(is, "ConfirmPostcardBundleResponse",
				"ConfirmPostcardBundleResult", null, null);
	}

}
