/*
 * Reads and writes one image's EXIF data through ExifInterfaceEx. load reads a file's tags, keeps
 * selected tag objects in the mTag fields and turns them into display strings in the public
 * fields. The setters edit those kept tags, or build new ones, before save writes them back. Every
 * save stamps the current date-time and the software tag. A file that already had tags gets only
 * its EXIF rewritten, while one without is decoded and re-encoded as JPEG with a new thumbnail.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.exif.ExifInterfaceEx;
import com.galronor.android.library.photostudio.exif.ExifTag;
import com.galronor.android.library.photostudio.exif.Rational;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ExifEx
{
	/**
	 * Thumbnail bounding box; setThumbnail fits the image's aspect ratio inside 160 by 120.
	 */
	static int EXIF21_THUMBNAIL_WIDTH=160;
	static int EXIF21_THUMBNAIL_HEIGHT=120;
	
	static String VALUE_SOFTWARE="Zoner Photo Studio for Android";

	/**
	 * Set only by load, and hasExif tests it, so hasExif is false on a fresh object.
	 */
	private List<ExifTag>		mTags=null;
	private ExifTag				mTagAperture=null;
	private ExifTag				mTagExposureTime=null;
	private ExifTag				mTagIso=null;
	private ExifTag				mTagFocalLength=null;
	private ExifTag				mTagDatetime=null;
	private ExifTag				mTagDatetimeOriginal=null;
	private ExifTag				mTagDatetimeDigitized=null;
	private ExifTag				mTagMake=null;
	private ExifTag				mTagModel=null;
	private ExifTag				mTagOrientation=null;
		
	public String	mAperture=null;
	public String	mExposureTime=null;
	public String	mIso=null;
	public String	mFocalLength=null;
	public String	mDatetime=null;
	public String	mDatetimeOriginal=null;
	public String	mDatetimeDigitized=null;
	public String	mModel=null;
	public int		mOrientation=0;

	private ExifInterfaceEx	mExifInterface=new ExifInterfaceEx();

	static
	{
		new ExifEx();
	}

	public boolean hasExif()
	{
		return(mTags!=null);
	}
	
	/**
	 * An IOException while reading becomes a not-found error. Each getter after it stores the tag
	 * it found in its mTag field, which is how the setters later change an existing tag in place.
	 */
	public void load(String path) throws ZImgException
	{
		// load exif
		try
		{
			mExifInterface.readExif(path);
		}
		catch (IOException e)
		{
			throw new ZImgException(R.string.zx_filenotfound, "ZExif.load(" + path + ") => new ExifInterface()");
		}
		
		// parse exif
		mTags=mExifInterface.getAllTags();
		mAperture=getAperture();
		mExposureTime=getExposureTime();
		mIso=getIso();
		mFocalLength=getFocalLength();
		mDatetime=getDatetime();
		mDatetimeOriginal=getDatatimeOriginal();
		mDatetimeDigitized=getDatatimeDigitized();
		mModel=getModel();
		mOrientation=getOrientation();
	}

	/**
	 * hasExif is read before any tag is set, to choose between rewriting the EXIF block and
	 * re-encoding the image. In the second branch the file's last-modified time is read for the
	 * original date-time before save(bmp, path, 90) rewrites the file and so changes that time.
	 */
	public void save(String path) throws ZImgException
	{
		boolean hasExif=hasExif();

		// always change software tag and datetime
		setDatetime(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ENGLISH).format(new Date(System.currentTimeMillis())));
		setSoftware(VALUE_SOFTWARE);

		// file has exif already
		if (hasExif)
		{
			try
			{
				mExifInterface.forceRewriteExif(path);
			}
			catch (IOException e)
			{
				throw new ZImgException(R.string.zx_illegalstate, "ExifEx.save(" + path + ") => ExifInterfaceEx.forceRewriteExif()");
			}
		}
		else // file has no exif yet
		{
			// load bitmap from file
			Bitmap bmp=ImageFactory.load(path);

			// change datetime original (if none yet)
			setDatetimeOriginal(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ENGLISH).format(new File(path).lastModified()));

			// save bitmap to file with exif
			save(bmp, path, 90);
		}
	}

	/**
	 * The old thumbnail is cleared first, so when setThumbnail skips a small image the written
	 * file carries no thumbnail at all. A write IOException maps to illegal state and an
	 * IllegalArgumentException to invalid argument.
	 */
	public void save(Bitmap bmp, String path, int jpgQuality) throws ZImgException
	{
		// set thumbnail
		mExifInterface.clearThumbnail();
		setThumbnail(bmp);

		// change software tag and datetime (Datetime also changed in save(path) but better here because of higher gramularity)
		setDatetime(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ENGLISH).format(new Date(System.currentTimeMillis())));
		setSoftware(VALUE_SOFTWARE);

		// save bitmap to file with exif
		try
		{
			mExifInterface.writeExif(bmp, path, jpgQuality);
		}
		catch (IOException e)
		{
			throw new ZImgException(R.string.zx_illegalstate, "ExifEx.save(" + path + ") => ExifInterfaceEx.writeExif()");
		}
		catch (IllegalArgumentException e)
		{
			throw new ZImgException(R.string.zx_invalidargument, "ExifEx.save(" + path + ") => ExifInterfaceEx.writeExif()");
		}
	}
	
	/**
	 * A decoded thumbnail is counted in BitmapMemory so the caller can release it with
	 * BitmapMemory.free and keep the debug tally balanced; a null result is passed through
	 * uncounted.
	 */
	public Bitmap getThumbnail()
	{
		Bitmap bmp=mExifInterface.getThumbnailBitmap();
		if (bmp!=null)
		{
			BitmapMemory.add(bmp.getByteCount(), "ExifEx.getThumbnail()");
		}
		return(bmp);
	}

	/**
	 * Reuses the tag kept by load when there is one, otherwise builds one. If buildTag gives null,
	 * nothing is written and mOrientation keeps its old value; setDatetime and setDatetimeOriginal
	 * follow the same pattern.
	 */
	public void setOrientation(int orientation)
	{
		if (mTagOrientation==null)
		{
			mTagOrientation=mExifInterface.buildTag(ExifInterfaceEx.TAG_ORIENTATION, Integer.valueOf(orientation));
		}
		else
		{
			mTagOrientation.setValue(orientation);
		}

		if (mTagOrientation!=null)
		{
			mExifInterface.setTag(mTagOrientation);
			mOrientation=orientation;
		}
	}

	public void setDatetime(String datetime)
	{
		if (mTagDatetime==null)
		{
			mTagDatetime=mExifInterface.buildTag(ExifInterfaceEx.TAG_DATE_TIME, datetime);
		}
		else
		{
			mTagDatetime.setValue(datetime);
		}

		if (mTagDatetime!=null)
		{
			mExifInterface.setTag(mTagDatetime);
			mDatetime=datetime;
		}
	}

	public void setDatetimeOriginal(String datetimeOriginal)
	{
		if (mTagDatetimeOriginal==null)
		{
			mTagDatetimeOriginal=mExifInterface.buildTag(ExifInterfaceEx.TAG_DATE_TIME_ORIGINAL, datetimeOriginal);
		}
		else
		{
			mTagDatetimeOriginal.setValue(datetimeOriginal);
		}

		if (mTagDatetimeOriginal!=null)
		{
			mExifInterface.setTag(mTagDatetimeOriginal);
			mDatetimeOriginal=datetimeOriginal;
		}
	}

	/**
	 * No tag is kept here, so each call builds a fresh one and hands it to setTag.
	 */
	public void setSoftware(String software)
	{
		ExifTag et=mExifInterface.buildTag(ExifInterfaceEx.TAG_SOFTWARE, software);
		mExifInterface.setTag(et);
	}

	private ExifTag getTag(int tagId)
	{
		return mExifInterface.getTag(tagId);
	}

	/**
	 * A rational is divided out, so 28/10 gives f/2.8. A zero denominator or a zero result gives
	 * null; other data types are shown as their trimmed raw string.
	 */
	private String getAperture()
	{
		mTagAperture=getTag(ExifInterfaceEx.TAG_F_NUMBER);
		if (mTagAperture==null) return(null);

		short type=mTagAperture.getDataType();
		if (type==5||type==10) // rational or signed rational
		{
			Rational value=mTagAperture.getValueAsRational(0);
			float nominator=value.getNumerator();
			float denominator=value.getDenominator();
			float aperture=(denominator!=0 ? nominator/denominator : 0);
			if (aperture==0)
				return(null);
			else
				return(String.format(Locale.ENGLISH, "f/%.1f", aperture));
		}
		else
		{
			return(mTagAperture.forceGetValueAsString().trim());		
		}
	}

	/**
	 * Times under a second are shown as a reciprocal: 1/250 is 0.004, and round(1/0.004) gives
	 * 1/250. A value of 2/1 gives 2.0 through Float.toString.
	 */
	private String getExposureTime()
	{
		mTagExposureTime=getTag(ExifInterfaceEx.TAG_EXPOSURE_TIME);
		if (mTagExposureTime==null) return(null);

		short type=mTagExposureTime.getDataType();
		if (type==5||type==10) // rational or signed rational
		{
			Rational value=mTagExposureTime.getValueAsRational(0);
			float nominator=value.getNumerator();
			float denominator=value.getDenominator();
			float exposureTime=(denominator!=0 ? nominator/denominator : 0);
			if (exposureTime==0)
				return(null);
			else if (exposureTime<1)
				return("1/" + Integer.toString(Math.round(1/exposureTime)));
			else
				return(Float.toString(exposureTime));
		}
		else
		{
			return(mTagExposureTime.forceGetValueAsString().trim());
		}
	}

	private String getIso()
	{
		mTagIso=getTag(ExifInterfaceEx.TAG_ISO_SPEED_RATINGS);
		if (mTagIso==null) return(null);

		return(mTagIso.forceGetValueAsString().trim());
	}

	/**
	 * 50/1 gives 50.0, while zero or a zero denominator gives null.
	 */
	private String getFocalLength()
	{
		mTagFocalLength=getTag(ExifInterfaceEx.TAG_FOCAL_LENGTH);
		if (mTagFocalLength==null) return(null);

		short type=mTagFocalLength.getDataType();
		if (type==5||type==10) // rational or signed rational
		{
			Rational value=mTagFocalLength.getValueAsRational(0);
			float nominator=value.getNumerator();
			float denominator=value.getDenominator();
			float focalLength=(denominator!=0 ? nominator/denominator : 0);
			if (focalLength==0)
				return null;
			else
				return(String.format(Locale.ENGLISH, "%.1f", focalLength));
		}
		else
		{
			return(mTagFocalLength.forceGetValueAsString().trim());
		}
	}

	private String getDatetime()
	{
		mTagDatetime=getTag(ExifInterfaceEx.TAG_DATE_TIME);
		if (mTagDatetime==null) return(null);

		return(mTagDatetime.forceGetValueAsString().trim());
	}

	private String getDatatimeOriginal()
	{
		mTagDatetimeOriginal=getTag(ExifInterfaceEx.TAG_DATE_TIME_ORIGINAL);
		if (mTagDatetimeOriginal==null) return(null);

		return(mTagDatetimeOriginal.forceGetValueAsString().trim());
	}

	private String getDatatimeDigitized()
	{
		mTagDatetimeDigitized=getTag(ExifInterfaceEx.TAG_DATE_TIME_DIGITIZED);
		if (mTagDatetimeDigitized==null) return(null);

		return(mTagDatetimeDigitized.forceGetValueAsString().trim());
	}

	/**
	 * Puts the first word of the make in front of the model unless the model already starts with
	 * it: make ABC Corp with model X1 gives ABC X1, and make ABC with model ABC X1 stays ABC X1. A
	 * model shorter than that word always gets the prefix, which also keeps substring in range. A
	 * make alone is returned as is, and neither tag gives null.
	 */
	private String getModel()
	{
		mTagMake=getTag(ExifInterfaceEx.TAG_MAKE);
		mTagModel=getTag(ExifInterfaceEx.TAG_MODEL);
		if (mTagMake==null&&mTagModel==null) return(null);

		String make=null;
		if (mTagMake!=null) make=mTagMake.forceGetValueAsString().trim();

		String model=null;
		if (mTagModel!=null) model=mTagModel.forceGetValueAsString().trim();

		if (make!=null)
		{
			if (model==null)
			{
				return(make);
			}
			else
			{
				String l = make.split(" ")[0];
				if (model.length()<l.length())
				{
					model=l + " " + model;
				}
				else
				{
					String r = model.substring(0, l.length());
					if (!l.equals(r)) model=l + " " + model;
				}
			}
		}
		
		return(model);
	}

	/**
	 * Gives 0 when the tag is absent, otherwise the tag's first value as stored.
	 */
	private int getOrientation()
	{
		mTagOrientation=getTag(ExifInterfaceEx.TAG_ORIENTATION);
		if (mTagOrientation==null) return(0);

		return mTagOrientation.getValueAsInt(0);
	}

	/**
	 * Fits the source inside 160 by 120 keeping its aspect ratio: 4000x3000 gives 160x120. For
	 * 3000x4000 the first height is 213, too tall, so the height becomes 120 and the width
	 * round(120*0.75)=90. A source narrower than the computed width, such as 100x75, would need
	 * upscaling, so no thumbnail is set.
	 */
	private void setThumbnail(Bitmap bmp) throws ZImgException
	{
		// calculate thumbnail dimensions
		int srcW=bmp.getWidth();
		int srcH=bmp.getHeight();
		float ar=((float)srcW)/srcH;
		int dstW=EXIF21_THUMBNAIL_WIDTH;
		int dstH=Math.round(dstW/ar);
		if (dstH>EXIF21_THUMBNAIL_HEIGHT)
		{
			dstH=EXIF21_THUMBNAIL_HEIGHT;
			dstW=Math.round(dstH*ar);
		}

		// alloc thumbnail bitmap
		Bitmap tmb;
		try
		{
			tmb=Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888);
		}
		catch (OutOfMemoryError e)
		{
			throw new ZImgException(R.string.ze_oom, "ExifEx.setThumbnail() => Bitmap.createBitmap(" + dstW + ", " + dstH + ")");
		}
		catch (IllegalArgumentException e)
		{
			throw new ZImgException(R.string.zx_invalidargument, "ExifEx.setThumbnail() => Bitmap.createBitmap(" + dstW + ", " + dstH + ")");
		}

		// fill thumbnail bitmap
		if (dstW>srcW)  // do not upscale; no thumbnail is set then
		{
			tmb.recycle();
			return;
		}
		else
		{
			// Both buffers start at offset 0 and use their own row strides. On a failed status the
			// temporary bitmap is recycled before throwing, so it is not left allocated.
			int s=Zpp.downSample(bmp, 0, bmp.getRowBytes(), srcW, srcH, tmb, 0, tmb.getRowBytes(), dstW, dstH);
			if (TSts.failed(s))
			{
				tmb.recycle();
				throw new ZImgException(R.string.zx_illegalstate, s, "ExifEx.setThumbnail() => Zpp.downSample()");
			}
		}
		
		// set bitmap
		mExifInterface.setCompressedThumbnail(tmb);

		// The thumbnail is held as JPEG bytes from here on, so the bitmap is freed.
		tmb.recycle();
	}
}
