/*
 * Handles a LoginByGuid reply whose result is plain text holding a new session id; any child
 * element is a syntax error. At the end of Result it copies ZnrmIO's current cookie and swaps in
 * the returned id as the SessionId value.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.photostudio.R;
import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ZnrmResponseLoginByGuid extends ZnrmResponse
{
	public static final String TAG1 = "LoginByGuidResponse";
	public static final String TAG2 = "LoginByGuidResult";

	private class LoginByGuidHandler extends ResponseHandler
	{
		LoginByGuidHandler() {}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
		{
			super.startElement(uri, localName, qName, atts);
			throw new SAXException(new ZException(R.string.ze_syntax));
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException
		{
			if(!localName.equals("Result"))
				throw new SAXException(new ZException(R.string.ze_syntax));

			// replace the session id in the current cookie with the returned one
			final String originalCookie = ZnrmIO.getCookie();
			final int sessionIdx = originalCookie.indexOf("SessionId=");
			if(sessionIdx >= 0)
			{
				// Casting the byte to a char code gives the same search as ';'.
				final int semicolonIdx = originalCookie.indexOf((byte) ';', sessionIdx);
				if(semicolonIdx >= 0)
				{
					// The value is replaced only when "SessionId=" exists, a ';' follows it and
					// the old value is not empty. Example: "a=1; SessionId=old; b=2" with message
					// "new" gives "a=1; SessionId=new; b=2". In every other case sessionCookie
					// stays null.
					if(sessionIdx + "SessionId=".length() < semicolonIdx)
					{
						sessionCookie = originalCookie.substring(0, sessionIdx + "SessionId=".length()) + message + originalCookie.substring(semicolonIdx);
					}
				}
			}

			mReader.setContentHandler(parentHandler);
		}
	}

	public String sessionCookie = null;

	ZnrmResponseLoginByGuid() throws ZException
	{}

	public void parse(final InputSource response) throws ZException
	{
		super.parse(response, TAG1, TAG2, new LoginByGuidHandler());
	}
}
