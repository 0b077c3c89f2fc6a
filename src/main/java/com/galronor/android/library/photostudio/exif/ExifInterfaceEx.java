package com.galronor.android.library.photostudio.exif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.apache.commons.imaging.bytesource.ByteSource;
import org.apache.commons.imaging.formats.jpeg.JpegImageParser;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.JpegImageData;
import org.apache.commons.imaging.formats.tiff.TiffDirectory;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.TiffDirectoryConstants;
import org.apache.commons.imaging.formats.tiff.fieldtypes.AbstractFieldType;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputField;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The Exif data of a JPEG file: its tags and its compressed thumbnail. Read from a file, changed
 * tag by tag and written back, either into the same file or with a new image. Apache
 * commons-imaging parses and writes the TIFF structure in the JPEG's APP1 segment.
 *
 * A tag id holds the IFD in its high 16 bits and the TIFF tag number in the low 16 bits.
 */
public class ExifInterfaceEx
{
	private static final int IFD_0=0;
	private static final int IFD_1=1;
	private static final int IFD_EXIF=2;
	private static final int IFD_GPS=3;
	private static final int IFD_INTEROPERABILITY=4;

	public static final int TAG_MAKE=defineTag(IFD_0, 0x010F);
	public static final int TAG_MODEL=defineTag(IFD_0, 0x0110);
	public static final int TAG_ORIENTATION=defineTag(IFD_0, 0x0112);
	public static final int TAG_SOFTWARE=defineTag(IFD_0, 0x0131);
	public static final int TAG_DATE_TIME=defineTag(IFD_0, 0x0132);
	public static final int TAG_EXPOSURE_TIME=defineTag(IFD_EXIF, 0x829A);
	public static final int TAG_F_NUMBER=defineTag(IFD_EXIF, 0x829D);
	public static final int TAG_ISO_SPEED_RATINGS=defineTag(IFD_EXIF, 0x8827);
	public static final int TAG_DATE_TIME_ORIGINAL=defineTag(IFD_EXIF, 0x9003);
	public static final int TAG_DATE_TIME_DIGITIZED=defineTag(IFD_EXIF, 0x9004);
	public static final int TAG_FOCAL_LENGTH=defineTag(IFD_EXIF, 0x920A);

	// IFD1 tags that the writer makes itself from the thumbnail
	private static final int TAG_COMPRESSION=defineTag(IFD_1, 0x0103);
	private static final int TAG_JPEG_INTERCHANGE_FORMAT_LENGTH=defineTag(IFD_1, 0x0202);
	private static final int TAG_STRIP_BYTE_COUNTS=defineTag(IFD_1, 0x0117);

	private List<ExifTag>	mTags=new ArrayList<ExifTag>();
	private byte[]			mThumbnail=null;		// JPEG data of the thumbnail in IFD1
	private ByteOrder		mByteOrder=ByteOrder.BIG_ENDIAN;

	private static int defineTag(int ifd, int tagNumber)
	{
		return((ifd << 16) | tagNumber);
	}

	/**
	 * Replaces the tags and thumbnail with those of the file. A JPEG without Exif gives no tags; a
	 * file that is no JPEG, or cannot be read, throws.
	 */
	public void readExif(String path) throws IOException
	{
		mTags.clear();
		mThumbnail=null;

		TiffImageMetadata exif=new JpegImageParser().getExifMetadata(ByteSource.file(new File(path)), null);
		if (exif==null) return;

		mByteOrder=exif.contents.header.byteOrder;
		for (TiffDirectory dir : exif.contents.directories)
		{
			int ifd=getIfd(dir.type);
			if (ifd<0) continue;

			for (TiffField field : dir.getDirectoryEntries())
			{
				int tagId=defineTag(ifd, field.getTag());
				// offsets and sizes of sub-IFDs and thumbnail are rebuilt on writing
				if (field.getTagInfo().isOffset() || tagId==TAG_JPEG_INTERCHANGE_FORMAT_LENGTH || tagId==TAG_STRIP_BYTE_COUNTS)
					continue;
				mTags.add(new ExifTag(tagId, (short)field.getFieldType().getType(), (int)field.getCount(), field.getByteArrayValue(), mByteOrder));
			}
			if (ifd==IFD_1 && dir.getJpegImageData()!=null)
				mThumbnail=dir.getJpegImageData().getData();
		}
	}

	/**
	 * Writes the tags and thumbnail into the JPEG file in place; its image data stays as it is.
	 */
	public void forceRewriteExif(String path) throws IOException
	{
		write(Files.readAllBytes(new File(path).toPath()), path);
	}

	/**
	 * Writes the bitmap as a JPEG of the given quality (0-100) with the tags and thumbnail.
	 */
	public void writeExif(Bitmap bmp, String path, int quality) throws IOException
	{
		ByteArrayOutputStream jpeg=new ByteArrayOutputStream();
		if (!bmp.compress(Bitmap.CompressFormat.JPEG, quality, jpeg))
			throw new IOException("ExifInterfaceEx.writeExif(" + path + ") => Bitmap.compress()");
		write(jpeg.toByteArray(), path);
	}

	public void clearThumbnail()
	{
		mThumbnail=null;
	}

	/**
	 * Stores the bitmap as the JPEG thumbnail written with the Exif data.
	 */
	public boolean setCompressedThumbnail(Bitmap thumb)
	{
		ByteArrayOutputStream jpeg=new ByteArrayOutputStream();
		if (!thumb.compress(Bitmap.CompressFormat.JPEG, 90, jpeg)) return(false);
		mThumbnail=jpeg.toByteArray();
		return(true);
	}

	/**
	 * Null when there is no thumbnail.
	 */
	public Bitmap getThumbnailBitmap()
	{
		if (mThumbnail==null) return(null);
		return(BitmapFactory.decodeByteArray(mThumbnail, 0, mThumbnail.length));
	}

	/**
	 * Null when there are no tags.
	 */
	public List<ExifTag> getAllTags()
	{
		if (mTags.isEmpty()) return(null);
		return(new ArrayList<ExifTag>(mTags));
	}

	public ExifTag getTag(int tagId)
	{
		for (ExifTag tag : mTags)
			if (tag.getTagId()==tagId) return(tag);
		return(null);
	}

	/**
	 * Text of the tag, null when it is not present.
	 */
	public String getTagStringValue(int tagId)
	{
		ExifTag tag=getTag(tagId);
		return(tag==null ? null : tag.forceGetValueAsString());
	}

	/**
	 * A new tag of the type Exif gives it, holding value (an Integer or a String). Null for a tag
	 * this class does not define, or a value that does not fit its type.
	 */
	public ExifTag buildTag(int tagId, Object value)
	{
		short type;
		if (tagId==TAG_ORIENTATION || tagId==TAG_ISO_SPEED_RATINGS)
			type=ExifTag.TYPE_UNSIGNED_SHORT;
		else if (tagId==TAG_EXPOSURE_TIME || tagId==TAG_F_NUMBER || tagId==TAG_FOCAL_LENGTH)
			type=ExifTag.TYPE_UNSIGNED_RATIONAL;
		else if (tagId==TAG_MAKE || tagId==TAG_MODEL || tagId==TAG_SOFTWARE || tagId==TAG_DATE_TIME
				|| tagId==TAG_DATE_TIME_ORIGINAL || tagId==TAG_DATE_TIME_DIGITIZED)
			type=ExifTag.TYPE_ASCII;
		else
			return(null);

		ExifTag tag=new ExifTag(tagId, type, 0, new byte[0], mByteOrder);
		boolean set=false;
		if (value instanceof Integer)
			set=tag.setValue(((Integer)value).intValue());
		else if (value instanceof String)
			set=tag.setValue((String)value);
		return(set ? tag : null);
	}

	/**
	 * Puts the tag in place of the one with its id; returns the tag it replaced, or null.
	 */
	public ExifTag setTag(ExifTag tag)
	{
		for (int i=0; i<mTags.size(); i++)
			if (mTags.get(i).getTagId()==tag.getTagId())
				return(mTags.set(i, tag));
		mTags.add(tag);
		return(null);
	}

	// commons-imaging directory type -> IFD of the tag id; -1 for directories that are not kept
	private static int getIfd(int directoryType)
	{
		switch (directoryType)
		{
			case TiffDirectoryConstants.DIRECTORY_TYPE_ROOT:				return(IFD_0);
			case TiffDirectoryConstants.DIRECTORY_TYPE_SUB:				return(IFD_1);
			case TiffDirectoryConstants.DIRECTORY_TYPE_EXIF:				return(IFD_EXIF);
			case TiffDirectoryConstants.DIRECTORY_TYPE_GPS:				return(IFD_GPS);
			case TiffDirectoryConstants.DIRECTORY_TYPE_INTEROPERABILITY:	return(IFD_INTEROPERABILITY);
			default:														return(-1);
		}
	}

	private TiffOutputDirectory getDirectory(TiffOutputSet set, int ifd) throws IOException
	{
		switch (ifd)
		{
			case IFD_EXIF:
				return(set.getOrCreateExifDirectory());
			case IFD_GPS:
				return(set.getOrCreateGpsDirectory());
			case IFD_INTEROPERABILITY:
				set.getOrCreateExifDirectory();
				TiffOutputDirectory interop=set.getInteroperabilityDirectory();
				return(interop!=null ? interop : set.addInteroperabilityDirectory());
			case IFD_1:
				set.getOrCreateRootDirectory();
				TiffOutputDirectory dir=set.findDirectory(TiffDirectoryConstants.DIRECTORY_TYPE_SUB);
				if (dir==null)
				{
					dir=new TiffOutputDirectory(TiffDirectoryConstants.DIRECTORY_TYPE_SUB, mByteOrder);
					set.addDirectory(dir);
				}
				return(dir);
			default:
				return(set.getOrCreateRootDirectory());
		}
	}

	private void addField(TiffOutputSet set, ExifTag tag) throws IOException
	{
		TiffOutputDirectory dir=getDirectory(set, tag.getTagId() >> 16);
		int tagNumber=tag.getTagId() & 0xffff;
		AbstractFieldType type=AbstractFieldType.getFieldType(tag.getDataType());
		dir.removeField(tagNumber);
		dir.add(new TiffOutputField(tagNumber, new TagInfo("", tagNumber, type), type, tag.getComponentCount(), tag.getBytes(mByteOrder)));
	}

	private void write(byte[] jpeg, String path) throws IOException
	{
		TiffOutputSet set=new TiffOutputSet(mByteOrder);
		set.getOrCreateRootDirectory();
		for (ExifTag tag : mTags)
			addField(set, tag);
		if (mThumbnail!=null)
		{
			if (getTag(TAG_COMPRESSION)==null)
			{
				ExifTag compression=new ExifTag(TAG_COMPRESSION, ExifTag.TYPE_UNSIGNED_SHORT, 0, new byte[0], mByteOrder);
				compression.setValue(6);	// JPEG compressed thumbnail
				addField(set, compression);
			}
			getDirectory(set, IFD_1).setJpegImageData(new JpegImageData(0, mThumbnail.length, mThumbnail));
		}

		ByteArrayOutputStream out=new ByteArrayOutputStream();
		new ExifRewriter().updateExifMetadataLossless(jpeg, out, set);
		try (FileOutputStream file=new FileOutputStream(path))
		{
			out.writeTo(file);
		}
	}
}
