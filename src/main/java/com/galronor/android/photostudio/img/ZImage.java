package com.galronor.android.photostudio.img;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.ui.ZPS;

/**
 * Holds one loaded bitmap with its EXIF data, plus a cached scaled region used for drawing into a
 * view.
 */
public class ZImage
{
	public ZImageInfo	mInfo;
	public ZExif		mExif;
	public int			mWidth;
	public int			mHeight;
	
	
	private 			String 	mFilePath;			       					// zdroj aktualniho image
	private 			Bitmap 	mImage;			       						// aktualni image
	private 			int    	mViewX;				       					//}
	private 			int    	mViewY;				       					//}    
	private 			int    	mViewWidth;			       					//}  body reprezentuji uzemi ve view
    private 			int    	mViewHeight;		       					//} 
	private				int		mRegionX;			       					//}  rect urcuje uzemi, ktere se ma promitat ze zdrojoveho image
	private				int		mRegionY;				       				//}  do bodu uzemi
	private				int		mRegionWidth;			       				//} 
	private				int		mRegionHeight;			       				//} 
	private 			Bitmap 	mRegion;		       						//} uzemi, ktere se ma promitnout do dst bitmapy
	private 			float   mRegionScaleFactor;			     			//} meritko uzemi
	private 			float   mRegionRotation;
	private 			ZFilter	mFilter;
	
	public void loadFromFile(String path) throws ZException
	{
		// Loading the same path again reloads it with the default sample size count.
		if (path.equals(mFilePath))
			reload();
		else
			loadFromFile(path, ZImageFactory.LOAD_SAMPLESIZE_COUNT);
	}
	
	public void loadFromFile(String path, int sampleSizeCount) throws ZException
	{
		if (path == null)
			throw new ZException(R.string.zx_invalidargument, 
								 "ZImage.loadFromFile()");
		
		if (mImage != null)
			unload();
		
		//load information about the image
		mInfo = ZImageFactory.getInfo(path);
		
		//load the image from the file
		int sampleSize = getAvailableSampleSize(sampleSizeCount);
		mImage = ZImageFactory.load(path, sampleSize);
		mExif = mInfo.mExif;
		
		//auto rotate
		if (mExif != null)
		{
			int orientation = mExif.mOrientation;
			mImage = ZImageFactory.autoRotate(mImage, orientation);
		}
		
		// Read after auto-rotation so the sizes describe the rotated bitmap.
		mWidth = mImage.getWidth();
		mHeight = mImage.getHeight();
		mFilePath = path;
	}
	
	public void loadFromBitmap(Bitmap bitmap)
	{
		if (mImage != null)
			unload();
	}
	
	public void reload() throws ZException
	{
		// The path is kept here because unload() clears mFilePath.
		String path = mFilePath;
		unload();
		loadFromFile(path, ZImageFactory.LOAD_SAMPLESIZE_COUNT);
	}
	
	public void save(String destPath, int quality) throws ZException
	{
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		
		// PNG and GIF sources are written as PNG; every other type is written as JPEG.
		if (mInfo.mMimeType.equals(ZImageFactory.MIMETYPE_PNG))
			format = Bitmap.CompressFormat.PNG;
		else if (mInfo.mMimeType.equals(ZImageFactory.MIMETYPE_GIF))
		    format = Bitmap.CompressFormat.PNG;
		
		if (mImage != null)
			ZImageFactory.save(mImage, destPath, format, quality);
		
		//update exifs in destination image
		if (mExif != null)
		{
			// The pixels were already turned on load, so the saved file is marked as upright.
			mExif.setOrientation(1);
			
			try
			{
				mExif.save(destPath);
			}
			catch (ZException e)
			{
				//do nothing
			}
		}
	}

	public void unload()
	{
		// Clears the path too, so the next load of the same path reads the file again.
		mInfo = null;
		mFilePath = null;
		
		if (mImage != null)
		{
			mImage.recycle();
			mImage = null;
		}
		
		mExif = null;
		mFilter = null;
		// Forces the next getScaledRegion() call to redraw.
		mRegionScaleFactor = 0F;
	}
	
	public void resize(int newWidth, int newHeight) throws ZException
	{
		Bitmap bitmap = null;
		
		try
		{
			bitmap = Bitmap.createBitmap(newWidth, newHeight, mImage.getConfig());
		}
		catch (OutOfMemoryError e)
		{
			throw new ZException(R.string.zx_outofmemory, 
								 "ZImage.resize()" + 
								 " => Bitmap.createBitmap(" + newWidth + ", " + newHeight + ")");
		}
		catch (IllegalArgumentException e)
		{
			throw new ZException(R.string.zx_invalidargument, 
								 "ZImage.resize()" + 
								 " => Bitmap.createBitmap(" + newWidth + ", " + newHeight + ")");
		}
		
		if (bitmap == null)
			throw new ZException(R.string.zx_illegalstate,
								 "ZImage.resize()" +
								 " => Bitmap.createBitmap() returns NULL");
		
		ZSts.ok();
		int sts;
		
		// Both sides must shrink or both must grow; a mixed or unchanged size throws.
		if (newWidth < mWidth && newHeight < mHeight)
		{
			//down-sample
			sts = Zpp.downSample(mImage, 0, mImage.getRowBytes(), mWidth, mHeight,
								 bitmap, 0, bitmap.getRowBytes(), newWidth, newHeight);
		}
		else if (newWidth > mWidth && newHeight > mHeight)
		{
			//up-sample
			sts = Zpp.upSample(mImage, 0, mImage.getRowBytes(), mWidth, mHeight,
							   bitmap, 0, bitmap.getRowBytes(), newWidth, newHeight);
		}
		else
		{
			throw new ZException(R.string.zx_invalidargument,
					  			 "ZImage.resize()");
		}
		
		if (ZSts.failed(sts))
			throw new ZException(R.string.zx_illegalstate, sts,
								 "ZImage.resize()" +
								 " => Zpp.downSample() or Zpp.upSample()");
		
		// mImage is replaced only after the native resample succeeds, so a failure leaves the old
		// image intact.
		mWidth = newWidth;
		mHeight = newHeight;
		mImage.recycle(); 
		mImage = bitmap;
		if (mFilter != null)
			mFilter.setSource(mImage);
		mRegionScaleFactor = 0F;
	}
	
	/**
	 * Returns null for every argument.
	 */
	public Bitmap getRegion(int regionX, int regionY, int regionWidth, int regionHeight)
	{
		Bitmap region = null;
		
		return region;
	}
	
	public Bitmap getScaled(int scaledWidth, int scaledHeight) throws ZException
	{
		Bitmap scaledImage; 
		
		// With no image loaded this returns null rather than throwing.
		if (mImage == null)
		{
			scaledImage = null;
		}
		else
		{
			// Vypocti scale factor
			float scaleX = (float)scaledWidth / (float)mWidth;
			float scaleY = (float)scaledHeight / (float)mHeight;
			
			// Vytvor bitmapu k vykresleni
			try
			{
				scaledImage = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
			}
			catch (OutOfMemoryError e)
			{
				throw new ZException(R.string.zx_outofmemory,
									 "ZImage.getScaled()" + 
									 " => Bitmap.createBitmap(" + scaledWidth + ", " + scaledHeight + ")");
			}
			catch (IllegalArgumentException e)
			{
				throw new ZException(R.string.zx_invalidargument,
									 "ZImage.getScaled()" + 
									 " => Bitmap.createBitmap(" + scaledWidth + ", " + scaledHeight + ")");
			}

			if (scaledImage == null)
				throw new ZException(R.string.zx_illegalstate,
									 "ZImage.getScaled()" + 
									 " => Bitmap.createBitmap() returns NULL");
			
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			Canvas canvas = new Canvas(scaledImage);
			
			// Skaluj a vykresli
			Matrix matrix = new Matrix();
			matrix.setScale(scaleX, scaleY);
			canvas.drawBitmap(mImage, matrix, paint);
		}
		
		return scaledImage;
	}
	
	public Bitmap getBestFitIn(int fitWidth, int fitHeight) throws ZException
	{
		if (mImage == null)
			throw new ZException(R.string.zx_invalidargument, "ZImage.getBestFitIn()");
		
		//if the image is already in the fit, keep its size
		int scaledWidth = mWidth;
        int scaledHeight = mHeight;
        float scaleX = 1F;
        float scaleY = 1F;
		
		// Only shrinks: an image already inside the fit box is drawn at its own size.
		if (mWidth > fitWidth || mHeight > fitHeight)
		{
			//pre-compute aspect ratio, so that is not necessary
			//to re-compute it every time
			float imgAspectRatio = (float)mWidth / (float)mHeight;
			
			//compute differences between the optimal asepect ratio and
			//the aspect ratios given by fit size. the fit size giving
			//the smaller difference is the better fit
			float diffLand = Math.abs(((float)fitWidth / (float)fitHeight) - imgAspectRatio);
			float diffPort = Math.abs(((float)fitHeight / (float)fitWidth) - imgAspectRatio);
			
			//swap the sizes if the portrait was better fit
			if (diffLand > diffPort)
			{
				int tw = fitWidth;
				fitWidth = fitHeight;
				fitHeight = tw;
			}
			
			float xRatio = (float)mWidth / (float)fitWidth;
			float yRatio = (float)mHeight / (float)fitHeight;
			
			// The side with the larger ratio sets the scale; in the example above xRatio 4 and
			// yRatio 5, so the result is 800x600.
			if (xRatio >= yRatio)
			{
				scaledWidth = fitWidth;
				scaledHeight = Math.round((float)fitWidth / imgAspectRatio);
			}
			else
			{
				scaledWidth = Math.round((float)fitHeight * imgAspectRatio);
				scaledHeight = fitHeight;
			}
            
			scaleX = (float)scaledWidth / (float)mWidth;
            scaleY = (float)scaledHeight / (float)mHeight;
		}
		
		Bitmap scaledImage = null;
		
		try // create the scaled bitmap to draw this image in
		{
			scaledImage = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
		}
		catch (OutOfMemoryError e)
		{
			throw new ZException(R.string.zx_outofmemory,
								 "ZImage.getBestFitIn()" +
								 " => Bitmap.createBitmap(" + scaledWidth + ", " + scaledHeight + ")");
		}
		catch (IllegalArgumentException e)
		{
			throw new ZException(R.string.zx_invalidargument,
								 "ZImage.getBestFitIn()" +
								 " => Bitmap.createBitmap(" + scaledWidth + ", " + scaledHeight + ")");
		}

		if (scaledImage == null)
			throw new ZException(R.string.zx_illegalstate,
								 "ZImage.getBestFitIn()" +
								 " => Bitmap.createBitmap() returns NULL");
		
		//create another graphics objects
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		Canvas canvas = new Canvas(scaledImage);
		
		//scale image and draw the original image into new canvas
		Matrix matrix = new Matrix();
		matrix.setScale(scaleX, scaleY);
		canvas.drawBitmap(mImage, matrix, paint);
		return scaledImage;
	}
	
	public boolean getScaledRegion(Bitmap dstImage, int regionX, int regionY, int regionW,
								   int regionH, float regionSF, float rotation) throws ZException
	{
		// Kontrola validity parametru
		if (mImage == null)
			throw new ZException(R.string.zx_invalidargument, "ZImage.getScaledRegion()");
		
		// Pokud se zmenila rozmery vyrezu reprezentovaneho sdbitmapou mRegion -> vytvor novou bitmapu
		boolean invalidated = false;//vratim true pokud doslo k jeji invalidaci
		
		long start = System.currentTimeMillis();
		
		// The region is redrawn only when its position, size, scale or rotation differs from the last call;
		// unload(), setFilter() and clearFilter() set the scale to 0 to force a redraw.
		if (regionX != mRegionX ||
			regionY != mRegionY ||
			regionW != mRegionWidth ||
			regionH != mRegionHeight ||
			regionSF != mRegionScaleFactor ||
			rotation != mRegionRotation)
		{
			// Potrebuji vytvorit novy sdbitmap jen pokud se zmenila jeho velikost
			if (mRegionWidth != regionW ||
				mRegionHeight != regionH)
			{
				// Pokud existuje bitmapa dealokuj ji
				if (mRegion != null)
				{
					mRegion.recycle();
					mRegion = null;
				}
				
				// Vytvor novou
				try
				{
					mRegion = Bitmap.createBitmap(regionW, regionH, Bitmap.Config.ARGB_8888);
				}
				catch (OutOfMemoryError e)
				{
					throw new ZException(R.string.zx_outofmemory,
										 "ZImage.getScaledRegion()" + 
										 " => Bitmap.createBitmap(" + regionW + ", " + regionH + ")");
				}
				catch (IllegalArgumentException e)
				{
					throw new ZException(R.string.zx_invalidargument,
										 "ZImage.getScaledRegion()" + 
										 " => Bitmap.createBitmap(" + regionW + ", " + regionH + ")");
				}

				if (mRegion == null)
					throw new ZException(R.string.zx_illegalstate,
										 "ZImage.getScaledRegion()" + 
										 " => Bitmap.createBitmap() returns NULL");
			}
			
			// The return value tells the caller that the region was redrawn.
			invalidated = true;
			
			/*
			Prepocitej souradnice roghu bitmapy mRegion vuci svojeho top levelu (this+offsetX,this+offsetY)
			do souradneho systemu mBitmap ve ktery je promitano(tj. pri promitani se top level bitmapy mRegion
			promita na pozici ktera je reprezentovena rohem bitmapy mRegion[x=-(regionX),y=-(regionY)]
			*/
			int x = 0;//souradnice leveho horniho rohu bitmapy mRegion vuci svemu top levelu(mImage)
			int y = 0;
			int w = regionW;//sirka roi reprezentovaneho bitmapou mRegion
			int h = regionH;
			// Converts the view rectangle to mImage pixels; e.g. regionX 200 at scale 0.5 starts
			// at x 400.
			x = Math.round(x + (regionX / regionSF));//prepocitej souradnice x,y,w,h svemu rodici (tj. bitmape mImage),
			y = Math.round(y + (regionY / regionSF));//tj. interpretuj zmeny zpusobene skalovanim
			w = (int)Math.ceil(w / regionSF);
			h = (int)Math.ceil(h / regionSF);
			
			//upravit souradnice x,y tak, abz nelezly mimo hranice puvodniho bitmapy mImage
			int left = 0;//urcuje ofset uzemi regionu od zacatku view koordinatniho prostoru(pokud bych chtel posouvat
			int top = 0;//render area na souradnici jinou nez [0,0] tak ma smysl tyto parametry menit pri tvorbe bitmapy mRegion,
			// A negative offset means the image starts inside the view, so the part left of it is
			// cut off and left keeps where drawing begins in mRegion.
			if (x < 0)//nikdy vsak ne v render fazi)
			{
				w = w + x;
				x = 0;
				left = Math.abs(regionX);
			}
			if (y < 0)
			{
				h = h + y;
				y = 0;
				top = Math.abs(regionY);
			}
			// Clips the source rectangle at the right and bottom edges of mImage.
			w = ((x + w) > mWidth ? mWidth - x : w);
			h = ((y + h) > mHeight ? mHeight - y : h);
			
			// aktualizuj promenne reprezentujici posledni cast originalniho obrazku ke ktere jsem se vztahoval
			mRegionX = regionX;
			mRegionY = regionY;
			mRegionWidth = regionW;
			mRegionHeight = regionH;
			mRegionScaleFactor = regionSF;
			mRegionRotation = rotation;
			
			// naskaluj
			float sx = regionSF;
			float sy = regionSF;
			int width = (int)Math.ceil(w * sx);
			int height = (int)Math.ceil(h * sy);
			
			mViewX = left;
			mViewY = top;
			mViewWidth = width;  
			mViewHeight = height;
			
			//jelikoz width a height jsou double hodnoty muze nastat pripad, ze zaokrouhlim vice nez potrebuji tak to osetrim
			if ((mViewWidth + mViewX) > mRegionWidth)
				mViewWidth = mRegionWidth - mViewX;
			if ((mViewHeight + mViewY) > mRegionHeight)
				mViewHeight = mRegionHeight - mViewY;
			
			// Vytvor graficky kontext cileneho obrazku
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			
			// Pokud existuje bitmapa vytisti jenim pozadim
			mRegion.eraseColor(0);
			
			// Create scaled, rotated and translated bitmap from mImage
			Canvas canvas = new Canvas(mRegion);
			Matrix matrix = new Matrix();
			// Scale and rotation act around the image origin; the translation is in scaled pixels,
			// so regionX and regionY are view coordinates.
			matrix.setScale(regionSF, regionSF);
			matrix.postRotate(rotation);
			matrix.postTranslate(-regionX, -regionY);
			canvas.drawBitmap(mImage, matrix, paint);
		}
		
		long duration = System.currentTimeMillis() - start;
		start = System.currentTimeMillis();
		
		// Pri invalidaci vycisti pozadi cilove bitmapy
        if (invalidated)
        	dstImage.eraseColor(0);
		applyFilter(mRegion, dstImage);
		
		duration = System.currentTimeMillis() - start;
		
		return invalidated;
	}
		
	public void setFilter(ZFilter filter) throws ZException
	{
		// Uloz filtr
		mFilter = filter;
		
		// Uloz zdroj pro filtr
		mFilter.setSource(mImage);

		// Inicializuj filtr
		mFilter.init();
		
		// Reset scaling factor
		mRegionScaleFactor = 0;
	}
	
	public void clearFilter()
	{
		// Terminate filter
		if (mFilter != null)
			mFilter.term();

		// Set filter to null
		mFilter = null;
		
		// Reset scaling factor
		mRegionScaleFactor = 0;
	}
	
	public Bitmap applyFilter(Bitmap src, Bitmap dst) throws ZException
	{
		if (mFilter == null)
		{
			// No filter -> copy
			int sts = Zpp.copy(src, 0, src.getRowBytes(), 
								dst, 0, dst.getRowBytes(),
								mRegionWidth, mRegionHeight);
			
			if (ZSts.failed(sts))
				throw new ZException(R.string.zx_illegalstate, sts, "ZImage.applyFilter() => Zpp.copy()");
		}
		else
		{
			// Nastav offset filtru
			mFilter.setOffset(mRegionX, mRegionY);
			
			// Aplikuj filtr
			dst = mFilter.apply(src, dst, mViewX, mViewY, mViewWidth, mViewHeight, mRegionScaleFactor);
		}
		return dst;
	}
	
	public Bitmap applyFilter() throws ZException
	{
		// Each call runs the current filter on the current image.
		Bitmap bitmap = mImage;
		
		if (mFilter != null && mImage != null)
		{
			// aplikuj filter a zmen bitmapu
			bitmap = mFilter.apply(mImage);
			// Recycles the previous mImage, so earlier references to it must not be used.
			setImage(bitmap);
			
			// nastav novou bitmapu jako zdroj pro filtr
			mFilter.setSource(mImage); 
		}
		return bitmap;
	}
	
	public void setImage(Bitmap bitmap)
	{
		// Uvolni aktualni image
		if (mImage != null)
			mImage.recycle();

		// Nastav image
		mImage = bitmap;
		
		// Update rozmery
		mWidth = bitmap.getWidth();
		mHeight = bitmap.getHeight();
	}
	
	public Bitmap getImage() throws ZException
	{
		// Returns the filtered image when a filter is set, otherwise mImage itself; unlike
		// applyFilter(), mImage is left unchanged.
		if (mFilter != null && mImage != null)
			return mFilter.apply(mImage);
		return mImage;
	}

	private int getAvailableSampleSize(int count)
	{
		int sampleSize = 1;
		
		if (mInfo != null)
		{
			int imgWidth = mInfo.mWidth;
			int imgHeight = mInfo.mHeight;
			// Bytes for count ARGB copies of the full-size image, 4 bytes per pixel; e.g.
			// 4000x3000 with count 2 needs 96,000,000 bytes.
			long imgSize = ((long)imgWidth * imgHeight * 4) * count;
			// 24 MB reserved for the rest of the application
			long availableMemory = ZPS.maxMemory - 25165824L;
			
			//find the required sample size
			while (availableMemory < imgSize)
			{
				imgWidth >>= 1;
				imgHeight >>= 1;
				imgSize = ((long)imgWidth * imgHeight * 4) * count;
				sampleSize <<= 1;
			}
		}
		
		return sampleSize;
	}
}
