/*
 * Stores postcard data in a SQLite database and keeps each card's front image as a file named by
 * the card id in a "cards" directory under the storage root. The object is a reference-counted
 * singleton: the first getInstance opens, creates or upgrades the database, and the matching last
 * close shuts it. Three tables hold the data: addresses, postcards, and recipients, which links
 * postcards to addresses. A card with no bundle_id is unfinished. Once setBundle assigns one, the
 * card is unsent, and it counts as sent once a sent time is stored. Each createCard variant
 * inserts the row first and then writes the image, removing the row again if that fails.
 */
package com.galronor.android.library.photostudio.cards;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.img.ImageFactory;
import com.galronor.android.library.photostudio.img.PostcardFactory;
import com.galronor.android.library.photostudio.io.FileUtils;

import java.io.File;
import java.io.InputStream;

/**
 * Class wrapping a database used for persistent storage of data related to creating postcards.
 */
public class CardStorage
{
	// Class State
	
	private static CardStorage instance;
	/**
	 * Counts getInstance calls not yet matched by close; the database is opened when this goes
	 * from 0 to 1 and closed when it drops back to 0.
	 */
	private static int numReferences;
	
	/**
	 * Bind-argument arrays, one per statement, each sized to that statement's placeholder count;
	 * every call overwrites all slots before executing, so no value leaks from a previous call.
	 */
	private static final String[] sqlAddrInsertArgs = new String[7];
	private static final Object[] sqlAddrUpdateArgs = new Object[8];
	private static final Object[] sqlCardSetTextArgs = new Object[3];
	private static final Object[] sqlCardSetRecipientsArgs = new Object[2];
	private static final Object[] sqlCardSetOrderArgs = new Object[5];
	private static final Object[] sqlCardSetSentArgs = new Object[2];
	private static final Object[] sqlCardSetErrorArgs = new Object[2];
	private static final Object[] sqlCardSetTemplateArgs = new Object[2];
	
	/**
	 * Guards instance and numReferences, so opening and closing are decided by one thread at a
	 * time.
	 */
	private static final Object lock = new Object(); 
	
	
	// Instance State
	
	private File mStorageDir;
	/**
	 * Stays null until dbOpen succeeds; every query and update goes through this handle.
	 */
	private SQLiteDatabase db = null;
	
	
	// Construction / Destruction
	
	private CardStorage(File root)
	{
		mStorageDir = root;
	}
	
	/**
	 * Every successful call must be paired with one close. If dbOpen throws, instance is assigned
	 * but numReferences stays 0, so the next call retries the whole open.
	 */
	public static CardStorage getInstance() throws ZException
	{
		synchronized (lock)
		{
			if(numReferences == 0)
			{
				final File root = FileUtils.getStorageRoot();
				final File dir = new File(root, "cards");
				// The result is ignored because mkdirs also returns false when the directory
				// already exists; a real failure shows up when the database file is opened.
				dir.mkdirs();
				final File file = new File(dir, "storage.db");
				
				instance = new CardStorage(dir);
				instance.dbOpen(file);
			}
			
			++numReferences;
			return instance;
		}
	}
	
	/**
	 * Throws IllegalStateException when called more often than getInstance; errors while closing
	 * the database are swallowed.
	 */
	public void close()
	{
		synchronized (lock)
		{
			if (numReferences == 0)
				throw new IllegalStateException("All references already closed");
			
			if (--numReferences == 0)
			{
				try
				{
					db.close();
				}
				catch (final Throwable xcpt)
				{
					; // Intentionally ignored: Nothing really to do with it
				}
			}
		}
	}


	
	// Addresses
	
	public Address[] getAddresses(final boolean lastUsedOrder) throws ZException
	{
		// lastUsedOrder sorts by lasttime, newest first, otherwise by name alphabetically; the
		// array is sized from the row count and filled in cursor order, and any failure is
		// reported as a ze_db ZException.
		try
		{
			final Cursor cursor = db.rawQuery("SELECT id, name, name2, street, city, state, country, code, lasttime FROM addresses ORDER BY "
					+ (lastUsedOrder ? "lasttime DESC" : "name ASC"), null);
			
			final Address[] ret = new Address[cursor.getCount()];
			for(int pos = 0; cursor.moveToNext(); ++pos)
			{
				final Address addr = new Address
				(
						cursor.getInt(0), 
						cursor.getString(1), 
						cursor.getString(2),
						cursor.getString(3),
						cursor.getString(4),
						cursor.getString(5),
						cursor.getString(6),
						cursor.getString(7),
						cursor.getInt(8)
				);
				ret[pos] = addr;
			}
			
			cursor.close();
			return ret;
		}
		catch(final Throwable xcpt)
		{
			throw new ZException(R.string.ze_db, xcpt);
		}
	}
	
	public void saveAddress(final Address addr) throws ZException
	{
		// An id of 0 marks an address that has no row yet, since AUTOINCREMENT ids start at 1.
		if(addr.id == 0)
			addAddress(addr);
		else
			updateAddress(addr);
	}
	
	private void addAddress(final Address addr) throws ZException
	{
		try
		{
			sqlAddrInsertArgs[0] = addr.name;
			sqlAddrInsertArgs[1] = addr.name2;
			sqlAddrInsertArgs[2] = addr.street;
			sqlAddrInsertArgs[3] = addr.city;
			sqlAddrInsertArgs[4] = addr.state;
			sqlAddrInsertArgs[5] = addr.cc;
			sqlAddrInsertArgs[6] = addr.zip;
			
			// lasttime is not set here. name, name2, city, state, country and code are declared
			// NOT NULL, so a null field makes the insert fail and it surfaces as ZException.
			db.execSQL("INSERT INTO addresses (name, name2, street, city, state, country, code) VALUES (?,?,?,?,?,?,?)",  sqlAddrInsertArgs);
		}
		catch(final Throwable xcpt)
		{
			throw new ZException(R.string.ze_db, xcpt);
		}
	}
	
	private void updateAddress(final Address addr) throws ZException
	{
		try
		{
			{
				sqlAddrUpdateArgs[0] = addr.name;
				sqlAddrUpdateArgs[1] = addr.name2;
				sqlAddrUpdateArgs[2] = addr.street;
				sqlAddrUpdateArgs[3] = addr.city;
				sqlAddrUpdateArgs[4] = addr.state;
				sqlAddrUpdateArgs[5] = addr.cc;
				sqlAddrUpdateArgs[6] = addr.zip;
				// The id goes last because the WHERE placeholder follows the seven SET
				// placeholders.
				sqlAddrUpdateArgs[7] = addr.id;
			}
			
			
			db.execSQL("UPDATE addresses SET name=?, name2=?, street=?, city=?, state=?, country=?, code=? WHERE id = ?", sqlAddrUpdateArgs);
		}
		catch(final Throwable xcpt)
		{
			throw new ZException(R.string.ze_db, xcpt);
		}
	}
	
	public void deleteAddress(final Address addr) throws ZException
	{
		try
		{
			// Recipient rows that point at this address are left in place.
			db.execSQL("DELETE FROM addresses WHERE id=?", new Object[] { addr.id } );
		}
		catch(final Throwable xcpt)
		{
			throw new ZException(R.string.ze_db, xcpt);
		}
	}
	
	
	// Cards Access
	
	public Postcard[] getUnsentCards() throws ZException
	{
		// Unsent means setBundle has assigned a bundle but setSentTime has not yet stored a time.
		return getCards("WHERE sent IS NULL AND bundle_id IS NOT NULL");
	}
	
	public Postcard[] getSentCards() throws ZException
	{
		return getCards("WHERE sent IS NOT NULL ORDER BY sent DESC");
	}
	
	private Postcard[] getCards(final String whereClause) throws ZException
	{
		// whereClause is appended verbatim, so it may carry an ORDER BY. Column indexes are text
		// 1, font 2, order_id 3, sku 4, token 5, sent 6, error 7, template 8, paid 9, bundle_id
		// 10; the constructor receives paid (9) before template (8).
		final String sql = "SELECT id, text, font, order_id, order_sku, order_token, sent, error, template, paid, bundle_id FROM postcards " + whereClause;
		try
		{
			final Cursor cursor = db.rawQuery(sql, null);
			final Postcard[] ret = new Postcard[cursor.getCount()];
			for(int pos = 0; cursor.moveToNext(); ++pos)
			{
				final int id = cursor.getInt(0);
				// The image path is derived from the id alone; card 12 maps to the file "12" in
				// the cards directory.
				final File file = new File(mStorageDir, Long.toString(id));
				final Postcard card = new Postcard
				(
					id, 
					file.getAbsolutePath(), 
					cursor.getString(1), 
					cursor.getString(2),
					null,
					cursor.getString(3),
					cursor.getString(4),
					cursor.getString(5),
					cursor.getLong(6),
					cursor.getString(7),
					cursor.getString(9),
					cursor.getString(8),
					cursor.getString(10)
				);
				
				
				// Query the addresses
				final Cursor c2 = db.rawQuery("SELECT addresses.id, addresses.name, addresses.name2, addresses.street, addresses.city, addresses.state, addresses.country, addresses.code, addresses.lasttime, recipients.paid FROM recipients LEFT JOIN addresses ON recipients.address = addresses.id WHERE recipients.postcard = "+ card.id, null);
				// A second query per card fetches its recipients. The LEFT JOIN keeps a recipient
				// whose address row is gone, giving an Address with null fields. recipients.paid
				// (index 9) is selected but not passed to Address.
				card.addresses = new Address[c2.getCount()];
				for(int addr = 0; c2.moveToNext(); ++addr)
				{
					final Address adr = new Address
					(
						c2.getInt(0), 
						c2.getString(1), 
						c2.getString(2),
						c2.getString(3),
						c2.getString(4),
						c2.getString(5),
						c2.getString(6),
						c2.getString(7),
						c2.getInt(8)
					);
					
					card.addresses[addr] = adr;
				}
				c2.close();
				
				
				ret[pos] = card;
			}
			
			cursor.close();
			return ret;
		}
		catch(final Throwable xcpt)
		{
			throw new ZException(R.string.ze_db, xcpt);
		}
	}
	
	public Postcard[] getUnfinishedCards() throws ZException
	{
		try
		{
			// Unfinished cards have no bundle yet. Only text, font and template are loaded, so
			// order fields, sent and error stay null or 0 and addresses stays null.
			final Cursor cursor = db.rawQuery("SELECT id, text, font, template FROM postcards WHERE bundle_id IS NULL", null);
			final Postcard[] ret = new Postcard[cursor.getCount()];
			for(int pos = 0; cursor.moveToNext(); ++pos)
			{
				final int id = cursor.getInt(0);
				final File file = new File(mStorageDir, Long.toString(id));
				final Postcard card = new Postcard
				(
					id, 
					file.getAbsolutePath(), 
					cursor.getString(1), 
					cursor.getString(2),
					null,
					null,
					null,
					null,
					0,
					null,
					null,
					cursor.getString(3),
					null
				);
				
				ret[pos] = card;
			}
			
			cursor.close();
			return ret;
		}
		catch(final Throwable xcpt)
		{
			throw new ZException(R.string.ze_db, xcpt);
		}
	}

	/**
	 * Duplicates a card as a new row with a copy of src's image file and src's template id; text,
	 * font and recipients are not copied.
	 */
	public Postcard createCard(final Postcard src) throws ZException
	{
		int id;
		try
		{
			// The nullColumnHack "text" is required because no values are given and SQLite cannot
			// insert a row with no columns. insert returns -1 on failure, which the id check
			// catches.
			final long lid = db.insert("postcards", "text", null); 
			id = (int)lid;
		}
		catch(final Throwable xcpt)
		{
			throw new ZException(R.string.ze_db, xcpt);
		}
		if(id < 0)
			throw new ZException(R.string.ze_db);
		
		
		final Postcard card = new Postcard(id);
		try
		{
			final File srcFile = new File(mStorageDir, Long.toString(src.id));
			final File tgtFile = new File(mStorageDir, Long.toString(card.id));
			FileUtils.copyFileContents(srcFile, tgtFile);
			card.imagePath = tgtFile.getAbsolutePath();
			
			if(src.imageTemplateId != null)
				setTemplateId(card, src.imageTemplateId);
		}
		catch(final ZException xcpt)
		{
			try
			{
				// Removes the just-inserted row so a failed copy leaves no empty card behind; if
				// this delete also fails, its error replaces the original one.
				db.execSQL("DELETE from postcards WHERE id=?", new Object[] { Integer.valueOf(id) });
			}
			catch(final Throwable t2)
			{
				throw new ZException(R.string.ze_db, t2);
			}
			
			throw xcpt;
		}
		return card;
	}
	
	/**
	 * Creates a new card whose front is built from bmp and frame; the row is removed again if
	 * writing the image fails.
	 */
	public Postcard createCard(final Bitmap bmp, final CardFrames.CardFrame frame) throws ZException
	{
		int id;
		try
		{
			final long lid = db.insert("postcards", "text", null); 
			id = (int)lid;
		}
		catch(final Throwable xcpt)
		{
			throw new ZException(R.string.ze_db, xcpt);
		}
		if(id < 0)
			throw new ZException(R.string.ze_db);
		
		
		final Postcard card = new Postcard(id);
		try
		{
			setCardFront(card, bmp, frame);
		}
		catch(final ZException xcpt)
		{
			try
			{
				db.execSQL("DELETE from postcards WHERE id=?", new Object[] { Integer.valueOf(id) });
			}
			catch(final Throwable t2)
			{
				throw new ZException(R.string.ze_db, t2);
			}
			
			throw xcpt;
		}
		return card;
	}
	
	/**
	 * Creates a new card whose front and template id come from tmplt, with the same row rollback
	 * on failure.
	 */
	public Postcard createCard(final Templates.Template tmplt) throws ZException
	{
		int id;
		try
		{
			final long lid = db.insert("postcards", "text", null); 
			id = (int)lid;
		}
		catch(final Throwable xcpt)
		{
			throw new ZException(R.string.ze_db, xcpt);
		}
		if(id < 0)
			throw new ZException(R.string.ze_db);
		
		
		final Postcard card = new Postcard(id);
		try
		{
			setTemplate(card, tmplt);
		}
		catch(final ZException xcpt)
		{
			try
			{
				db.execSQL("DELETE from postcards WHERE id=?", new Object[] { Integer.valueOf(id) });
			}
			catch(final Throwable t2)
			{
				throw new ZException(R.string.ze_db, t2);
			}
			
			throw xcpt;
		}
		return card;
	}
	
	public void deleteCard(final Postcard card) throws ZException
	{
		try
		{
			// These steps run without a transaction. If deleting recipients fails, the postcard
			// row and image are already gone. The result of file.delete is ignored, so a missing
			// image is not an error.
			final Object[] args = new Object[] { Integer.valueOf(card.id) };
			db.execSQL("DELETE FROM postcards WHERE id=?", args);

			final File file = new File(mStorageDir, Long.toString(card.id));
			file.delete();
			
			db.execSQL("DELETE FROM recipients WHERE postcard=?", args);
		}
		catch(final Throwable xcpt)
		{
			throw new ZException(R.string.ze_db, xcpt);
		}
	}
	
	public void setCardFront(final Postcard card, final Bitmap img, final CardFrames.CardFrame frame) throws ZException
	{
		// Builds the card bitmap from img and frame, then writes it as JPEG at quality 90 to the
		// card's id file, replacing any earlier front; imagePath is set only after the save
		// returns.
		final Bitmap bmp = PostcardFactory.createPostcard(img, frame);
		
		final File file = new File(mStorageDir, Long.toString(card.id));
	    ImageFactory.save(bmp, file.getAbsolutePath(), Bitmap.CompressFormat.JPEG, 90);
		
		card.imagePath = file.getAbsolutePath();
	}
	
	public void setTemplate(final Postcard card, final Templates.Template template) throws ZException
	{
		try
		{
			// Copies the template's stream into the card's file. imagePath is set before the copy,
			// and any Exception becomes ze_io.
			final InputStream is = template.getStream(Globals.res);
			
			final File file = new File(mStorageDir, Long.toString(card.id));
			card.imagePath = file.getAbsolutePath();
			FileUtils.copyFileContents(is, file);
		}
		catch(final Exception xcpt)
		{
			throw new ZException(R.string.ze_io, xcpt);
		}
		
		// Kept outside the try so database failures keep the ze_db error rather than ze_io.
		setTemplateId(card, template.templateId);
	}
	
	private void setTemplateId(final Postcard card, final String templateId) throws ZException
	{
		// As in the other setters, the in-memory card is updated before the write, so a failed
		// write leaves the object ahead of its row.
		card.imageTemplateId = templateId;

		try
		{
			sqlCardSetTemplateArgs[0] = card.imageTemplateId;
			sqlCardSetTemplateArgs[1] = card.id;
			
			db.execSQL("UPDATE postcards SET template=? WHERE id = ?", sqlCardSetTemplateArgs);
		}
		catch(final Throwable t)
		{
			throw new ZException(R.string.ze_db, t);
		}
	}
	
	public void setCardText(final Postcard card, final String text, final String font) throws ZException
	{
		card.text = text;
		card.font = font;
		
		try
		{
			sqlCardSetTextArgs[0] = text;
			sqlCardSetTextArgs[1] = font;
			sqlCardSetTextArgs[2] = card.id;
			
			db.execSQL("UPDATE postcards SET text=?, font=? WHERE id = ?", sqlCardSetTextArgs);
		}
		catch(final Throwable t)
		{
			throw new ZException(R.string.ze_db, t);
		}
	}
	
	public void setBundle(final Postcard card, final Address[] addrs, final String bundleId) throws ZException
	{
		// Replaces the recipient set: old rows are deleted, one row per address is inserted, and
		// then bundle_id moves the card from unfinished to unsent. An empty addrs still sets the
		// bundle.
		card.addresses = addrs;
		card.bundleId = bundleId;
		
		
		// Store the addresses
		try
		{
			db.execSQL("DELETE FROM recipients WHERE postcard=?", new Object[] { Integer.valueOf(card.id) });
		}
		catch(final Throwable t2)
		{
			; // Intentionally ignored
		}
		
		for(final Address addr : addrs)
		{
			try
			{
				sqlCardSetRecipientsArgs[0] = card.id;
				sqlCardSetRecipientsArgs[1] = addr.id;
				
				// recipients has primary key (postcard, address), so an address listed twice in
				// addrs fails here and all of the card's recipients are removed, including the
				// ones deleted before the loop.
				db.execSQL("INSERT INTO recipients (postcard, address) VALUES (?,?)", sqlCardSetRecipientsArgs);
			}
			catch(final Throwable t)
			{
				try
				{
					db.execSQL("DELETE FROM recipients WHERE postcard=?", new Object[] { Integer.valueOf(card.id) });
				}
				catch(final Throwable t2)
				{
					; // Intentionally ignored: Original exception is being re-thrown
				}
				
				throw new ZException(R.string.ze_db, t);
			}
		}
		
		
		// Mark the card as belonging to the bundle
		try
		{
			db.execSQL("UPDATE postcards SET bundle_id=? WHERE id=?", new Object[] { card.bundleId, Integer.valueOf(card.id) });
		}
		catch(final Throwable t)
		{
			try
			{
				// Undoes the inserted recipients so a card without a bundle id has no recipient
				// rows.
				db.execSQL("DELETE FROM recipients WHERE postcard=?", new Object[] { Integer.valueOf(card.id) });
			}
			catch(final Throwable t2)
			{
				; // Intentionally ignored: Original exception is being re-thrown
			}
			
			throw new ZException(R.string.ze_db, t);
		}
	}
	
	public void setPurchaseInfo(final Postcard card, final String orderId, final String sku, final String purchaseToken, final String paid) throws ZException
	{
		card.orderId = orderId;
		card.sku = sku;
		card.purchaseToken = purchaseToken;
		card.paid = paid;
		
		try
		{
			sqlCardSetOrderArgs[0] = card.orderId;
			sqlCardSetOrderArgs[1] = card.sku;
			sqlCardSetOrderArgs[2] = card.purchaseToken;
			sqlCardSetOrderArgs[3] = card.paid;
			sqlCardSetOrderArgs[4] = card.id;
			
			// paid is stored as text alongside the order data; these values are read back only by
			// getUnsentCards and getSentCards.
			db.execSQL("UPDATE postcards SET order_id=?, order_sku=?, order_token=?, paid=? WHERE id = ?", sqlCardSetOrderArgs);
		}
		catch(final Throwable t)
		{
			throw new ZException(R.string.ze_db, t);
		}
	}
	
	public void setSentTime(final Postcard card, final long sent) throws ZException
	{
		// Clears any stored error. Since the lists test sent for NULL, any stored value, including
		// 0, puts the card among the sent cards.
		card.error = null;
		card.sent = sent;
		
		try
		{
			sqlCardSetSentArgs[0] = sent;
			sqlCardSetSentArgs[1] = card.id;
			
			db.execSQL("UPDATE postcards SET error=NULL, sent=? WHERE id = ?", sqlCardSetSentArgs);
		}
		catch(final Throwable t)
		{
			throw new ZException(R.string.ze_db, t);
		}
	}
	
	public void setError(final Postcard card, final String error) throws ZException
	{
		// Only the error column changes, so the card stays in whichever list it was in.
		card.error = error;
		
		try
		{
			sqlCardSetErrorArgs[0] = error;
			sqlCardSetErrorArgs[1] = card.id;
			
			db.execSQL("UPDATE postcards SET error=? WHERE id = ?", sqlCardSetErrorArgs);
		}
		catch(final Throwable t)
		{
			throw new ZException(R.string.ze_db, t);
		}
	}
	

	// Internal database management
	
	private void dbOpen(final File file) throws ZException
	{
		try
		{
			// An existing file is checked against schema version 5 and upgraded if needed; a new
			// file gets all tables created.
			if(file.exists())
			{
				this.db = SQLiteDatabase.openOrCreateDatabase(file, null);
				
				// Check for correct version
				final int version = this.db.getVersion();
				if(version != 5)
					dbUpgrade(version);
			}
			else
			{
				this.db = SQLiteDatabase.openOrCreateDatabase(file, null);
				dbCreate();
			}
		}
		catch(final Throwable xcpt)
		{
			throw new ZException(R.string.ze_db, xcpt);
		}
	}
	
	private void dbCreate()
	{
		// IF NOT EXISTS lets this run against a file that already holds some tables. recipients
		// uses a composite key, so each address appears at most once per card.
		db.execSQL("CREATE TABLE IF NOT EXISTS addresses (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, name2 TEXT NOT NULL, street TEXT, city TEXT NOT NULL, state TEXT NOT NULL, country TEXT NOT NULL, code TEXT NOT NULL, lasttime INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS postcards (id INTEGER PRIMARY KEY AUTOINCREMENT, loc_lat INTEGER, loc_long INTEGER, text TEXT, font TEXT, recipients INTEGER, order_id TEXT, order_sku TEXT, order_token TEXT, sent INTEGER, error TEXT, template TEXT, bundle_id TEXT, paid TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS recipients (postcard INTEGER, address INTEGER, paid TEXT, PRIMARY KEY (postcard, address))");
		db.setVersion(5);
	}
	
	/**
	 * Versions 1 to 4 enter the switch at their own step and apply every later one. Version 2, for
	 * example, adds recipients.paid, then postcards.template, and then the shared steps below.
	 * Version 0 or anything above 5 throws, and dbOpen reports it as ZException.
	 */
	private void dbUpgrade(final int version)
	{
		// Cases intentionally fall through so that all later upgrade steps are applied
		
		switch(version)
		{
		case 1:
			db.execSQL("ALTER TABLE postcards ADD COLUMN error TEXT");
		case 2:
			db.execSQL("ALTER TABLE recipients ADD COLUMN paid TEXT");
		case 3:
			db.execSQL("ALTER TABLE postcards ADD COLUMN template TEXT");
		case 4:
			break;
			
		// IMPORTANT: Do not forget to update dbCreate() too
			
		default:
			throw new IllegalStateException("Upgrade not implemented for version " + version);
		}

		// Applied for every supported version, since none of versions 1 to 4 had bundle_id or
		// paid.
		db.execSQL("ALTER TABLE postcards ADD COLUMN bundle_id TEXT");
		db.execSQL("ALTER TABLE postcards ADD COLUMN paid TEXT");
		// Cards that were already ordered get a bundle id, so they do not show up as unfinished
		// after the upgrade.
		db.execSQL("UPDATE postcards SET bundle_id=0 WHERE order_id IS NOT NULL"); // Migration
		
		db.setVersion(5);
	}
}
