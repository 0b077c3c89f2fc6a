/*
 * Reads a fixed set of Exif tags from an image file into raw string fields, then derives
 * display-ready values (aperture, exposure, ISO, focal length, date, model, orientation) from
 * them. load() must succeed first; until then, or after unload(), mExif is null, so save() does
 * nothing and getThumbnail() returns null. save() writes the non-null raw fields into the Exif
 * block of a given file, which may differ from the loaded one. Tags tied to newer API levels are
 * read and written only when the running SDK allows. setOrientation() updates both the display and
 * raw orientation so that a later save() writes it.
 */
package com.galronor.android.photostudio.img;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Build;

import com.galronor.android.photostudio.R;

import java.io.IOException;
import java.util.Locale;

/**
 * Operations with image Exif info.
 */
public class ZExif {
	/** Thumbnail width to fit EXIF 2.1 limit */
	static int EXIF21_THUMBNAIL_WIDTH = 160;
	/** Thumbnail height to fit EXIF 2.1 limit */
	static int EXIF21_THUMBNAIL_HEIGHT = 120;

	/** Empty EXIF structure */
	public static final ZExif emptyExif = new ZExif();

	/**
	 * Non-null only between a successful load() and unload(); hasExif(), save() and getThumbnail()
	 * all test it.
	 */
	private ExifInterface mExif;

	/**
	 * Raw tag strings as read in load(); each stays null when the tag is absent or the API level
	 * is too old, and save() writes back only the non-null ones.
	 */
	private String mExifExposureTime;
	private String mExifDatetime;
	private String mExifAperture;
	private String mExifIso;
	private String mExifMake;
	private String mExifModel;
	private String mExifOrientation;
	private String mExifFlash;
	private String mExifWhiteBalance;
	private String mExifGpsLatitude;
	private String mExifGpsLatitudeRef;
	private String mExifGpsLongitude;
	private String mExifGpsLongitudeRef;
	private String mExifGpsAltitude;
	private String mExifGpsAltitudeRef;
	private String mExifGpsTimestamp;
	private String mExifGpsDateStamp;
	private String mExifGpsProcessingMethod;
	private String mExifFocalLength;

	/**
	 * Display values derived from the raw strings at the end of load(); null means the tag was
	 * missing or could not be parsed, and mOrientation is 0 when absent.
	 */
	public String mAperture;
	public String mExposureTime;
	public String mIso;
	public String mFocalLength;
	public String mDatetime;
	public String mModel;
	public int mOrientation;


	/**
	 * Get information about Exif availability.
	 * @return Returns TRUE if Exif is present
	 */
	public boolean hasExif() {
		return (mExif != null);
	}

	/**
	 * Load Exif information from file.
	 * @throws ZException
	 */
	public void load(String path) throws ZException {
		try {
			// If this throws, mExif and every field keep whatever an earlier load left in them.
			mExif = new ExifInterface(path);
		} catch (IOException e) {
			throw new ZException(R.string.zx_filenotfound, "ZExif.load(" + path + ") => new ExifInterface()");
		}
		
		/* Some attributes are available only on newer API levels */
		final int sdkVer = Build.VERSION.SDK_INT;
		// The three version blocks are independent; a skipped block does not clear its fields, so
		// they keep any value from an earlier load.
		if (sdkVer >= Build.VERSION_CODES.HONEYCOMB)
		{
			mExifAperture = mExif.getAttribute(ExifInterface.TAG_APERTURE);
			mExifExposureTime = mExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
			mExifIso = mExif.getAttribute(ExifInterface.TAG_ISO);
		}
		if (sdkVer >= Build.VERSION_CODES.GINGERBREAD)
		{
			mExifGpsAltitude = mExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
			mExifGpsAltitudeRef = mExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF);
		}
		if (sdkVer >= Build.VERSION_CODES.FROYO)
		{
			mExifFocalLength = mExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
			mExifGpsDateStamp = mExif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
			mExifGpsProcessingMethod = mExif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD);
			mExifGpsTimestamp = mExif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
		}
		mExifDatetime = mExif.getAttribute(ExifInterface.TAG_DATETIME);
        mExifFlash = mExif.getAttribute(ExifInterface.TAG_FLASH);
        mExifGpsLatitude = mExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
        mExifGpsLatitudeRef = mExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
        mExifGpsLongitude = mExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
        mExifGpsLongitudeRef = mExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
        mExifMake = mExif.getAttribute(ExifInterface.TAG_MAKE);
        mExifModel = mExif.getAttribute(ExifInterface.TAG_MODEL);
        mExifOrientation = mExif.getAttribute(ExifInterface.TAG_ORIENTATION);
        mExifWhiteBalance = mExif.getAttribute(ExifInterface.TAG_WHITE_BALANCE);
		
        /* Strip spaces in text string attributes */
        if (mExifAperture != null) mExifAperture = mExifAperture.trim();
		// Only these tags are trimmed; flash, white balance and GPS strings are stored as
		// returned. Trimming matters for getOrientation(), because Integer.parseInt rejects
		// surrounding spaces, and for the prefix test in getModel().
		if (mExifExposureTime != null) mExifExposureTime = mExifExposureTime.trim();
		if (mExifIso != null) mExifIso = mExifIso.trim();
		if (mExifFocalLength != null) mExifFocalLength = mExifFocalLength.trim();
		if (mExifDatetime != null) mExifDatetime = mExifDatetime.trim();
		if (mExifModel != null) mExifModel = mExifModel.trim();
		if (mExifMake != null) mExifMake = mExifMake.trim();
		if (mExifOrientation != null) mExifOrientation = mExifOrientation.trim();

		/* Compute presentation values */
		mAperture = getAperture();
		// These getters read the raw fields, so they must run after the trimming above.
		mExposureTime = getExposureTime();
		mIso = getIso();
		mFocalLength = getFocalLength();
		mDatetime = getDatetime();
		mModel = getModel();
		// A non-numeric orientation string makes this throw NumberFormatException out of load(),
		// after the other display values are already set.
		mOrientation = getOrientation(); 
	}
	
	
	/**
	 * Delete Exif information.
	 */
	public void unload() {
		// Leaves the object in the same state as a new instance, so hasExif() returns false.
		mExif = null;
	
		mExifAperture           = null; 
		mExifDatetime           = null;
		mExifExposureTime       = null;
		mExifFlash              = null;
		mExifFocalLength        = null;
		mExifGpsAltitude        = null;
		mExifGpsAltitudeRef     = null;
		mExifGpsDateStamp       = null;
		mExifGpsLatitude        = null;
		mExifGpsLatitudeRef     = null;
		mExifGpsLongitude       = null;
		mExifGpsLongitudeRef    = null;
		mExifGpsProcessingMethod= null;
		mExifGpsTimestamp       = null;
		mExifIso                = null;
		mExifMake               = null;
		mExifModel              = null;
		mExifOrientation        = null;
		mExifWhiteBalance       = null;
		
		mAperture = null;
		mExposureTime = null;
		mIso = null;
		mFocalLength = null;
		mDatetime = null;
		mModel = null;
		mOrientation = 0;
	}


	/**
	 * Store Exif info into the file.
	 */
	public void save(String path) throws ZException {
		// Without a prior load() this returns without opening the file or throwing.
		if (mExif != null)
		{
			ExifInterface exif;

			try {
				exif = new ExifInterface(path);
			} catch (IOException e) {
				throw new ZException(R.string.zx_filenotfound, "ZExif.save(" + path + ") => new ExifInterface()");
			}
			
			/* Some attributes are available only on newer API levels */
			final int sdkVer = Build.VERSION.SDK_INT;
			// Uses the same version gates as load(), so a tag is written only on levels where it
			// could have been read; tags not set here keep their values in the target file.
			if (sdkVer >= Build.VERSION_CODES.HONEYCOMB)
			{
				if (mExifAperture != null) exif.setAttribute(ExifInterface.TAG_APERTURE, mExifAperture);
				if (mExifExposureTime != null) exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, mExifExposureTime);
				if (mExifIso != null) exif.setAttribute(ExifInterface.TAG_ISO, mExifIso);
			}
			if (sdkVer >= Build.VERSION_CODES.GINGERBREAD)
			{
				if (mExifGpsAltitude != null) exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, mExifGpsAltitude);
				if (mExifGpsAltitudeRef != null) exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, mExifGpsAltitudeRef);
			}
			if (sdkVer >= Build.VERSION_CODES.FROYO)
			{
				if (mExifFocalLength != null) exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, mExifFocalLength);
				if (mExifGpsDateStamp != null) exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, mExifGpsDateStamp);
				if (mExifGpsProcessingMethod != null) exif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, mExifGpsProcessingMethod);
				if (mExifGpsTimestamp != null) exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, mExifGpsTimestamp);
			}
			if (mExifDatetime != null) exif.setAttribute(ExifInterface.TAG_DATETIME, mExifDatetime);
			if (mExifFlash != null) exif.setAttribute(ExifInterface.TAG_FLASH, mExifFlash);
			if (mExifGpsLatitude != null) exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, mExifGpsLatitude);
			if (mExifGpsLatitudeRef != null) exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, mExifGpsLatitudeRef);
			if (mExifGpsLongitude != null) exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, mExifGpsLongitude);
			if (mExifGpsLongitudeRef != null) exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, mExifGpsLongitudeRef);
			if (mExifMake != null) exif.setAttribute(ExifInterface.TAG_MAKE, mExifMake);
			if (mExifModel != null) exif.setAttribute(ExifInterface.TAG_MODEL, mExifModel);
			if (mExifOrientation != null) exif.setAttribute(ExifInterface.TAG_ORIENTATION, mExifOrientation);
			if (mExifWhiteBalance != null) exif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, mExifWhiteBalance);

			try {
				// Nothing reaches the file until this call; a failure here is reported as
				// zx_illegalstate, unlike the zx_filenotfound used when opening.
				exif.saveAttributes();
			} catch (IOException e) {
				throw new ZException(R.string.zx_illegalstate, "ZExif.save(" + path + ") => exif.saveAttributes()");
			}
		}
	}


	/**
	 * Get thumbnail from Exif data.
	 * @return Bitmap with thumbnail or NULL if not present
	 */
	public Bitmap getThumbnail() {
		// Stays null when no Exif is loaded, the file has no embedded thumbnail, or BitmapFactory
		// cannot decode the bytes.
		Bitmap thumbnail = null;
		byte[] data;

		if (mExif != null) {
		    data = null;
		    
		    if (mExif.hasThumbnail())
		    {
		    	data = mExif.getThumbnail();
		    }
		    
		    if (data != null)
		    {
		    	BitmapFactory.Options options = new BitmapFactory.Options();
		    	options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		    	thumbnail = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		    }
		}
		
		return thumbnail;
	}

	private String getAperture() {
		// For example "2.8" becomes "f/2.8".
		return (mExifAperture == null) ? null : "f/" +mExifAperture;
	}

	private String getExposureTime() {
        String retVal = null;
        
        if (mExifExposureTime != null)
        {
        	try
        	{
	        	// For example "0.004" is below 1, so 1/0.004 = 250 gives "1/250"; "2" is at least
	        	// 1 and gives "2.0".
	        	float m_exposure = Float.parseFloat(mExifExposureTime);
	        	if (m_exposure < 1) {
	                int saturation = Math.round(1.0f / (float) m_exposure);
	                retVal = "1/" + Integer.toString(saturation);
	            } else {
	                retVal = Float.toString((float) m_exposure);
	            }
        	}
        	catch (NumberFormatException ex)
        	{
        		/* Leave null */
        	}
        }
        
        return retVal;
	}

	private String getIso() {
		// ISO is passed through unchanged, already trimmed by load().
		return (mExifIso == null) ? null : mExifIso;
	}

	private String getFocalLength() {
		String result = null;
		
		if (mExifFocalLength != null) {
			/* Split by slash and compute final value */
			String[] parts = mExifFocalLength.split("/");
			// Defaults make a value without a slash read as a whole number: "50" gives 50/1 =
			// "50.0", while "35/10" gives 3.5 = "3.5". Locale.ENGLISH keeps the dot as decimal
			// separator.
			float lenum = 0.0f, lenom = 1.0f;
			float dec;

			try {
				if (parts[0] != null)
					lenum = Float.parseFloat(parts[0]);
				if (parts.length > 1 && parts[1] != null)
					lenom = Float.parseFloat(parts[1]);
				dec = lenum / lenom;
				// A zero result leaves the value null, so no focal length is shown.
				if (dec == 0.0f) {
					/* Zero focal length is left null */
				}
				else
					result = String.format(Locale.ENGLISH, "%.1f", dec);
			}
			catch (NumberFormatException e) {
				/* Leave null */
			}
		}
        
		return result;
	}

	private String getDatetime() {
		String result;
		
		if (mExifDatetime == null)
			result = null;
		else
		{
			/* Split date and time components */
			String[] parts = mExifDatetime.split(" ");
			// A value without a space is returned as is; with more than one space, parts after the
			// second are dropped. "YYYY:MM:DD hh:mm:ss" becomes "YYYY-MM-DD hh:mm:ss", with only
			// the date colons replaced.
			if (parts.length < 2)
			{
				result = mExifDatetime;
			}
			else
			{
				String date = parts[0];
				String time = parts[1];

				/* Convert date components separator */
				date = date.replace(":", "-");
				
				result = date + " " + time;
			}
		}
		
		return result;
	}


	/**
	 * Get device model name from EXIF data
	 *
	 * @return Device model name
	 */
	private String getModel() {
		String result;
		
		if (mExifModel == null)
			result = null;
		else
		{
			String model = mExifModel;

			// Only the first word of the make is compared, case-sensitively: with make "Acme
			// Corp", model "Acme X1" is kept, while "Z100" becomes "Acme Z100", as would "ACME X1"
			// become "Acme ACME X1".
			if (mExifMake != null)
			{
				/* Split make and compare */
				String make = mExifMake.split(" ")[0];

				if (model.length() < make.length())
				{
					/* Model contains string shorter than make (add make) */
					model = make + " " + model;
				}
				else
				{
					/* Extract substring of model */
					String match = model.substring(0, make.length());

					if (make.equals(match) == false)
					{
						/* Model doesn't contain expected make (add make) */
						model = make + " " + model;
					}
				}
			}

			result = model;
		}
		
		return result;
	}
	

	/**
	 * Get orientation from EXIF data
	 *
	 * @return Orientation
	 */
	private int getOrientation() {
		// 0 stands for an absent tag.
		if (mExifOrientation == null) return 0;
		return Integer.parseInt(mExifOrientation);
	} 


    public void setOrientation(int orientation) {
        mOrientation = orientation;

        // Keeps the raw tag in step so that save() writes the new value.
        mExifOrientation = Integer.toString(mOrientation);
    }
	
}
