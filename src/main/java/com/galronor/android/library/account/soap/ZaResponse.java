/*
 * Parses a SOAP reply with a SAX reader. It checks that the reply nests as Envelope, Body,
 * response and result, and it reads the status elements that every reply shares. A subclass calls
 * parse with its tag names and an optional ResponseHandler. When the result holds the handler's
 * tag, the reader's content handler is swapped to that handler, then swapped back when the tag
 * ends. Handlers track their place with an integer state and report errors as a ZException wrapped
 * in a SAXException, which parse unwraps.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.account.R;
import com.galronor.android.library.common.xcpt.ZException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public abstract class ZaResponse {
	
	/**
	 * Starts false and becomes true only for error codes 6 and 7. Neither code throws, so callers
	 * must read this flag after parse.
	 */
	public boolean authError = false;
	
	private XMLReader mReader;
	protected String message;
	
	ZaResponse() throws ZException {
		try {
			// Elements are matched by local name, which a parser reports only with namespaces on.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			mReader = factory.newSAXParser().getXMLReader();
			// External entities and external DTD loading are turned off, and the resolver below
			// answers any entity the parser still asks for with empty text.
			disableFeature(mReader, "http://xml.org/sax/features/external-general-entities");
			disableFeature(mReader, "http://xml.org/sax/features/external-parameter-entities");
			disableFeature(mReader, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
			mReader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
		} catch (Exception e) {
			throw new ZException(R.string.za_int_sax);
		}
	}
	
	/**
	 * A parser that lacks a feature throws SAXException; ignoring it lets construction go on with
	 * the features the parser does support.
	 */
	private static void disableFeature(XMLReader reader, String feature) {
		try {
			reader.setFeature(feature, false);
		} catch (SAXException e) {
			// feature not offered by this parser
		}
	}
	
	protected void parse(InputSource is, String rootTag, String resultTag,
			String handlerTag, ResponseHandler handler) throws ZException {
		mReader.setContentHandler(new EnvelopeHandler(rootTag, resultTag, handlerTag, handler));
		try {
			mReader.parse(is);
		} catch (SAXException e) {
			// Handlers must wrap their ZException to get it through the SAX callbacks. Unwrapping
			// it here gives callers the handler's own error, while a plain parse failure becomes
			// za_xml.
			ZException err = (ZException)e.getException();
			if (err != null) {
				throw err; 
			} else {
				throw new ZException(R.string.za_xml);
			}
		} catch (IOException e) {
			throw new ZException(R.string.za_xml);
		} finally {
			// close soap response stream
			try {
				// Closing is best effort: a missing byte stream or a failing close is ignored, so
				// it cannot replace the outcome above.
				InputStream s = is.getByteStream();
				s.close();
			} catch (Exception e) {}			
		}
	}
	
	/**
	 * Installed by the envelope handler, which first calls setParentHandler. endElement(name,
	 * endName) hands control back when endName closes, so endName must equal the handler tag
	 * passed to parse.
	 */
	public abstract class ResponseHandler extends ZaDefaultHandler {
		protected EnvelopeHandler parentHandler;
		
		public void setParentHandler(EnvelopeHandler p) {
			parentHandler = p;
		}
		
		protected boolean endElement(String name, String endName) throws SAXException {
			// A skip is closed first, so an element named endName inside a skipped element does
			// not end the payload.
			if (super.endElement(name)) return true;
			if (name.equals(endName)) {
				mReader.setContentHandler(parentHandler);
				return true;
			}
			return false;
		}
	}
	
	/**
	 * data is cleared at every start tag, so at the end of a leaf element it holds just that
	 * leaf's text. skipTag saves the state and sets -2. Until an element of the saved name closes,
	 * both methods return true and subclasses ignore the event; a nested element of that name ends
	 * the skip at its own close. State -1 is treated as a syntax error.
	 */
	private abstract class ZaDefaultHandler extends DefaultHandler {
		protected int mState = 0;
		private String mBadTag;
		private int mBadState;
		protected final StringBuilder data = new StringBuilder();

		@Override
		public void characters(char[] ch, int start, int length) {
			data.append(ch, start, length);
		}

		protected void skipTag(String tag) {
			mBadTag = tag;
			mBadState = mState;
			mState = -2;
		}
		
		protected boolean startElement(String name) throws SAXException {
			data.setLength(0);
			if (mState == -2)
				return true;
			if (mState == -1)
				throw new SAXException(new ZException(R.string.za_syntax));
			return false;						
		}

		public boolean endElement(String name) throws SAXException {
			if ((mState == -2) && (name.equals(mBadTag))) {
				mState = mBadState;
				return true;
			}
			if (mState == -1)
				throw new SAXException(new ZException(R.string.za_syntax));
			return false;					
		}
		
	}
	
	/**
	 * Moves through Envelope (1), Body (2), payloadTag1 (3) and payloadTag2 (4), stepping back one
	 * level on each end tag. With tag1 null it starts at 3, so the document root must be
	 * payloadTag2. Any unexpected element is skipped.
	 */
	private class EnvelopeHandler extends ZaDefaultHandler {
		private String payloadTag1;
		private String payloadTag2;
		private ResponseHandler payloadHandler;
		private String payloadHandlerTag;
		private int mErrCode = 0;
		
		EnvelopeHandler(String tag1, String tag2, String handlerTag, ResponseHandler handler) {
			payloadHandlerTag = handlerTag;
			payloadHandler = handler;
			payloadTag1 = tag1;
			payloadTag2 = tag2;
			if (tag1 == null)
				mState = 3;
		}
		
		@Override
		public void startElement(String uri, String name, String elemName, Attributes atts) throws SAXException {
			if (super.startElement(name)) return;
			switch(mState) {
			case 0:
				if (name.equals("Envelope")) mState = 1;
				else skipTag(name);
				break;
			case 1:
				if (name.equals("Body")) mState = 2;
				else skipTag(name);
				break;
			case 2:
				if (name.equals(payloadTag1)) mState = 3;
				else skipTag(name);
				break;
			case 3:
				if (name.equals(payloadTag2)) mState = 4;
				else skipTag(name);
				break;
			case 4:
				if (name.equals("ResponseMessage")) mState = 5;
				else if (name.equals("Successful")) mState = 6;
				else if (name.equals("Account")) mState = 7;
				else if (name.equals("AccountOperationError")) mState = 8;
				else {
					if ( (payloadHandlerTag != null) && (name.equals(payloadHandlerTag)) ) {
						if (payloadHandler == null) {
							throw new SAXException(new ZException(R.string.za_int_sax));
						}
						payloadHandler.setParentHandler(this);
						// This handler stays in state 4 while the payload handler runs. The
						// payload handler consumes the payload's end tag, so state 4 is still
						// correct when control returns.
						mReader.setContentHandler(payloadHandler);						
					} else skipTag(name);
				}
				break;
			case 7:
				if (name.equals("Email")) mState = 9;
				else if (name.equals("ID")) mState = 10;
				else if (name.equals("IsNew")) mState = 11;
				else if (name.equals("Password")) mState = 12;
				else if (name.equals("PasswordHash")) mState = 13;
				else if (name.equals("State")) mState = 14;
				else skipTag(name);
				break;
			}
		}

		@Override
		public void endElement(String uri, String name, String elemName) throws SAXException {
			if (super.endElement(name))
				return;
			switch(mState) {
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
				message = data.toString();
				break;
			case 6:
				mState = 4;
				// Only "true", in any case, means success. Any other text, empty included, sets
				// code 1 unless a later AccountOperationError changes it.
				mErrCode = (data.toString().equalsIgnoreCase("true") ? 0 : 1);
				break;
			case 7:
				mState = 4;
				break;
			case 8:
				mState = 4;
				mErrCode = getCode(data.toString());
				if ((mErrCode == 6) || (mErrCode == 7)) 
					authError = true;
				break;
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				mState = 7;
				break;	
			}
		}
		
		@Override
		public void endDocument() throws SAXException {
			// The envelope must be fully closed: state 0, or state 3 when no outer tag was given.
			if (mState != (payloadTag1 == null ? 3 : 0)) {
				throw new SAXException(new ZException(R.string.za_syntax));
			}
			
			// Only codes 1 to 5 throw, and each carries message; codes 0, 6 and 7 return normally.
			switch (mErrCode) {
				case 0: // no error
					// do nothing
					break;
				case 1:
					throw new SAXException(new ZException(R.string.za_purchase_error, message));
				case 2:
					throw new SAXException(new ZException(R.string.za_purchase_exists, message));
				case 3:
					throw new SAXException(new ZException(R.string.za_purchase_invalid, message));
				case 4:
					throw new SAXException(new ZException(R.string.za_purchase_bad_count, message));
				case 5:
					throw new SAXException(new ZException(R.string.za_purchase_bad_args, message));
				case 6:
					// account error, reported through authError
					break;
			}
			
		}
		
		/**
		 * Empty text keeps the current code. The exact credentials code is tested before the
		 * ACCOUNT_ prefix, so ACCOUNT_CREDENTIALS_INVALID gives 7, not 6. Any unlisted text gives
		 * 1.
		 */
		private int getCode(String errCode) {
			// convert server error code to internal error code
			if (errCode.length() == 0)
				return mErrCode;
			if (errCode.equals("ACCOUNT_CREDENTIALS_INVALID"))
				return 7;
			if (errCode.startsWith("ACCOUNT_")) {
				return 6;
			}
			if (errCode.equals("POSTCARD_PURCHASE_ALREADY_EXISTS"))
				return 2;
			if (errCode.equals("POSTCARD_INVALID_PURCHASE"))
				return 3;
			if (errCode.equals("POSTCARD_INVALID_COUNT"))
				return 4;
			if (errCode.equals("POSTCARD_INVALID_ARGUMENTS"))
				return 5;
			
			return 1;
		}
		
	}

}
