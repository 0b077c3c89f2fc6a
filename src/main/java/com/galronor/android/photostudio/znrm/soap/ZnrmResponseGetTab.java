/*
 * Reads a GetTab XML response into the single Zonerama.Tab held in tab. GetTabHandler stays at
 * state 0 between elements and moves to a value state when a known element opens. It writes that
 * element's text to tab when the element closes, then returns to 0. Any element opened inside a
 * value element raises a syntax SAXException. Closing Result returns the reader to parentHandler.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.znrm.Zonerama;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ZnrmResponseGetTab extends ZnrmResponse {
    public Zonerama.Tab tab = new Zonerama.Tab();

    ZnrmResponseGetTab() throws ZException { super(); }

    public void parse(InputSource is) throws ZException {
        super.parse(is, "GetTabResponse", "GetTabResult", new GetTabHandler());
    }

    private class GetTabHandler extends ResponseHandler {
        /**
         * State codes are 0 for the top level, 2, 3, 5, 7, 9, 10, 13 and 14 for inside a value
         * element, and -1 for rejected.
         */
        private int mState = 0;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
            super.startElement(uri, localName, qName, attrs);

            switch (mState) {
                case 0:
                    // An unlisted name leaves mState at 0, so that element is skipped and its
                    // children are read as if they sat at the top level.
                    if (localName.equals("ID")) {
                        mState = 2;
                    } else if (localName.equals("Name")) {
                        mState = 3;
                    } else if (localName.equals("PageUrl")) {
                        mState = 5;
                    } else if (localName.equals("Changed")) {
                        mState = 7;
                    } else if (localName.equals("IsPasswordProtected")) {
                        mState = 9;
                    } else if (localName.equals("Public")) {
                        mState = 10;
                    } else if (localName.equals("Rank")) {
                        mState = 13;
                    } else if (localName.equals("Type")) {
                        mState = 14;
                    }

                    break;

                // An element opening inside a value element lands here. For <Rank><X/></Rank>,
                // Rank sets mState to 13, then X sets it to -1 and the check below throws.
                default:
                    mState = -1;
                    break;
            }

            if (mState == -1) {
                throw new SAXException(new ZException(R.string.ze_syntax));
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (localName.equals("Result")) {
                mReader.setContentHandler(parentHandler);
            } else {
                switch (mState) {
                    case 2:
                        tab.id = data.toString();
                        break;
                    case 3:
                        tab.name = data.toString();
                        break;
                    case 5:
                        tab.url = data.toString();
                        break;
                    case 7:
                        tab.timestamp = Zonerama.getTimestamp(data.toString());
                        break;
                    // Each of these two cases sets type only on its matching text, so the later of
                    // the two elements decides. If IsPasswordProtected is true and Public comes
                    // after it as false, type ends as 1. If neither matches, type keeps the value
                    // the new Tab had.
                    case 9:
                        if (data.toString().equals("true")) {
                            tab.type = 2;
                        }

                        break;
                    case 10:
                        if (data.toString().equals("false")) {
                            tab.type = 1;
                        }

                        break;
                    case 13:
                        // Non-numeric Rank text throws an unchecked NumberFormatException.
                        tab.pos = Integer.parseInt(data.toString());
                        break;
                    case 14:
                        // Only the exact text Cloud sets cloud to true.
                        tab.cloud = data.toString().equals("Cloud");
                        break;
                }

                // Every closing tag other than Result returns mState to 0, so the next sibling is
                // matched from the top level.
                mState = 0;
            }
        }
    }
}
