/*
 * Parses a CreateAccount reply by passing the response and result element names, with a null
 * handler, to the base parser.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

public class ZnrmResponseCreateAccount extends ZnrmResponse
{
	public static final String TAG1 = "CreateAccountResponse";
	public static final String TAG2 = "CreateAccountResult";

	ZnrmResponseCreateAccount() throws ZException
	{}

	public void parse(final InputSource response) throws ZException
	{
		super.parse(response, TAG1, TAG2, null);
	}
}
