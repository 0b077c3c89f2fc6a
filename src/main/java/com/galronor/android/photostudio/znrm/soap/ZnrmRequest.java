package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

/**
 * Base of the Zonerama SOAP requests: a subclass builds its body and sends it through execute.
 */
public abstract class ZnrmRequest {

	/**
	 * Start request execution.
	 * @return response of the request
	 * @throws ZException
	 */
	public abstract ZnrmResponse execute() throws ZException;

	/**
	 * Wraps the body in a SOAP envelope and posts it to the service.
	 * @param serviceUri target URL, one of the ZnrmIO URIs
	 * @param soapAction SOAP action name
	 * @param xml request body without envelope
	 * @param retrying if true, no cookie is sent
	 * @return input ready for parsing
	 * @throws ZException
	 */
	protected InputSource execute(String serviceUri, String soapAction, String xml, boolean retrying) throws ZException {
		String envelope =
			"<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" +
			xml +
			"</soap:Body></soap:Envelope>";
		return ZnrmIO.post(serviceUri, soapAction, envelope, retrying);
	}
}
