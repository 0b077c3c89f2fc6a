package com.galronor.android.library.photostudio.io;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.img.ImageInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Abstract implementation of file (or more precisely, image) data.
 */
public abstract class FileData
{
	public FileData parent;
	public boolean isDir;
	public boolean isImage;
	public String name;
	public int orientation = 0;
	public long timestamp;

	/** Index for sorting files into original sequence. */
	public int pos;
	/** Cached ImageInfo. */
	public ImageInfo info;

	/** Downloader should start image download. */
	public boolean downloadingFile;
	/** Downloader should start thumb download. */
	public boolean downloadingThumb;
	/** If this is a directory, the number of files inside. */
	public int childCount;

	/** Full image file on local filesystem (may be same as thumbFile). */
	protected File backingFile;
	/** Thumb file on local filesystem (may be same as backingFile). */
	protected File thumbFile;

	public FileData(FileData parent, String name, boolean isDir, long timestamp, File backingFile, File thumbFile)
	{
		this.parent = parent;
		this.name = name;
		this.isDir = isDir;
		// isImage starts as the opposite of isDir. Subclasses may refine it.
		this.isImage = !isDir;
		this.timestamp = timestamp;
		this.backingFile = backingFile;
		this.thumbFile = thumbFile;
	}

	public boolean isMissing()
	{
		// An entry with no backing file counts as missing, e.g. after doRm clears it.
		return backingFile == null;
	}

	/** Get URI of data, null if there is no backing file. */
	public Uri getUri()
	{
		if (backingFile == null)
			return null;

		return Uri.fromFile(backingFile);
	}

	/** Get absolute path of data. */
	public String getLocalPath()
	{
		if (backingFile == null)
			return null;

		return backingFile.getAbsolutePath();
	}

	/** Returns url to share. */
	public String getShareUri()
	{
		return null;
	}

	public static SimpleFileData fromPath(String path)
	{
		if (path == null)
			return null;

		File f = new File(path);
		if (!f.exists() || f.isDirectory())
			return null;

		return new SimpleFileData(f);
	}

	public static FileData fromUri(Uri uri)
	{
		if (uri == null)
			return null;

		String path = null;
		// Any other scheme leaves path null, and fromPath then returns null.
		if (uri.getScheme().equals("file"))
			path = uri.getPath();
		else if (uri.getScheme().equals("content"))
		{
			// Any gallery lookup failure counts as no path. An unreadable path also falls back to
			// copying the content.
			try { path = getPathFromGallery(uri); } catch (Throwable xc) { }
			if ((path == null || !(new File(path)).canRead()))
				path = getPathFromTmp(uri);
		}

		return FileData.fromPath(path);
	}

	/** Extracts file path from gallery, null on fail. */
	private static String getPathFromGallery(Uri uri)
	{
		ContentResolver cr = Globals.ctx.getContentResolver();

		String[] ids   = new String[]{"_data"};
		Cursor   cur   = cr.query(uri, ids, null, null, null);
		if (cur == null)
			return null;
		if (!cur.moveToFirst())
		{
			cur.close();
			return null;
		}

		String ret = cur.getString(0);
		cur.close();
		// An empty column value is treated as no path.
		return ret.isEmpty() ? null : ret;
	}

	/** Copies uri content to tmp folder and returns data from this temporary copy. */
	private static String getPathFromTmp(Uri uri)
	{
		InputStream  in  = null;
		OutputStream out = null;
		String ret;

		try
		{
			in  = Globals.ctx.getContentResolver().openInputStream(uri);

			File dir = new File(FileUtils.getStorageRoot(), "tmp");
			dir.mkdirs();

			// The name is fixed, so each call overwrites the previous copy. Its cache entry is
			// invalidated first so a stale image is not reused.
			File tmp = new File(dir, "content_uri");
			ret = tmp.getAbsolutePath();
			Globals.imageCache.invalidate(ret);
			out = new FileOutputStream(tmp);

			byte[] buff = new byte[8192];
			// The loop stops when read returns -1 at end of stream, and also on 0.
			for (int i; (i = in.read(buff)) > 0;)
				out.write(buff, 0, i);
		}
		catch (Exception xc)
		{
			// On failure, null is returned even if part of the file was written.
			return null;
		}
		finally
		{
			if (in != null) try{in.close();} catch (Exception ignored){}
			if (out != null) try{out.close();} catch (Exception ignored){}
		}

		return ret;
	}

	/**
	 * This overloads equals and does not override Object.equals(Object).
	 */
	public abstract boolean equals(FileData data);

	/** Trivial filedata implementation. */
	public static class SimpleFileData extends FileData
	{

		public SimpleFileData(File data)
		{
			super(null, data.getName(), data.isDirectory(), data.lastModified(), data, data);
		}

		@Override
		public boolean equals(FileData data)
		{
			// Only SimpleFileData instances compare equal, by backing file. Two entries without
			// backing files are equal.
			if (data == null)
				return false;
			if (!(data instanceof SimpleFileData))
				return false;

			if (backingFile == null)
				return (data.backingFile == null);

			if (data.backingFile == null)
				return false;

			return backingFile.equals(data.backingFile);
		}
	}
}
