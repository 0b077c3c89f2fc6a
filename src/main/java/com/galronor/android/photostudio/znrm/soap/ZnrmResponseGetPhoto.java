/*
 * Reads a GetPhoto XML response into the single Zonerama.Photo held in photo. parse gives the base
 * class the response and result element names along with a new GetPhotoHandler. That handler is a
 * SAX state machine. mState records whether it is at the top level (0), inside Metadata (2),
 * inside Licence (11) or inside one value element. When a value element closes, its text is
 * written to the matching field. The mMetadata and mLicense flags tell endElement which container
 * state to return to.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.znrm.Zonerama;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ZnrmResponseGetPhoto extends ZnrmResponse {
    /**
     * The handler fills this object in place, so a value element missing from the response leaves
     * its field as the new Photo had it.
     */
    public Zonerama.Photo photo = new Zonerama.Photo();

    ZnrmResponseGetPhoto() throws ZException { super(); }

    /**
     * Each call builds a new handler, so mState starts at 0 and both flags start false.
     */
    public void parse(InputSource is) throws ZException {
        super.parse(is, "GetPhotoResponse", "GetPhotoResult", new GetPhotoHandler());
    }

    private class GetPhotoHandler extends ResponseHandler {
        /**
         * State codes are 0 for the top level, 2 for inside Metadata, 11 for inside Licence, 3 to
         * 10 and 12 to 18 for inside a value element, and -1 for rejected.
         */
        private int mState = 0;

        /**
         * Set when Metadata or Licence opens and cleared when it closes. A value element that
         * closes inside one of them then returns mState to 2 or 11 instead of 0.
         */
        private boolean mMetadata = false;
        private boolean mLicense = false;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
            super.startElement(uri, localName, qName, attrs);

            switch (mState) {
                case 0:
                    // A name not listed here leaves mState at 0, so that element and its children
                    // are read as if they sat at the top level.
                    if (localName.equals("ID")) {
                        mState = 3;
                    } else if (localName.equals("Name")) {
                        mState = 4;
                    } else if (localName.equals("Text")) {
                        mState = 5;
                    } else if (localName.equals("PageUrl")) {
                        mState = 6;
                    } else if (localName.equals("OriginalImageUrl")) {
                        mState = 7;
                    } else if (localName.equals("ImagePatternUrl")) {
                        mState = 8;
                    } else if (localName.equals("Size")) {
                        mState = 17;
                    } else if (localName.equals("MD5Hash")) {
                        mState = 18;
                    } else if (localName.equals("Changed")) {
                        mState = 9;
                    } else if (localName.equals("Timestamp")) {
                        mState = 10;
                    } else if (localName.equals("RotateFlip")) {
                        mState = 16;
                    } else if (localName.equals("Metadata")) {
                        mState = 2;
                        mMetadata = true;
                    } else if (localName.equals("Licence")) {
                        mState = 11;
                        mLicense = true;
                    }

                    break;

                // mState stays 2, and endElement sets it back to 2 when such a child closes
                // because mMetadata is still true.
                case 2:
                    // elements inside Metadata are ignored
                    break;

                case 11:
                    // Any other child of Licence leaves mState at 11, and its text is dropped.
                    if (localName.equals("CC")) {
                        mState = 12;
                    } else if (localName.equals("EnableModification")) {
                        mState = 13;
                    } else if (localName.equals("EnableCommercial")) {
                        mState = 14;
                    } else if (localName.equals("EnableDownload")) {
                        mState = 15;
                    }

                    break;

                // Reached when an element opens inside a value element. For <ID><X/></ID>, ID sets
                // mState to 3, then X lands here, mState becomes -1 and the check below throws.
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
            // Container ends are checked before the value switch. Closing Metadata or Licence
            // therefore only clears its flag and returns to 0, and no field is written.
            if (localName.equals("Metadata")) {
                mMetadata = false;
                mState = 0;
            } else if (localName.equals("Licence")) {
                mLicense = false;
                mState = 0;
            } else if (localName.equals("Result")) {
                // Closing Result stores nothing and makes parentHandler the reader's content
                // handler again.
                mReader.setContentHandler(parentHandler);
            } else {
                switch (mState) {
                    case 3:
                        photo.id = data.toString();
                        break;
                    case 4:
                        photo.name = data.toString();
                        break;
                    case 5:
                        photo.desc = data.toString();
                        break;
                    case 6:
                        photo.url = data.toString();
                        break;
                    case 7:
                        photo.urlImage = data.toString();
                        break;
                    case 8:
                        photo.urlPattern = data.toString();
                        break;
                    case 9:
                        photo.timestamp = Zonerama.getTimestamp(data.toString());
                        break;
                    case 10:
                        photo.dataTimestamp = Zonerama.getTimestamp(data.toString());
                        break;
                    case 12:
                        // Only the exact text true gives true; True or " true" gives false.
                        photo.license.cc = data.toString().equals("true");
                        break;
                    case 13:
                        photo.license.modify = data.toString().equals("true");
                        break;
                    case 14:
                        photo.license.commercial = data.toString().equals("true");
                        break;
                    case 15:
                        photo.license.download = data.toString().equals("true");
                        break;
                    case 16:
                        // Text such as 1.5 or an empty string makes parseInt or parseLong throw an
                        // unchecked NumberFormatException, which is not wrapped in a SAXException.
                        photo.orientation = Integer.parseInt(data.toString());
                        break;
                    case 17:
                        photo.size = Long.parseLong(data.toString());
                        break;
                    case 18:
                        photo.md5 = data.toString();
                        break;
                }

                // After </CC>, mLicense is still true, so mState goes back to 11 and a following
                // EnableDownload is recognised.
                if (mMetadata) {
                    mState = 2;
                } else if (mLicense) {
                    mState = 11;
                } else {
                    mState = 0;
                }
            }
        }
    }
}
