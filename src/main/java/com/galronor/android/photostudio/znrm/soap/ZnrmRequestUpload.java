/*
 * Uploads a photo file. The constructor only stores the upload cookie, album and photo IDs, file,
 * name, key and license; execute passes them unchanged to ZnrmIO.post instead of the shared SOAP
 * call and parses the returned XML into a new response.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.photostudio.znrm.Zonerama;

import java.io.File;

import org.xml.sax.InputSource;

/**
 * Upload photo file.
 *
 */
public class ZnrmRequestUpload extends ZnrmRequest {

	private String uploadSessionCookie;
	private String albumId;
	private String photoId;
	private File file;
	private String name;
	private String key;
	private Zonerama.License license;
	
	/**
	 * Constructor.
	 *
	 */
	public ZnrmRequestUpload(String uploadSessionCookie, String albumId, String photoId, File file, String name, String key, Zonerama.License license) {
		this.uploadSessionCookie = uploadSessionCookie;
		this.albumId = albumId;
		this.photoId = photoId;
		this.file = file;
		this.name = name;
		this.key = key;
		this.license = license;
	}

	/**
	 * Start request execution.
	 * @return upload response
	 * @throws ZException 
	 */
	@Override
	public ZnrmResponseUpload execute() throws ZException {
		ZnrmResponseUpload response = new ZnrmResponseUpload();
		// Unlike the other requests, no XML body is built here; ZnrmIO.post receives the stored
		// fields in constructor order.
		InputSource responseXML = ZnrmIO.post(uploadSessionCookie, albumId, photoId, file, name, key, license);
		response.parse(responseXML);
		return response;
	}
}
