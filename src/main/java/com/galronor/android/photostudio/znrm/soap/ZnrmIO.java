/*
 * Low-level HTTP layer for the service: it picks the server host, keeps one session cookie for the
 * whole process, downloads files, and posts SOAP or multipart upload requests. selectServer
 * rewrites the four static service URLs once per process, so it has to run before any request that
 * should use the selected host. The first response that carries Set-Cookie while no cookie is held
 * fills sessionCookie, and later requests send it back; setCookie replaces it from outside.
 * Uploads build their body in UploadPayload, which puts the current session cookie in a form
 * field.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.net.HttpConnection;
import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.znrm.Zonerama;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.xml.sax.InputSource;

public class ZnrmIO
{
	//Public API:

	public static String getCookie()
	{
		return sessionCookie;
	}

	public static void setCookie(String cookie)
	{
		sessionCookie = cookie;
	}
	
	public static void selectServer() throws ZException
	{
		// After one success the result is kept for the life of the process; a failure leaves
		// serverSelected false, so the next call tries again.
		if (serverSelected) return;
		
		InputStreamReader isr = null;
		try
		{
			HttpConnection con = new HttpConnection(URI_ACTIVESERVER);
			con.setCookie(sessionCookie);
			con.get();
			if (sessionCookie == null) sessionCookie = getSessionCookie(con);
			// The length check matches the fixed 1024-char buffer; the loop below stops at end of
			// stream or when the buffer is full, because a read asking for zero chars returns 0.
			if (con.getContentLength() >= 1024) throw new ZException(R.string.ze_activeurl);
			
			isr = new InputStreamReader(con.getInputStream());
			char[] buff = new char[1024];
			int read, rpos = 0;
			while ((read = isr.read(buff, rpos, buff.length - rpos)) > 0) rpos += read;
			isr.close();
			isr = null;
			// The first character read is skipped and the rest becomes the host without trimming;
			// 12 chars read give an 11-char host after the scheme.
			String baseUrl = "https://" + new String(buff, 1, rpos - 1);
			URI_API = baseUrl + "/services/zpsforandroid/apiservice.asmx";
			URI_DATA = baseUrl + "/services/zpsforandroid/dataservice.asmx";
			URI_REGIST = baseUrl + "/services/zpsforandroid/registservice.asmx";
			URI_UPLOAD = baseUrl + "/Upload/AcceptAndroid";
			// The flag is set only after all four URLs have been replaced.
			serverSelected = true;
		}
		catch (IOException e)
		{
			throw new HttpConnection.NetZException(R.string.ze_http_select, e);
		}
		finally
		{
			if (isr != null) try { isr.close(); } catch (Exception e) { /* nop */ }
		}
	}
	
	public static void get(String url, File dstFile) throws ZException
	{
		HttpConnection con;
		InputStream is;
		try
		{
			con = new HttpConnection(url);
			con.setCookie(sessionCookie);
			con.get();
			if (sessionCookie == null) sessionCookie = getSessionCookie(con);
			// A Zonerama-Authorized header of exactly "False" means the session is not logged in,
			// and the call ends before any file is created.
			String hloggedIn = con.getHeaderField("Zonerama-Authorized");
			if ((hloggedIn != null) && hloggedIn.equals("False"))
				throw new ZException(R.string.de_login);
			is = con.getInputStream();
		}
		catch (IOException e)
		{
			throw new HttpConnection.NetZException(R.string.ze_http_get, e);
		}
		OutputStream os = null;
		try
		{
			os = new FileOutputStream(dstFile);
			int downloaded = 0;
			int read;
			byte[] buffer = new byte[4096];
			// Copies to end of stream, counting bytes so the total can be checked against the
			// announced length.
			while ((read = is.read(buffer)) >= 0)
			{
				os.write(buffer, 0, read);
				downloaded += read;
			}
			// When the server states a length, a body that is shorter or longer counts as a
			// failure.
			if ((con.getContentLength() >= 0) && (downloaded != con.getContentLength())) throw new IOException("Content length mismatch");
		}
		catch (Exception e)
		{
			// Any write or length failure deletes the partial file before de_write is reported, so
			// no truncated file is left behind.
			dstFile.delete();
			throw new ZException(R.string.de_write, e);
		}
		finally
		{
			if (os != null) try { os.close(); } catch (Exception e) { /* nop */ }
			if (is != null) try { is.close(); } catch (Exception e) { /* nop */ }
		}
	}
	
	public static InputSource post(String action, String method, String payload, boolean retrying) throws ZException
	{
		// Sends a SOAP string body to action with method as the SOAP action; retrying true sends
		// no cookie.
		return post(action, method, new HttpConnection.StringPayload(payload), retrying, null);
	}

	public static InputSource post(String authToken, String albumId, String photoId, File file, String fileName, String uniqueKey, Zonerama.License photoLicense) throws ZException
	{
		// Goes to URI_UPLOAD as multipart with no SOAP action, using authToken as the cookie. The
		// payload constructor throws ze_upload_file if the file does not exist.
		return post(URI_UPLOAD, null, new UploadPayload(albumId, photoId, file, fileName, uniqueKey, photoLicense), false, authToken);
	}
	
	/**
	 * Where selectServer reads the active host from.
	 */
	public static String URI_ACTIVESERVER = "https://zonerama.com/activeserver.Android.txt";

	/**
	 * These defaults are used until selectServer replaces them with the host it reads.
	 */
	public static String URI_API = "https://zonerama.com/services/zpsforandroid/apiservice.asmx";
	public static String URI_DATA = "https://zonerama.com/services/zpsforandroid/dataservice.asmx";
	public static String URI_REGIST = "https://zonerama.com/services/zpsforandroid/registservice.asmx";
	public static String URI_UPLOAD = "https://zonerama.com/Upload/AcceptAndroid";

	//private:	

	private static boolean serverSelected = false;	
	
	/**
	 * Shared by all requests and by UploadPayload; it stays null until a response sets a cookie or
	 * setCookie is called.
	 */
	private static String sessionCookie = null;
	
	/**
	 * Actually sends data to server
	 * @param action target URL
	 * @param method SOAP action name, or null
	 * @param payload request body
	 * @param retrying if true, no cookie is sent
	 * @param authToken cookie to send instead of the session cookie, or null
	 * @return input ready for parsing
	 * @throws ZException
	 */
	private static InputSource post(String action, String method, HttpConnection.HttpPayload payload, boolean retrying, String authToken) throws ZException
	{
		HttpConnection con = new HttpConnection(action);
		if (retrying == false) con.setCookie((authToken == null) ? sessionCookie : authToken);
		// The SOAP action is the method name appended to the service namespace.
		if (method != null) con.setSOAPAction("http://zonerama.com/services/zpsforandroid/" + method);
		con.forceGzip();
		con.post(payload);
		// Only the first cookie-bearing response sets the cookie; later Set-Cookie headers are
		// ignored while one is held.
		if (sessionCookie == null)
			sessionCookie = getSessionCookie(con);
		InputSource result = con.getInputSource();
		return result;
	}
	
	/**
	 * Joins the name=value part of each Set-Cookie header with "; ", dropping attributes after the
	 * first semicolon, so "a=1; Path=/" and "b=2" give "a=1; b=2". Returns null when there is no
	 * header or every entry is null.
	 */
	private static String getSessionCookie(HttpConnection con)
	{
		Map<String, List<String>> map = con.getHeaderFields();
		if (map == null) return null;
		List<String> hcookies = map.get("Set-Cookie");
		if ((hcookies == null) || (hcookies.size() == 0)) return null;
		
		StringBuilder cookieBuilder = new StringBuilder();
		boolean first = true;
		for (String hcookie: hcookies)
		{
			if (hcookie == null) continue;
			// keep only the name=value part, a cookie may come without attributes
			int end = hcookie.indexOf(';');
			String cookie = (end < 0) ? hcookie : hcookie.substring(0, end);
			if (cookie == null) continue;
			if (!first)
				cookieBuilder.append("; ");
			else
				first = false;
			cookieBuilder.append(cookie);
		}
		
		// If first is still true, nothing was appended.
		return (first) ? null : cookieBuilder.toString();
	}
	
	/**
	 * Multipart body made of a text header, the raw file bytes, then a closing boundary. The
	 * header and footer are built once at construction, and every line ends with a bare '\n'.
	 */
	private static class UploadPayload extends HttpConnection.HttpPayload
	{
		public UploadPayload(String albumId, String photoId, File file, String zpsFileName, String uniqueKey, Zonerama.License photoLicense) throws ZException
		{
			super();
			this.albumId = albumId;
			this.photoId = photoId;
			this.imageFile = file;
			this.uniqueKey = uniqueKey;
			this.fileName = zpsFileName;
			this.photoLicense = photoLicense;
			if ((imageFile == null) || !imageFile.exists()) throw new ZException(R.string.ze_upload_file);
			
			StringBuilder sb = new StringBuilder();
			sb
			.append("--").append(BOUNDARY).append('\n')
			.append("Content-Disposition: form-data; name=\"session\"\n\n")
			.append(sessionCookie).append('\n');
			// The album, photo and key fields are sent only when they are non-null.
			if (this.albumId != null)
			{
				sb
				.append("--").append(BOUNDARY).append('\n')
				.append("Content-Disposition: form-data; name=\"albumId\"\n\n")
				.append(this.albumId).append('\n');
			} // (albumId != null)
			if (this.photoId != null)
			{
				sb
				.append("--").append(BOUNDARY).append('\n')
				.append("Content-Disposition: form-data; name=\"photoId\"\n\n")
				.append(this.photoId).append('\n');
			} // (photoId != null)
			if (this.uniqueKey != null)
			{
				sb
				.append("--").append(BOUNDARY).append('\n')
				.append("Content-Disposition: form-data; name=\"uniqueKey\"\n\n")
				.append(this.uniqueKey).append('\n');
			} // (uniqueKey != null)
			// The four license flags are sent as "True"/"False" text, and all are omitted when no
			// License is given.
			if (this.photoLicense != null)
			{
				sb
				.append("--").append(BOUNDARY).append('\n')
				.append("Content-Disposition: form-data; name=\"cc\"\n\n")
				.append(this.photoLicense.cc ? "True" : "False").append('\n');
				sb
				.append("--").append(BOUNDARY).append('\n')
				.append("Content-Disposition: form-data; name=\"enableDownload\"\n\n")
				.append(this.photoLicense.download ? "True" : "False").append('\n');
				sb
				.append("--").append(BOUNDARY).append('\n')
				.append("Content-Disposition: form-data; name=\"enableModification\"\n\n")
				.append(this.photoLicense.modify ? "True" : "False").append('\n');
				sb
				.append("--").append(BOUNDARY).append('\n')
				.append("Content-Disposition: form-data; name=\"enableCommercial\"\n\n")
				.append(this.photoLicense.commercial ? "True" : "False").append('\n');
			} // (photoLicense != null)
			sb
			.append("--").append(BOUNDARY).append('\n')
			.append("Content-Disposition: form-data; name=\"timestamp\"\n\n")
			.append(this.imageFile.lastModified() / 1000).append('\n');
			sb
			.append("--").append(BOUNDARY).append('\n')
			.append("Content-Disposition: form-data; name=\"name\"\n\n")
			.append(this.fileName).append('\n');
			sb
			.append("--").append(BOUNDARY).append('\n')
			.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(this.fileName).append("\"\n")
			.append("Content-Type: image/jpeg;\n")
			.append('\n');
			contentHeader = sb.toString();

			sb.delete(0, sb.length());
			sb
			.append('\n')
			.append("--").append(BOUNDARY).append("--").append('\n');
			contentFooter = sb.toString();
			
			// count bytes as written by writeTo, not chars
			contentLength = contentHeader.getBytes().length + (int) this.imageFile.length() + contentFooter.getBytes().length;
		}
		
		@Override
		public int getContentLength()
		{
			// Fixed at construction from the file size at that moment.
			return contentLength;
		}

		@Override
		public String getContentType()
		{
			return "multipart/form-data; charset=utf-8; boundary=" + BOUNDARY;
		}

		@Override
		public void writeTo(OutputStream os) throws IOException
		{
			// Opens the file afresh on each call and closes it even when a write fails. The header
			// and footer go through the same getBytes() used for the length count.
			InputStream is = new FileInputStream(imageFile);
			try
			{
				os.write(contentHeader.getBytes());
				byte[] buffer = new byte[4096];
				int read;
				while ((read = is.read(buffer)) >= 0) os.write(buffer, 0, read);
				os.write(contentFooter.getBytes());
			}
			finally
			{
				is.close();
			}
		}
		
		/**
		 * A multipart boundary must not occur inside the file bytes or the form values.
		 */
		private static final String BOUNDARY = "Zonerama4AndroidUploadPhotoBoundary";
		private String albumId = null;
		private String photoId = null;
		private String uniqueKey = null;
		private File imageFile = null;
		private String fileName = null;
		private Zonerama.License photoLicense = null;
		private String contentHeader = null;
		private String contentFooter = null;
		private int contentLength = 0;
	};	
}
