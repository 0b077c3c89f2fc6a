package com.galronor.android.library.account.soap;

import com.galronor.android.library.common.net.HttpConnection;
import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

/**
 * Base of the Zoner Account SOAP requests. A subclass builds its body once in the constructor and
 * sends it to service 0 (account) or 1 (postcard) in execute, so a request can be sent again.
 */
public abstract class ZaRequest
{
	/**
	 * Sent with every request as the ClientId header; the application sets it at start.
	 */
	public static String CLIENT_ID = null;

	/**
	 * Addresses of the account service (0) and the postcard service (1).
	 */
	public static String URI_ACCOUNT = "https://account.vendor.example/services/2013/07/v1/AccountService.svc";
	public static String URI_POSTCARD = "https://account.vendor.example/services/2014/12/v2/PostcardService.svc";

	private static final String[] NAMESPACES = { "http://vendor.example/account/2013/07/v1", "http://vendor.example/postcard/2014/12/v2" };

	private static final String ENVELOPE_PREFIX = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
	private static final String ENVELOPE_SUFFIX = "</soap:Body></soap:Envelope>";

	public abstract ZaResponse execute() throws ZException;

	/**
	 * Sends the body wrapped in a SOAP envelope and returns the response for a ZaResponse parser.
	 */
	protected InputSource execute(int service, String soapAction, String xml) throws ZException
	{
		return execute(service, soapAction, new HttpConnection.StringPayload(ENVELOPE_PREFIX + xml + ENVELOPE_SUFFIX));
	}

	/**
	 * Sends a payload that carries its own envelope.
	 */
	protected InputSource execute(int service, String soapAction, HttpConnection.HttpPayload payload) throws ZException
	{
		HttpConnection con = new HttpConnection(service == 0 ? URI_ACCOUNT : URI_POSTCARD);
		con.setClientId(CLIENT_ID);
		con.setSOAPAction(NAMESPACES[service] + "/" + soapAction);
		con.post(payload);
		return con.getInputSource();
	}

	/**
	 * XML-escapes a text value; null gives an empty value.
	 */
	protected String escape(String text)
	{
		if (text == null) return "";

		StringBuilder b = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append("&apos;"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}
}
