/*
 * Reads the text of a SaveLogin result into guid. Any child element inside the result throws a
 * syntax error, and guid stays null until a Result end tag is seen.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.photostudio.R;
import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ZnrmResponseSaveLogin extends ZnrmResponse
{
	public static final String TAG1 = "SaveLoginResponse";
	public static final String TAG2 = "SaveLoginResult";

	private class SaveLoginHandler extends ResponseHandler
	{
		SaveLoginHandler() {}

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
			// Stores the text collected for Result, then hands parsing back to the parent handler.
			guid = data.toString();
			mReader.setContentHandler(parentHandler);
		}
	}

	public String guid = null;

	ZnrmResponseSaveLogin() throws ZException
	{}

	public void parse(final InputSource response) throws ZException
	{
		super.parse(response, TAG1, TAG2, new SaveLoginHandler());
	}
}
