/*
 * Reads a GetTabs XML response into a list of Zonerama.Tab objects, one per Tab element, in
 * document order. GetTabsHandler requires a Tab element at the top level and creates currentTab
 * when one opens. Inside a Tab, known value elements move mState to a value state, and their text
 * is written to currentTab when they close. Closing the Tab appends currentTab to list. Anything
 * but Tab at the top level, or any element nested in a value element, raises a syntax
 * SAXException.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.znrm.Zonerama;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ZnrmResponseGetTabs extends ZnrmResponse {
    public List<Zonerama.Tab> list = new ArrayList<Zonerama.Tab>();

    ZnrmResponseGetTabs() throws ZException { super(); }

    public void parse(InputSource is) throws ZException {
        super.parse(is, "GetTabsResponse", "GetTabsResult", new GetTabsHandler());
    }

    private class GetTabsHandler extends ResponseHandler {
        /**
         * State codes are 0 between tabs, 1 inside a Tab, 2, 3, 5, 7, 9, 10, 13 and 14 inside a
         * value element, and -1 for rejected.
         */
        private int mState = 0;

        /**
         * Set when a Tab opens and written by the value cases in endElement. Those cases are
         * reachable only inside a Tab.
         */
        private Zonerama.Tab currentTab = null;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
            super.startElement(uri, localName, qName, attrs);

            switch (mState) {
                case 0:
                    // At the top level, any name but Tab is a syntax error. For <Result><Album/>,
                    // Album sets mState to -1 and the check below throws.
                    if (localName.equals("Tab")) {
                        mState = 1;
                        currentTab = new Zonerama.Tab();
                    } else {
                        mState = -1;
                    }

                    break;

                case 1:
                    // An unlisted name inside a Tab leaves mState at 1, so its text is not stored.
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

                // An element opening inside a value element lands here and is rejected, as with
                // <ID><X/></ID>.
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
            // Closing a Tab appends it and returns to state 0, so the next element must be another
            // Tab.
            if (localName.equals("Tab")) {
                mState = 0;
                list.add(currentTab);
            } else if (localName.equals("Result")) {
                // Closing Result stores nothing and makes parentHandler the reader's content
                // handler again.
                mReader.setContentHandler(parentHandler);
            } else {
                switch (mState) {
                    case 2:
                        currentTab.id = data.toString();
                        break;
                    case 3:
                        currentTab.name = data.toString();
                        break;
                    case 5:
                        currentTab.url = data.toString();
                        break;
                    case 7:
                        currentTab.timestamp = Zonerama.getTimestamp(data.toString());
                        break;
                    case 9:
                        // type is set only on matching text, so the later of IsPasswordProtected
                        // true and Public false decides. If IsPasswordProtected true comes first
                        // and Public false comes second, type ends as 1.
                        if (data.toString().equals("true")) {
                            currentTab.type = 2;
                        }

                        break;
                    case 10:
                        if (data.toString().equals("false")) {
                            currentTab.type = 1;
                        }

                        break;
                    case 13:
                        // pos comes from the Rank text, not from document order, and non-numeric
                        // text throws an unchecked NumberFormatException.
                        currentTab.pos = Integer.parseInt(data.toString());
                        break;
                    case 14:
                        currentTab.cloud = data.toString().equals("Cloud");
                        break;
                }

                // After any value element closes, mState goes back to 1, so the next sibling
                // inside the Tab is recognised.
                if (mState != 1) {
                    mState = 1;
                }
            }
        }
    }
}
