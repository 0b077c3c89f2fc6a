/*
 * Runs an ordered list of filters as a single Filter. init hands the chain's source to each filter
 * and initializes it, in list order. apply then feeds the caller's source to the first filter and
 * lets each later filter rework the destination in place. The shorter apply overloads cover the
 * whole bitmap, reset the offset to zero, and default t to 1.0.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Chain of filters
 */
public class FilterChain extends Filter {

	/** List of filters in chain */
	private List<Filter> mFilters;
	
	/**
	 * Constructor
	 */
	public FilterChain() {
		mFilters = new ArrayList<Filter>();
	}
	
	@Override
	void init() throws ZImgException {
		int size = mFilters.size();
		for (int i = 0; i < size; i++) {
			Filter filter = mFilters.get(i);
			// setSource must come before init, so that each filter is initialized against the
			// chain's source.
			filter.setSource(mSrc);
			filter.init();
		}
	}

	@Override
	void term() {
	}

	/**
	 * Removes all filters
	 */
	public void clearFilters() {
		int size = mFilters.size();
		for (int i = 0; i < size; i++) {
			mFilters.get(i).term();
		}
		mFilters.clear();
	}
	
	/**
	 * Adds new filter to the chain
	 * @param filter	new filter
	 */
	public void addFilter(Filter filter) {
		mFilters.add(filter);
	}
	
	@Override
	Bitmap apply(Bitmap src, Bitmap dst, int x, int y, int w, int h, float t) throws ZImgException {
		if (mFilters == null) {
			super.apply(src, dst, x, y, w, h, t);
			return dst;
		}
		
		int size = mFilters.size();
		
		// An empty chain falls back to the base Filter behaviour.
		if (size == 0) {
			super.apply(src, dst, x, y, w, h, t);
			return dst;
		}
		
		Filter filter = mFilters.get(0);
		filter.setOffset(mX, mY);
		filter.apply(src, dst, x, y, w, h, t);
		
		// With three filters, the first writes src into dst, then the second and third each read
		// dst and overwrite it.
		for (int i = 1; i < size; i++) {
			filter = mFilters.get(i);
			filter.setOffset(mX, mY);
			filter.apply(dst, dst, x, y, w, h, t);
		}
		
		return dst;
	}

	@Override
	public Bitmap apply(Bitmap src, Bitmap dst, float t) throws ZImgException {
		int w = src.getWidth();
		int h = src.getHeight();
		
		setOffset(0, 0);
		apply(src, dst, 0, 0, w, h, t);
		
		return dst;
	}

	@Override
	Bitmap apply(Bitmap src, Bitmap dst) throws ZImgException {
		setOffset(0, 0);
		apply(src, dst, 1.0f);
		
		return dst;
	}

	@Override
	Bitmap apply(Bitmap src) throws ZImgException {
		Bitmap dst = BitmapMemory.alloc(src.getWidth(), src.getHeight(), src.getConfig(), "FilterChain.apply()");
		apply(src, dst);
		
		return dst;
	}
}
