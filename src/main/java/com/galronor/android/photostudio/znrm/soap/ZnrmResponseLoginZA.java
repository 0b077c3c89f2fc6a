/*
 * Reads a LoginZA response whose Result holds plain text, and stores that text in userId. Any
 * child element, or any closing tag other than Result, raises a syntax SAXException.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.photostudio.R;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ZnrmResponseLoginZA extends ZnrmResponse {
    /**
     * Remains null unless a Result element closes.
     */
    public String userId;

    ZnrmResponseLoginZA() throws ZException { super(); }

    public void parse(InputSource is) throws ZException {
        super.parse(is, "LoginZAResponse", "LoginZAResult", new LoginZAHandler());
    }

    private class LoginZAHandler extends ResponseHandler {
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
            super.startElement(uri, localName, qName, attrs);
            // Result must hold text only, so any element opening under this handler is rejected
            // after the base handler has seen it.
            throw new SAXException(new ZException(R.string.ze_syntax));
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (localName.equals("Result")) {
                // The text is stored as is before control returns to parentHandler.
                userId = data.toString();
                mReader.setContentHandler(parentHandler);
            } else {
                throw new SAXException(new ZException(R.string.ze_syntax));
            }
        }
    }
}
