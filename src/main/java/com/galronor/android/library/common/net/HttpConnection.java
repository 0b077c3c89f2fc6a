/*
 * Wraps one HttpURLConnection for a single request. The constructor sets timeouts, the setters add
 * headers, and get or post connects, sends any payload and requires status 200. getInputSource
 * then hands the body to a SAX parser, unpacking gzip. I/O failures become NetZException, which
 * tells a missing network apart from other I/O errors, while protocol problems use ZException with
 * a resource message. trustOnlyPinned separately makes an HTTPS connection accept only a server
 * whose certificate public key equals given bytes.
 */
package com.galronor.android.library.common.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.galronor.android.library.common.R;
import com.galronor.android.library.common.xcpt.ZException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.xml.sax.InputSource;

public class HttpConnection {

	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 10000;

	public static class NetZException extends ZException {

		private static final long serialVersionUID = 2l;

		/**
		 * super stores the given id first. With a network up, the id becomes ze_io and
		 * detailedMessage holds the original message plus the cause's text; without one,
		 * ze_network is used and the cause is dropped. ctx and detailedMessage come from
		 * ZException.
		 */
		public NetZException (int resId, Exception reason) {
			super (resId);
			if (isConnected()) {
				this.resId = R.string.ze_io;
				detailedMessage = ctx.getString (resId) + "\n" + reason.getMessage();
			} else {
				this.resId = R.string.ze_network;
			}
		}

		private boolean isConnected() {
			NetworkInfo net = ((ConnectivityManager) ctx.getSystemService (Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			return (net != null && net.isConnected());
		}

	}

	private HttpURLConnection http;

	public HttpConnection (String urlStr) throws NetZException {
		this (urlStr, CONNECT_TIMEOUT, READ_TIMEOUT);
	}

	public HttpConnection (String urlStr, int connectTimeout, int readTimeout) throws NetZException {
		try {
			URL url = new URL (urlStr);
			http = (HttpURLConnection) url.openConnection();
			http.setConnectTimeout (connectTimeout);
			http.setReadTimeout (readTimeout);
			// Asks the server not to keep the socket alive after this request.
			http.setRequestProperty ("Connection", "close");
		} catch (IOException e) {
			throw new NetZException (R.string.ze_http_open, e);
		}
	}

	public void setCookie (String cookie) {
		if (cookie != null) {
			http.setRequestProperty ("Cookie", cookie);
		}
	}

	public void setSOAPAction (String action) {
		if (action != null) {
			http.setRequestProperty ("SOAPAction", action);
		}
	}

	public void setClientId (String clientId) {
		if (clientId != null) {
			http.setRequestProperty ("ClientId", clientId);
		}
	}

	/**
	 * q=0.0 refuses every other encoding; a server that still sends one makes getInputSource throw
	 * ze_http_enc.
	 */
	public void forceGzip() {
		http.setRequestProperty ("Accept-Encoding", "gzip;q=1.0, *;q=0.0");
	}

	public InputSource getInputSource() throws ZException {
		// Neni potreba resit, zda je http kanal otevreny; implicitne se otevira
		// v metodach get() a post(). 
		InputStream in;
		try {
			// A missing Content-Encoding means a plain body, gzip is unpacked, and any other value
			// is rejected.
			String contentEnc = http.getContentEncoding();
			if (contentEnc == null) {
				in = http.getInputStream();
			} else {
				if (contentEnc.equalsIgnoreCase ("gzip")) {
					in = http.getInputStream();					
					// GZIPInputStream reads the gzip header in its constructor, so a corrupt body
					// fails here as ze_http_gzip after the raw stream is closed.
					try {
						in = new GZIPInputStream (in);
					} catch (Exception e) {
						try {
							in.close();
						} catch (Exception e1) { }
						throw new ZException (R.string.ze_http_gzip, e);
					}
				} else {
					throw new ZException (R.string.ze_http_enc); 
				}
			}
		} catch (IOException e) {
			throw new NetZException (R.string.ze_io, e);
		}
		InputSource src = new InputSource();
		// The parser is always told UTF-8, whatever charset the response headers name.
		src.setEncoding ("UTF-8");
		src.setByteStream (in);
		return src;
	}

	public void get() throws ZException {
		execute();
		getResponse();
	}

	/**
	 * The length is fixed before connecting, so writeTo must write exactly getContentLength bytes.
	 * The status is checked only after the whole body is sent.
	 */
	public void post (HttpPayload data) throws ZException {
		int ctLength = data.getContentLength();
		http.setDoOutput (true);
		http.setFixedLengthStreamingMode (ctLength);
		http.setRequestProperty ("Content-Type", data.getContentType());
		http.setRequestProperty ("Content-Length", Integer.toString (ctLength));
		execute();
		OutputStream os = null;
		try {
			os = http.getOutputStream();
			data.writeTo (os);
			// Closing here reports write errors as ze_http_post; the close in finally covers the
			// failure path and ignores its own errors.
			os.close();
		} catch (IOException e) {
			throw new ZException (R.string.ze_http_post, e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) { }
			}
		}
		getResponse();
	}

	public Map<String, List<String>> getHeaderFields() {
		return http.getHeaderFields();
	}

	public int getContentLength () {
		return http.getContentLength();
	}

	public String getHeaderField (String name) {
		return http.getHeaderField(name);
	}

	public InputStream getInputStream () throws IOException {
		return http.getInputStream();
	} 

	private void execute() throws NetZException {
		try {
			http.connect();
		} catch (IOException e) {
			throw new NetZException (R.string.ze_http_get, e);
		}
	}

	private void getResponse() throws ZException {
		try {
			int code = http.getResponseCode();
			// Any status but 200, including other 2xx codes, is an error. The error body only goes
			// to the debug log, and the code becomes the message argument.
			if (code != HttpURLConnection.HTTP_OK) {
				dbgGetResponse (http.getErrorStream());
				throw new ZException (R.string.ze_http_code, Integer.toString (code));
			}
		} catch (IOException e) {
			throw new NetZException (R.string.ze_http_get, e);
		}
	}

	/**
	 * Reads 4096-char chunks until read returns -1, logging each one, and closes the stream on
	 * both paths.
	 */
	private static String dbgGetResponse (InputStream in) {
		try {
			InputStreamReader r = new InputStreamReader (in, "UTF-8");
			StringBuilder response = new StringBuilder();
			char[] BUF = new char [4096];
			for (;;) {
				int len = r.read (BUF);
				if (len <= 0) break;
				String str = new String (BUF, 0, len);
				response.append (str);
				Log.d ("HTTP-Response", str);
			}
			in.close();
			return response.toString();
		} catch (Exception e) {
			try {
				in.close();
			} catch (Exception e1) { }
			Log.d ("HTTP-Error", "Error reading stream - " + e.getMessage());
		}
		return "";
	}

	public static abstract class HttpPayload {
		public abstract int getContentLength ();
		public abstract String getContentType ();
		public abstract void writeTo (OutputStream out) throws IOException;
	}

	public static class StringPayload extends HttpPayload {

		private byte[] data;

		public StringPayload (String text) {
			// getBytes uses the platform default charset, which on Android is UTF-8 as the content
			// type declares. The length counts bytes, so three characters with one two-byte letter
			// give 4.
			data = text.getBytes();
		}

		@Override
		public int getContentLength() {
			return data.length;
		}

		@Override
		public void writeTo (OutputStream out) throws IOException {
			out.write (data);								
		}

		@Override
		public String getContentType() {
			return "text/xml; charset=utf-8";
		}

	}

	
	/**
	 * Call before connecting. sslPin must hold the full encoded public key, not a hash, since it
	 * is compared byte for byte.
	 */
	@SuppressLint("TrulyRandom") 
	public static void trustOnlyPinned(HttpsURLConnection conn, byte[] sslPin) throws Exception {
		// Trust manager that accepts only certificates whose public key matches the pin
		TrustManager[] trustAllCerts = new TrustManager[] {
				new X509TrustManager() {
					public java.security.cert.X509Certificate[] getAcceptedIssuers() {
						return new java.security.cert.X509Certificate[0];
					}
					public void checkClientTrusted(
							java.security.cert.X509Certificate[] certs, String authType) {
						// client certificates are not checked
					}
					public void checkServerTrusted(
							java.security.cert.X509Certificate[] certs, String authType) throws CertificateException {
						// Custom test, pin SSL certs to avoid Man-In-The-Middle attacks
						if (certs == null || certs.length == 0)
							throw new CertificateException("Not a valid pinned certificate");
						// Only the first certificate in the chain is compared, and a length
						// mismatch fails before any byte is checked.
						X509Certificate cert = certs[0];
				    	byte[] encoded = cert.getPublicKey().getEncoded();
				    	if (encoded.length != sslPin.length)
				    		throw new CertificateException("Not a valid pinned certificate");
				    	for (int i=0; i<encoded.length; i++) {
				    		if (encoded[i] != sslPin[i])
				    			throw new CertificateException("Not a valid pinned certificate");
				    	}
					}
				}
		};
		SSLContext sc;
		sc = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is offered; only conn uses this socket
		// factory.
		sc.init(null, trustAllCerts, new SecureRandom());
		conn.setSSLSocketFactory(sc.getSocketFactory());  
		conn.setHostnameVerifier(new HostnameVerifier(){
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });  
	}
	
}
