/*
 * Collects the keys in a GetUniqueKeys reply. The result must be a flat series of "string"
 * elements, each holding one key, and anything else fails with a syntax error.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.photostudio.R;
import com.galronor.android.library.common.xcpt.ZException;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ZnrmResponseGetUniqueKeys extends ZnrmResponse
{
	public static final String TAG1 = "GetUniqueKeysResponse";
	public static final String TAG2 = "GetUniqueKeysResult";

	/**
	 * Small state machine. START expects a "string" element. STRING means one has opened. ERROR
	 * throws at once.
	 */
	private class GetUniqueKeysHandler extends ResponseHandler
	{
		private static final int START = 0;
		private static final int STRING = 2;
		private static final int ERROR = -1;
		private int mState = START;

		GetUniqueKeysHandler() {}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
		{
			super.startElement(uri, localName, qName, atts);
			switch(mState)
			{
				case START:
					// Any element other than "string", or any element nested inside "string",
					// leads to ERROR.
					if(localName.equals("string")) mState = STRING;
					else mState = ERROR;
					break;

				default:
					mState = ERROR;
					break;
			}
			// The ZException is wrapped in a SAXException because the SAX callbacks can only throw
			// SAXException.
			if(mState == ERROR) throw new SAXException(new ZException(R.string.ze_syntax));
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException
		{
			if(localName.equals("Result"))
			{
				// The end of Result hands parsing back to the parent handler for the rest of the
				// envelope.
				mReader.setContentHandler(parentHandler);
			}
			else
			{
				switch(mState)
				{
					case STRING:
						// Appends the current data text as one key, e.g. three string elements
						// give three entries in order. Every other end tag resets to START.
						list.add(data.toString());
						break;
				}
				mState = START;
			}
		}
	}

	public List<String> list = new ArrayList<String>();

	ZnrmResponseGetUniqueKeys() throws ZException
	{}

	public void parse(final InputSource response) throws ZException
	{
		super.parse(response, TAG1, TAG2, new GetUniqueKeysHandler());
	}
}
