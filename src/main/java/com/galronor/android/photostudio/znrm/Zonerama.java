/*
 * Plain data holders for the service's tabs, albums and photos, plus parsing of its timestamps.
 * Entity carries the shared fields; Dir adds a photo count and type; Tab and Album extend Dir;
 * Photo adds size, MD5, orientation and a License of four flags.
 */
package com.galronor.android.photostudio.znrm;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Zonerama
{
	/**
	 * Common attributes of Zonerama entities
	 */
	public static abstract class Entity
	{
		/**
		 * Entity ID
		 */
		public String id;
		public String url;
		public String desc;
		/**
		 * URL pattern used to get image
		 */
		public String urlPattern;
		public long timestamp;
		public String name;
		public int pos = 0;
		/**
		 * Returns the name, which is null until it is set.
		 */
		public String toString()
		{
			return name;
		}
	}

	/**
	 * Generic dir
	 */
	public static class Dir extends Entity
	{
		public int photos;
		public  int type;
	}

	/**
	 * Entity tab
	 */
	public static class Tab extends Dir
	{
		public boolean cloud = false;
	}

	/**
	 * Entity album
	 */
	public static class Album extends Dir
	{
		public String tabId;
	}

	/**
	 * Entity photo
	 */
	public static class Photo extends Entity
	{
		public int orientation;
		public License license = new License();
		public long
			size,
			dataTimestamp;
		public String md5;
		public String urlImage;
	}
	
	public static class License
	{
		public boolean cc, modify, download, commercial;
	}
	
	/**
	 * Returns 0 for null, for text shorter than the 19 characters the pattern produces, or for
	 * text that does not parse. Characters after the seconds are ignored because parse reads only
	 * from the start. The result is milliseconds in the device's default time zone, shifted by
	 * ZnrmConnection.mTimeOffset.
	 */
	public static long getTimestamp(String s)
	{
		if (s == null)
			return 0;
		
		if (s.length() < 19)
			return 0;
		
		try
		{
			return dateFormatSeconds.parse(s).getTime() + ZnrmConnection.mTimeOffset;
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	private static final SimpleDateFormat dateFormatSeconds = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);

}
