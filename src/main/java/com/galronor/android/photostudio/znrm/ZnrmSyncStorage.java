/*
 * Keeps a local SQLite record of photos already synchronised, so the app can tell whether a file
 * changed since it was stored. load opens or creates the database file and must run before any
 * other method, because each one uses the shared db handle; close releases it. mobile_photos holds
 * one row per id with path, MD5 hash, timestamp and size, and isSynchronized compares a file's
 * length and modification time against that row. When add meets an id that is already stored, the
 * new path is recorded in mobile_photos_dup next to the first path, and getDuplicate,
 * removeDuplicate and pruneDuplicates read and trim that table.
 */
package com.galronor.android.photostudio.znrm;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.photostudio.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class ZnrmSyncStorage
{
	/**
	 * One row of either table; for a row read by getDuplicate, path is the duplicate's own path,
	 * not the original one.
	 */
	public class SyncPhoto
	{
		String path;
		String hash;
		long timestamp;
		long size;
		String id;

		SyncPhoto(String rid, String rpath, String rhash, long rtimestamp, long rsize)
		{
			path = rpath;
			hash = rhash;
			timestamp = rtimestamp;
			size = rsize;
			id = rid;
		}
	}
	
	private SQLiteDatabase db = null;
	
	//Public API:
	
	public void load(File file) throws ZException
	{
		dbOpen(file);
	}
	
	public void close()
	{
		// Errors are swallowed, including a call made before load while db is still null, so
		// closing never throws.
		try
		{
			db.close();
		}
		catch (Throwable e)
		{
			//nop
		}
	}
	
	public List<SyncPhoto> getSyncedPhotos() throws ZException
	{
		List<SyncPhoto> result;
		Cursor c = null;
		
		try
		{
			result = new ArrayList<SyncPhoto>();			
			// An empty table gives an empty list, never null.
			c = db.rawQuery("SELECT id, path, hash, timestamp, size FROM mobile_photos", null);
			while (c.moveToNext())
				result.add(new SyncPhoto(c.getString(0), c.getString(1), c.getString(2), c.getLong(3), c.getLong(4)));
		}
		catch (Throwable t)
		{
			throw new ZException(R.string.ze_db, t);
		}
		finally
		{
			if (c != null) c.close();
		}
		
		return result; 
	}
	
	public static String getHash(File f) throws ZException
	{
		MessageDigest md;
		try
		{
			md = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new ZException(R.string.de_internal, e);
		}
		
		try
		{
			FileInputStream is = new FileInputStream(f);
			try
			{
				byte[] buffer = new byte[8192];
				int read;
				while ((read = is.read(buffer)) > 0) md.update(buffer, 0, read);
			}
			finally
			{
				is.close();
			}
		}
		catch (Exception e)
		{
			// Any failure to open, read or close the file, including a missing file, is reported
			// with de_read.
			throw new ZException(R.string.de_read, e);
		}
		
		// %032x pads to 32 digits because BigInteger drops leading zero bytes; a digest starting
		// with byte 0x0f would otherwise print only 31 digits.
		return String.format("%032x", new BigInteger(1, md.digest()));
	}	
	
	public void add(String id, String path, long size, long timestamp, String hash) throws ZException
	{
		try
		{
			// The insert fails with a constraint error when, for example, the id already exists,
			// since id is the primary key of mobile_photos.
			db.execSQL("INSERT INTO mobile_photos (id, path, hash, timestamp, size) VALUES (?, ?, ?, ?, ?)", new Object[] { id, path, hash, timestamp, size });
		}
		catch (Throwable t)
		{
			// On a constraint error the photo is not stored again; the stored path for the same id
			// is looked up and the new path goes into mobile_photos_dup with it as orig_path. Path
			// is the key of that table, so INSERT OR REPLACE overwrites an earlier entry for the
			// same duplicate path. If no row has the id, the IllegalStateException comes back as a
			// ZException.
			if (t instanceof SQLiteConstraintException)
			{
				Cursor c = null;
				try
				{
					c = db.rawQuery("SELECT path FROM mobile_photos WHERE id=?", new String[] { id });
					if (!c.moveToFirst()) throw new IllegalStateException("No photo of id " + id);
					String orig = c.getString(0);
					
					db.execSQL("INSERT OR REPLACE INTO mobile_photos_dup (id, path, orig_path, hash, timestamp, size) VALUES (?, ?, ?, ?, ?, ?)", new Object[] { id, path, orig, hash, timestamp, size });
				}
				catch (Throwable t2)
				{
					throw new ZException(R.string.ze_db, t2);
				}
				finally
				{
					if (c != null) c.close();
				}
			}
			else
			{
				// Other failures are rethrown as ZException with ze_db.
				throw new ZException(R.string.ze_db, t);
			}
		}
	}
	
	public void delete(String id)
	{
		try
		{
			// Failures are ignored, and an unknown id deletes nothing; rows in mobile_photos_dup
			// with this id stay in place.
			db.execSQL("DELETE FROM mobile_photos WHERE id=?", new Object[] { id });
		}
		catch (Throwable e)
		{
			//nop
		}
	}
	
	public void update(String id, String hash, long timestamp, long size) throws ZException
	{
		try
		{
			// Only hash, timestamp and size change and the path is kept; an unknown id matches no
			// row and raises no error.
			db.execSQL("UPDATE mobile_photos SET hash=?, timestamp=?, size=? WHERE id=?", new Object[] { hash, timestamp, size, id });
		}
		catch (Throwable t)
		{
			throw new ZException(R.string.ze_db, t);
		}
	}
	
	public SyncPhoto getDuplicate(String path) throws ZException
	{
		SyncPhoto result = null;
		Cursor c = null;
		try
		{
			c =  db.rawQuery("SELECT id, hash, timestamp, size FROM mobile_photos_dup WHERE path=?", new String[] { path });
			// Path is the key of mobile_photos_dup, so at most one row matches; the result stays
			// null when there is none.
			if (c.moveToFirst())
				result = new SyncPhoto(c.getString(0), path, c.getString(1), c.getLong(2), c.getLong(3));
		}
		catch (Throwable t)
		{
			throw new ZException(R.string.ze_db, t);
		}
		finally
		{
			if (c != null) c.close();
		}	
		return result;
	}
	
	public void removeDuplicate(String path) throws IOException
	{
		try
		{
			// Failures are ignored; an unknown path deletes nothing.
			db.execSQL("DELETE FROM mobile_photos_dup WHERE path=?", new Object[] { path });
		}
		catch (Throwable e)
		{
			//nop
		}
	}
	
	/**
	 * Drops each duplicate entry whose own file or original file is no longer on disk. A failed
	 * single delete is skipped, and any other database error ends the pass silently.
	 */
	public void pruneDuplicates()
	{
		Cursor c = null;
		try
		{
			c = db.rawQuery("SELECT path, orig_path FROM mobile_photos_dup", null);
			while (c.moveToNext())
			{
				String path = c.getString(0);
				String orig = c.getString(1);
				if (!(new File(path)).exists() || !(new File(orig)).exists())
				{
					try
					{
						db.execSQL("DELETE FROM mobile_photos_dup WHERE path=?", new Object[] { path });
					}
					catch (Throwable e2)
					{
						//nop
					}
				}
			}
		}
		catch (Throwable t)
		{
			//nop
		}
		finally
		{
			if (c != null) c.close();
		}
	}
	
	/**
	 * checks if given file has been stored in database
	 * @param file
	 * @return true if file matches the stored state
	 * @throws IOException
	 */
	public boolean isSynchronized(File file) throws IOException, ZException
	{
		// Paths are compared as text, so a row only matches if it was added with the same
		// canonical form of the path.
		String path = file.getCanonicalPath();
		boolean result = false;
		Cursor c = null;
		try
		{
			c = db.rawQuery("SELECT size, timestamp FROM mobile_photos WHERE path=?", new String[] { path });
			// Size and millisecond modification time must both equal the stored values; a missing
			// row gives false.
			result = c.moveToFirst() && (file.length() == c.getLong(0)) && (file.lastModified() == c.getLong(1));
		}
		catch (Throwable t)
		{
			throw new ZException(R.string.ze_db, t);
		}
		finally
		{
			if (c != null) c.close();
		} // try
		
		return result;
	}
		
	//private:
	
	private void dbOpen(File file) throws ZException
	{
		try
		{
			// A new file gets both tables and version 1. An existing file must already report
			// version 1, or dbUpgrade runs, and what it throws comes back as ZException ze_db.
			if (!file.exists())
			{
				db = SQLiteDatabase.openOrCreateDatabase(file, null);
				dbCreate();
			}
			else
			{
				db = SQLiteDatabase.openOrCreateDatabase(file, null);
				int version = db.getVersion();
				if (version != 1) dbUpgrade();
			}
		}
		catch (Throwable e)
		{
			throw new ZException(R.string.ze_db, e);
		}
	}
	
	private void dbCreate()
	{
		// mobile_photos is keyed by id, so one path per id; mobile_photos_dup is keyed by path, so
		// one duplicate entry per file. IF NOT EXISTS leaves tables that already exist untouched.
		db.execSQL("CREATE TABLE IF NOT EXISTS mobile_photos ("
			+ "id BIGINT UNSIGNED PRIMARY KEY NOT NULL, "
			+ "path TEXT NOT NULL, "
			+ "hash TEXT NOT NULL, "
			+ "timestamp BIGINT NOT NULL,"
			+ "size BIGINT NOT NULL)");

		db.execSQL("CREATE TABLE IF NOT EXISTS mobile_photos_dup ("
			+ "id BIGINT UNSIGNED NOT NULL, "
			+ "path TEXT PRIMARY KEY NOT NULL, "
			+ "orig_path TEXT NOT NULL, "
			+ "hash TEXT NOT NULL, "
			+ "timestamp BIGINT NOT NULL,"
			+ "size BIGINT NOT NULL)");
			
		// This is the version dbOpen checks on later opens.
		db.setVersion(1);
	}
	
	private void dbUpgrade()
	{
		throw new IllegalStateException("Upgrade not yet implemented");
	}
}
