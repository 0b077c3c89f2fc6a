/*
 * Parses a SOAP reply with SAX. It checks the Envelope, Body, outer-tag and inner-tag nesting,
 * turns the Success, Code and Message elements into an error outcome, and passes the contents of
 * any Result element to a per-call payload handler. A subclass calls parse with its two tag names
 * and a handler. An EnvelopeHandler runs a state machine and, at Result, sets the shared
 * XMLReader's content handler to the payload handler, which sets it back when Result ends. Errors
 * leave the SAX callbacks as a SAXException wrapping a ZException; parse unwraps and rethrows it,
 * except for the login-required error, which only sets authError.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.photostudio.R;

import java.io.IOException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public abstract class ZnrmResponse {

	/**
	 * Base for payload handlers. It holds the envelope handler so that, at the end of Result, it
	 * can give the reader back and let the envelope checks finish.
	 */
	public static abstract class ResponseHandler extends ZnrmDefaultHandler {
		protected EnvelopeHandler parentHandler;

		public void setParentHandler(EnvelopeHandler h) {
			parentHandler = h;
		}

	}
	
	/**
	 * Set by parse in place of throwing when the reply ends with the login-required error code 2.
	 * Nothing in this class sets it back to false.
	 */
	public boolean authError = false;
	/**
	 * Text of the last Message element read by the envelope handler; null until one ends. Payload
	 * handlers also read it, and the generic server error carries it.
	 */
	protected String message;
	/**
	 * Shared by the envelope handler and the payload handlers, which switch its content handler
	 * between each other during one parse.
	 */
	protected XMLReader mReader;
	
	///////////////////////////////////////////////////////////////////////////


	ZnrmResponse() throws ZException {
		SAXParser parser;
		try {
			// Elements are matched by local name, which a parser reports only with namespaces on.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			parser = factory.newSAXParser();
			mReader = parser.getXMLReader();
			try {
				// responses need no external entities
				mReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				mReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignoreFeatureExcpt) {}
		} catch (Exception e) {
			// Only a failure to build the factory, parser or reader ends here; failures of the two
			// feature settings above are ignored and the parser keeps its defaults.
			throw new ZException(R.string.ze_int_sax);
		}
	}


	/**
	 * outerTag may be null, in which case the root must be innerTag itself, with no Envelope or
	 * Body. handler may be null, in which case a Result element is a syntax error. On normal
	 * return the final error code was 0, or it was the login-required code and authError is now
	 * true.
	 */
	protected void parse(InputSource input, String outerTag, String innerTag, ResponseHandler handler) throws ZException {

		mReader.setContentHandler(new EnvelopeHandler(outerTag, innerTag, handler));
		try {
			mReader.parse(input);
		} catch (SAXException e) {
			// Every SAXException the handlers throw wraps a ZException, so a null inner exception
			// means the parser itself rejected the XML.
			ZException zex = (ZException)e.getException();
			if (zex==null) {
				throw new ZException(R.string.ze_xml);
			} else {
				// ignore login exception
				if (zex.getResId()==R.string.de_login) {
					authError=true;
				} else {
					throw zex;
				}
			}
		} catch (IOException e) {
			throw new ZException(R.string.ze_xml);
		} finally {
			try {
				// The byte stream is closed on every outcome. Any failure here is swallowed,
				// including an InputSource with no byte stream, so it cannot replace the parse
				// result.
				input.getByteStream().close();
			} catch (Exception ignoreClosegExcpt) {}
		}
	}

	///////////////////////////////////////////////////////////////////////////


	private class EnvelopeHandler extends ZnrmDefaultHandler {

		/**
		 * States are 0 before Envelope, 1 in Envelope, 2 in Body, 3 in the outer tag, 4 in the
		 * inner tag, and 5, 6 and 7 in Success, Code and Message; -1 follows a syntax error. Each
		 * start moves one level in and each end one level out.
		 */
		private int mState = 0;
		/**
		 * 0 means success, and 1 to 15 each pick an error in endDocument. Success, Code and
		 * Message may come in any order, and a later Success or Code overwrites an earlier value.
		 */
		private int mErrCode = 0;
		
		private ResponseHandler payloadHandler;
		private String payloadTag1;
		private String payloadTag2;		

		EnvelopeHandler(String payloadTag1, String payloadTag2, ResponseHandler payloadHandler) {
			this.payloadHandler = payloadHandler;
			this.payloadTag1 = payloadTag1;
			this.payloadTag2 = payloadTag2;
			// Starting at 3 skips the Envelope, Body and outer-tag levels, so the first element
			// must be the inner tag.
			if (payloadTag1 == null) {
				mState = 3; // no outer tag
			}
		}

		@Override
		public void startElement(String nsUri, String name, String rawName, Attributes attrs) throws SAXException {
			super.startElement(nsUri, name, rawName, attrs);
			switch (mState) {
				case 0:
					if (!(name.equals("Envelope"))) {
						mState = -1;
					} else {
						mState = 1;
					}
					break;
				case 1:
					if (!(name.equals("Body"))) {
						mState = -1;
					} else {
						mState = 2;
					}
					break;
				case 2:
					if (!(name.equals(payloadTag1))) {
						mState = -1;
					} else {
						mState = 3;
					}
					break;
				case 3:
					if (!(name.equals(payloadTag2))) {
						mState = -1;
					} else {
						mState = 4;
					}
					break;
				case 4:                                     
					if (name.equals("Success")) {
						mState = 5;
					} else if (name.equals("Code")) {
						mState = 6;
					} else if (name.equals("Message")) {
						mState = 7;
					} else if (name.equals("Result")) {
						// At Result the state stays 4 and later events go to the payload handler
						// until it reinstalls this handler at the end of Result. The end of the
						// inner tag then finds state 4 as expected.
						if (payloadHandler == null) {
							mState = -1;
						} else {
							payloadHandler.setParentHandler(this);
							mReader.setContentHandler(payloadHandler);
						}
					} else {
						mState = -1;
					}
					break;
				// Rejects elements nested in Success, Code or Message, and any element after a
				// syntax error.
				default:                                    
					mState = -1;
					break;
			}

			if (mState == -1) {
				throw new SAXException(new ZException(R.string.ze_syntax));
			}
		}

		@Override
		public void endElement(String nsUri, String name, String rawName) throws SAXException {
			switch (mState) {
				case 1:
					mState = 0;
					break;
				case 2:
					mState = 1;
					break;
				case 3:
					mState = 2;
					break;
				case 4:
					mState = 3;
					break;
				case 5:
					mState = 4;
					// Only the text "true", in any letter case, counts as success; any other text,
					// even empty, sets the generic server error 1.
					mErrCode = (data.toString().equalsIgnoreCase("true")) ? 0 : 1;
					break;
				case 6:
					mState = 4;
					mErrCode = getCode(data.toString());
					break;
				case 7:
					mState = 4;
					message = data.toString();
					break;
				default:
					mState = -1;
					break;
			}
		}

		@Override
		public void endDocument() throws SAXException {
			// With an outer tag the document must close back to state 0; without one it must close
			// back to 3, the state it started in.
			int endState = (payloadTag1==null) ? 3 : 0;
			if (mState != endState) {
				throw new SAXException(new ZException(R.string.ze_syntax));
			} else {
				// Each code maps to one message resource. Code 1 carries the Message text, and
				// code 2 gives the de_login error that parse turns into authError.
				switch (mErrCode) {
					case 0: return;
					case 1: throw new SAXException(new ZException(R.string.ze_servererr, message));
					case 2: throw new SAXException(new ZException(R.string.de_login));
					case 3: throw new SAXException(new ZException(R.string.ze_user));
					case 4: throw new SAXException(new ZException(R.string.ze_pass));
					case 5: throw new SAXException(new ZException(R.string.ze_unknown_tab));
					case 6: throw new SAXException(new ZException(R.string.ze_unknown_album));
					case 7: throw new SAXException(new ZException(R.string.ze_unknown_photo));
					case 8: throw new SAXException(new ZException(R.string.ze_accexists));
					case 9: throw new SAXException(new ZException(R.string.ze_accblocked));
					case 10: throw new SAXException(new ZException(R.string.ze_credentials));
					case 11: throw new SAXException(new ZException(R.string.ze_mailinvalid));
					case 12: throw new SAXException(new ZException(R.string.ze_accinactive));
					case 13: throw new SAXException(new ZException(R.string.ze_accnotfound));
					case 14: throw new SAXException(new ZException(R.string.ze_invaliddomain));
					case 15: throw new SAXException(new ZException(R.string.ze_invalidfullname));
				}
			}
		}

		/**
		 * Keeps the current code for empty text and for codes starting with W. Otherwise the text
		 * must be at least 12 characters long: the first character picks the family, and the part
		 * from index 11 on names the error. For example, 'E' plus ten more characters plus
		 * NEEDLOGIN gives the suffix NEEDLOGIN and code 2. Unknown E suffixes give 1, while
		 * unknown Z suffixes or any other first letter are a syntax error.
		 */
		private int getCode(String code) throws SAXException {
			int len = code.length();

			if (len==0) return mErrCode;

			if (len<12) throw new SAXException(new ZException(R.string.ze_syntax));

			String suffix = code.substring(11);

			switch (code.charAt(0)) {
				case 'E' :
					if (suffix.equals("UNKNOWNACCOUNTID")) return 3;
					if (suffix.equals("NEEDLOGIN")) return 2;
					if (suffix.equals("UNKNOWNTABID")) return 5;
					if (suffix.equals("UNKNOWNALBUMID")) return 6;
					if (suffix.equals("UNKNOWNPHOTOID")) return 7;
					if (suffix.equals("LOGINFAILED")) return 4;
					if (suffix.equals("INVALIDACCOUNTDOMAIN")) return 14;
					if (suffix.equals("INVALIDACCOUNTFULLNAME")) return 15;
					return 1;
				case 'W' :
					return mErrCode;
				case 'Z' :
					if (suffix.equals("CREDENTIALS_INVALID")) return 10;
					if (suffix.equals("ALREADY_EXISTS")) return 8;
					if (suffix.equals("BLOCKED")) return 9;
					if (suffix.equals("NOT_FOUND")) return 13;
					if (suffix.equals("ID_INVALID")) return 11;
					if (suffix.equals("INACTIVE")) return 12;
					// Two suffixes map to the same inactive-account code 12.
					if (suffix.equals("NOT_ACTIVE")) return 12;
			}
			throw new SAXException(new ZException(R.string.ze_syntax));
		}



	}



	private abstract static class ZnrmDefaultHandler extends DefaultHandler {
		/**
		 * Text since the most recent element start. SAX may split one text node across several
		 * characters calls, so the chunks are appended; after a leaf element ends, this holds
		 * exactly that element's text.
		 */
		protected final StringBuilder data = new StringBuilder();

		@Override
		public void startElement(
				String nsUri,
				String localName,
				String qName,
				Attributes attrs)
				throws SAXException {

			// Each startElement override in these files calls super first, so this reset happens
			// before any element's text arrives.
			data.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			data.append(ch, start, length);
		}
	}	



}
