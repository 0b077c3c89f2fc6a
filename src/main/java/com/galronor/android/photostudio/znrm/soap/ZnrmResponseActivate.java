/*
 * Parses the reply to an activate call. With no payload handler, a Result element is a syntax
 * error, so the outcome is success, a thrown error, or authError.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

public class ZnrmResponseActivate extends ZnrmResponse {

	///////////////////////////////////////////////////////////////////////////

	ZnrmResponseActivate() throws ZException {
		super();
	}

	///////////////////////////////////////////////////////////////////////////

	public void parse(InputSource input) throws ZException {
		// XML Tags: <ActivateResponse><ActivateResult> ... </ActivateResult></ActivateResponse>
		super.parse(input, "ActivateResponse", "ActivateResult", null);
	}

	
}
