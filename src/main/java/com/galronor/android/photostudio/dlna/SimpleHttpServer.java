package com.galronor.android.photostudio.dlna;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.galronor.android.library.photostudio.Globals;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerResolver;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

/**
 * Serves one shared image from its own thread on the Wi-Fi address, handling one connection at a
 * time, until interrupt() closes the socket.
 */
public class SimpleHttpServer extends Thread
{
	// uri prefix & random number generator for file references
	public String uriPrefix;
	private Random random = new SecureRandom();

	// request processing object
	private ShareImageResolver httpResolver;
	private BasicHttpContext httpContext;
	private BasicHttpProcessor httpProc;
    private HttpService httpService;

    // our image file for sharing
    private File argFile;
    private String argPath;
    private Object argLock = new Object();

    // server socket for listening
    private ServerSocket serverSocket;

    public SimpleHttpServer()
    {
        // init http context
        httpContext = new BasicHttpContext();

        // init processing chain
        httpProc = new BasicHttpProcessor();
    	httpProc.addInterceptor(new ResponseDate());
    	httpProc.addInterceptor(new ResponseServer());
    	httpProc.addInterceptor(new ResponseContent());
    	httpProc.addInterceptor(new ResponseConnControl());

        // init handler resolver
        httpResolver = new ShareImageResolver();

        // init http service
        httpService = new HttpService(httpProc, new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());
        httpService.setHandlerResolver(httpResolver);
    }

    /**
     * Registers given file for sharing and returns valid UPnP Uri for it.
     *
     * @param imgFile file that should be shared.
     * @return remote URI that points to given image file.
     */
    public String getUri(final File imgFile)
    {
    	// Two random 64-bit values in hex make the path hard to guess. Leading zeros are dropped,
    	// so the name has at most 32 hex digits. Each call replaces the shared file, and earlier
    	// URIs then get 404.
    	String name = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()) + ".jpg";
    	synchronized(argLock)
    	{
    		argFile = imgFile;
    		argPath = "/remote/" + name;
    	}

    	// uriPrefix is set by run(), so the server thread must have finished setup first.
    	return uriPrefix + name;
    }

    @Override
    public void interrupt()
    {
    	// interrupt listener thread & socket
    	super.interrupt();
    	// Interrupting alone does not unblock accept(). Closing the socket makes accept() throw,
    	// which ends run().
    	if(serverSocket != null)
    	{
    		try { serverSocket.close(); }
    		catch(Exception ex) {}
    	}
    }

	@Override
    public void run()
    {
        try
        {
			// get ip address & calculate IP digits
            WifiManager wifiMan = (WifiManager) Globals.ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            // The IPv4 address comes with its first octet in the low byte. For example, 0x0501A8C0
            // gives d0..d3 = 192, 168, 1, 5.
            int d0 = ipAddress & 0xff;
            int d1 = (ipAddress >> 8) & 0xff;
            int d2 = (ipAddress >> 16) & 0xff;
            int d3 = (ipAddress >> 24) & 0xff;

	        // construct reference address
            InetAddress serverAddr = InetAddress.getByAddress(new byte[] { (byte)d0, (byte)d1, (byte)d2, (byte)d3 });

			// create http server socket
			serverSocket = new ServerSocket(0, 50, serverAddr);
			serverSocket.setReuseAddress(true);
			int serverPort = serverSocket.getLocalPort();

			// this'll be our url prefix
			uriPrefix = String.format("http://%d.%d.%d.%d:%d%s", d0, d1, d2, d3, serverPort, "/remote/");
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
            // A setup failure ends this thread and leaves uriPrefix unset.
            throw new RuntimeException(ex);
        }

        // loop forever until asked to stop
        while(true)
        {
            Socket socket;
            try
            {
                socket = serverSocket.accept();
            }
            catch(IOException ex)
            {
            	// server socket closed -> stop serving
                return;
            }

            try
            {
                DefaultHttpServerConnection serverConnection = new DefaultHttpServerConnection();
                serverConnection.bind(socket, new BasicHttpParams());
                // Each connection serves exactly one request and is then shut down, whatever
                // keep-alive says.
                httpService.handleRequest(serverConnection, httpContext);
                serverConnection.shutdown();
            }
            catch (Exception ex)
            {
            	// errors of a single request do not stop the server; its connection is closed
            	try { socket.close(); }
            	catch(Exception closeEx) {}
            }
        }
    }

	/**
     * Resolves all URIs that start with the "/remote/" prefix.
     */
    private class ShareImageResolver implements HttpRequestHandlerResolver
    {
        private ShareImageHandler httpHandler;

        ShareImageResolver()
        {
            httpHandler = new ShareImageHandler();
        }

		@Override
        public HttpRequestHandler lookup(final String requestUri)
        {
            // Returning null leaves requests for other paths to HttpService's default handling.
            if(!requestUri.startsWith("/remote/")) return null;
            return httpHandler;
        }
    }

	/**
     * Handles GET/HEAD requests by serving the currently shared image file.
     */
    private class ShareImageHandler implements HttpRequestHandler
    {
		@Override
        public void handle(final HttpRequest request, final HttpResponse response, final HttpContext context) throws HttpException, IOException
        {
    		// get file to be shared
    		File sharedFile;
    		String sharedPath;
    		synchronized(argLock)
    		{
    			sharedFile = argFile;
    			sharedPath = argPath;
    		}

    		// With nothing shared, no status or entity is set here.
    		if(sharedFile == null) return;

    		// only the path handed out for the shared file is served
    		String requestPath = request.getRequestLine().getUri();
    		// The query string is stripped, so "/remote/x.jpg?t=1" still matches "/remote/x.jpg".
    		int query = requestPath.indexOf('?');
    		if(query >= 0) requestPath = requestPath.substring(0, query);
    		if(sharedPath == null || !sharedPath.equals(requestPath))
    		{
    			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
    			return;
    		}

    		// retrieve request type
        	String method = request.getRequestLine().getMethod();
            if(method.equals("HEAD"))
            {
            	// Content-Type is always image/jpeg, whatever the file holds.
            	HttpEntity entity = new ShareImageEntity(sharedFile, "jpeg", true);
            	response.setEntity(entity);
            }
            else if(method.equals("GET"))
            {
            	HttpEntity entity = new ShareImageEntity(sharedFile, "jpeg", false);
            	response.setEntity(entity);
            }
            else
            {
            	String reason = "Only GET/HEAD allowed";
                throw new HttpResponseException(405, reason);
            }
        }
    }

	/**
	 * Takes care of GET/HEAD image rendering.
 	 */
	private class ShareImageEntity implements HttpEntity
	{
		private File file;
		private boolean headerOnly;
		private long length;
		private Header type;

		ShareImageEntity(final File imageFile, final String imageType, final boolean headerOnly)
		{
			this.file = imageFile;
			// The length is read when the request is handled, and Content-Length uses it for HEAD
			// as well.
			length = file.length();
			type = new BasicHeader("Content-Type", "image/" + imageType);
			this.headerOnly = headerOnly;
		}

		@Override
		public void consumeContent() throws IOException
		{
		}

		@Override
		public InputStream getContent() throws IOException, IllegalStateException
		{
			throw new IllegalStateException("getContent() not supported");
		}

		@Override
		public Header getContentEncoding()
		{
			return null;
		}

		@Override
		public long getContentLength()
		{
			return length;
		}

		@Override
		public Header getContentType()
		{
			return type;
		}

		@Override
		public boolean isChunked()
		{
			return false;
		}

		@Override
		public boolean isRepeatable()
		{
			return true;
		}

		@Override
		public boolean isStreaming()
		{
			return false;
		}

		@Override
		public void writeTo(final OutputStream outstream) throws IOException
		{
			// if HEAD -> we've got enough
			if(headerOnly) return;

			// send whole file contents
			InputStream instream = new FileInputStream(file);
			try
			{
				byte[] buffer = new byte[4096];
				int ofs;
				while(true)
				{
					ofs = instream.read(buffer);
					if(ofs < 0) break;
					outstream.write(buffer, 0, ofs);
				}

				// flush; the file is closed below, also when the client has gone
				outstream.flush();
			}
			finally
			{
				instream.close();
			}
		}
	};
}
