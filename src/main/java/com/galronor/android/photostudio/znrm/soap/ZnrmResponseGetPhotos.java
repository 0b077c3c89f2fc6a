/*
 * Reads a GetPhotos XML response into a list of Zonerama.Photo objects, one per Photo element, in
 * document order. GetPhotosHandler uses the same field states as the single-photo reader, with one
 * added level. State 0 now accepts only Photo elements, and state 1 is the inside of a Photo.
 * Opening a Photo creates currentPhoto and numbers it from pos. Value elements write into
 * currentPhoto, and closing the Photo appends it to list. The mMetadata and mLicense flags send a
 * closing value element back to state 2, 11 or 1. Any unexpected element at the top level, or any
 * element nested in a value element, raises a syntax SAXException.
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

public class ZnrmResponseGetPhotos extends ZnrmResponse {
    /**
     * Photos are appended as each closing Photo tag is read, so the list order matches the
     * document order.
     */
    public List<Zonerama.Photo> list = new ArrayList<Zonerama.Photo>();

    ZnrmResponseGetPhotos() throws ZException { super(); }

    public void parse(InputSource is) throws ZException {
        super.parse(is, "GetPhotosResponse", "GetPhotosResult", new GetPhotosHandler());
    }

    private class GetPhotosHandler extends ResponseHandler {
        /**
         * State codes are 0 between photos, 1 inside a Photo, 2 inside Metadata, 11 inside
         * Licence, 3 to 10 and 12 to 18 inside a value element, and -1 for rejected.
         */
        private int mState = 0;

        private boolean mMetadata = false;
        private boolean mLicense = false;

        /**
         * Non-null from a Photo opening until it closes. Value states are reachable only inside a
         * Photo, so the writes in endElement find it set.
         */
        private Zonerama.Photo currentPhoto = null;
        /**
         * Counts Photo elements opened by this handler and gives each one its index. The first
         * photo gets pos 0 and the third gets pos 2.
         */
        private int pos = 0;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
            super.startElement(uri, localName, qName, attrs);

            switch (mState) {
                case 0:
                    // At the top level anything but Photo is a syntax error. For <Result><Item/>,
                    // Item sets mState to -1 and the check below throws.
                    if (localName.equals("Photo")) {
                        mState = 1;
                        currentPhoto = new Zonerama.Photo();
                        currentPhoto.pos = pos++;
                    } else {
                        mState = -1;
                    }

                    break;
                case 1:
                    // An unlisted name inside a Photo leaves mState at 1, so its text is not
                    // stored.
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

                // Reached when an element opens inside a value element. For example,
                // <Name><B/></Name> sets mState to 4 on Name, then -1 on B, and the check below
                // throws.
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
            // Closing a Photo finishes it. The photo is added, and currentPhoto is cleared until
            // the next Photo opens.
            if (localName.equals("Photo")) {
                mState = 0;
                list.add(currentPhoto);
                currentPhoto = null;
            } else if (localName.equals("Metadata")) {
                mMetadata = false;
                // Closing a container returns to state 1 rather than 0, because Metadata and
                // Licence sit inside a Photo.
                mState = 1;
            } else if (localName.equals("Licence")) {
                mLicense = false;
                mState = 1;
            } else if (localName.equals("Result")) {
                // Closing Result stores nothing and makes parentHandler the reader's content
                // handler again.
                mReader.setContentHandler(parentHandler);
            } else {
                switch (mState) {
                    case 3:
                        currentPhoto.id = data.toString();
                        break;
                    case 4:
                        currentPhoto.name = data.toString();
                        break;
                    case 5:
                        currentPhoto.desc = data.toString();
                        break;
                    case 6:
                        currentPhoto.url = data.toString();
                        break;
                    case 7:
                        currentPhoto.urlImage = data.toString();
                        break;
                    case 8:
                        currentPhoto.urlPattern = data.toString();
                        break;
                    case 9:
                        currentPhoto.timestamp = Zonerama.getTimestamp(data.toString());
                        break;
                    case 10:
                        currentPhoto.dataTimestamp = Zonerama.getTimestamp(data.toString());
                        break;
                    case 12:
                        // Only the exact text true sets a licence flag; True or " true" gives
                        // false.
                        currentPhoto.license.cc = data.toString().equals("true");
                        break;
                    case 13:
                        currentPhoto.license.modify = data.toString().equals("true");
                        break;
                    case 14:
                        currentPhoto.license.commercial = data.toString().equals("true");
                        break;
                    case 15:
                        currentPhoto.license.download = data.toString().equals("true");
                        break;
                    case 16:
                        // Non-numeric text throws an unchecked NumberFormatException from parseInt
                        // or parseLong, outside the SAXException wrapping.
                        currentPhoto.orientation = Integer.parseInt(data.toString());
                        break;
                    case 17:
                        currentPhoto.size = Long.parseLong(data.toString());
                        break;
                    case 18:
                        currentPhoto.md5 = data.toString();
                        break;
                }

                // After </EnableModification>, mLicense is still true, so mState returns to 11.
                // After a value outside any container, it returns to 1.
                if (mMetadata) {
                    mState = 2;
                } else if (mLicense) {
                    mState = 11;
                } else {
                    mState = 1;
                }
            }
        }
    }
}
