/*
 * Maps pixel values through tone curves built from control points, using one master curve plus
 * separate red, green and blue curves. Callers fill the point lists, and apply turns each list
 * into a lookup table with createLUT, then passes all four tables to native code. Points are
 * smoothed with a Catmull-Rom spline (renderPoints/renderPoint) before linear filling, because
 * mLinear stays false in this class.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

import java.util.ArrayList;
import java.util.List;

public class FilterCurves extends Filter {
	
	/**
	 * This field is private and never changed here, so createLUT always smooths the points.
	 */
	private boolean mLinear = false;

	/**
	 * Output range for spline points and size of the identity table.
	 */
	private int mMin;
	private int mMax;
	
	protected List<TPoint> mPoints = new ArrayList<TPoint>();
	protected List<TPoint> mPointsR = new ArrayList<TPoint>();
	protected List<TPoint> mPointsG = new ArrayList<TPoint>();
	protected List<TPoint> mPointsB = new ArrayList<TPoint>();
	
    public FilterCurves() {
		super();
    	mNameResId = R.string.filter_curves;
    	setDefaults();
    }
    
    private void setDefaults() {
    	mMin = 0;
    	mMax = 255;
    	clearPoints();
    }
    
    public void clearPoints() {
    	mPoints.clear();
    	mPointsR.clear();
    	mPointsG.clear();
    	mPointsB.clear();
    }
    
    public void addPoint(TPoint point) {
		mPoints.add(point);
    }

    public void addPoint(int x, int y) {
		addPoint(new TPoint(x, y));
    }
    
    public void addPointR(TPoint point) {
		mPointsR.add(point);
    }

    public void addPointR(int x, int y) {
		addPointR(new TPoint(x, y));
    }

    public void addPointG(TPoint point) {
		mPointsG.add(point);
    }

    public void addPointG(int x, int y) {
		addPointG(new TPoint(x, y));
    }

    public void addPointB(TPoint point) {
		mPointsB.add(point);
    }

    public void addPointB(int x, int y) {
		addPointB(new TPoint(x, y));
    }
    
    /**
     * Points are expected in ascending x starting at 0, because table entries are written at each
     * point's absolute x. The table length is the last x minus the first x plus 1.
     */
    public int[] createLUT(List<TPoint> list) {
    	
    	int i;
    	TPoint p1, p2;
    	float gap;
    	
    	List<TPoint> points = list;
    	
    	int size = points.size();
    	int gamma = mMax - mMin + 1;
    	int lut[];

    	// With fewer than two points the curve is the identity, i.e. 256 entries where lut[i]=i.
    	if(size < 2) {
    		lut = new int[gamma];
    		for (i=0; i<gamma; ++i) {
    			lut[i] = i;
    		}
    		return lut;
    	}
    	
    	if(!mLinear) {
    		// Each segment gets up to 10 interpolated points.
    		points = renderPoints(points, 10);
    	}
    	
    	lut = new int[points.get(points.size()-1).mX - points.get(0).mX + 1];
		i = 0;
		while(i<points.size()-1) {
			p1 = points.get(i);
			i++;
			p2 = points.get(i);
			lut[p1.mX] = p1.mY;
			// Fills the values between two points linearly. For (0,0) to (64,48) the gap is 0.75,
			// so x=10 gives round(7.5)=8.
			gap = (float)(p2.mY - p1.mY) / (float)(p2.mX - p1.mX);
			for(int x=1; x<(p2.mX - p1.mX); ++x) {
				lut[p1.mX+x] = p1.mY + Math.round(x * gap);
			}
			lut[p2.mX] = p2.mY;
		}
    	
    	// Only the temporary list returned by renderPoints is cleared, never the caller's list.
    	if(!mLinear)
    		points.clear();
 
    	return lut;
    }
 
    @Override
    Bitmap apply(Bitmap src, Bitmap dst, int x, int y, int w, int h, float scaleFactor) throws ZImgException {
    	if(src == null || src.getWidth() != dst.getWidth() || src.getHeight() != dst.getHeight()) {
    		throw new ZImgException(R.string.zx_invalidargument, "FilterLevels.apply()");
    	}

    	// Lists with no points give identity tables, so only the curves actually edited change the
    	// image.
    	int[] rLut = createLUT(mPoints);
    	int[] lutR = createLUT(mPointsR);
    	int[] lutG = createLUT(mPointsG);
    	int[] lutB = createLUT(mPointsB);
    	
    	int step = src.getRowBytes();
        int offset = y*step + (x<<2); 

    	int dstStep = dst.getRowBytes();
        int dstOffset = y*dstStep + (x<<2);

        int status = Zpp.lutRGB(src, offset, step, dst, dstOffset, dstStep, w, h, rLut, lutR, lutG, lutB);
        if(TSts.failed(status)) {
        	throw new ZImgException(R.string.zx_illegalstate, status, "FilterCurves.apply() => Zpp.lut()");
        }

        return dst;    	
    }
    
    /**
     * Multiplies a 1x4 row vector by a 4x4 matrix.
     */
    private void matrixMult14x44(float[] in, float[][] m, float[] out) {
    	out[0] = in[0]*m[0][0] + in[1]*m[1][0] + in[2]*m[2][0] + in[3]*m[3][0];
    	out[1] = in[0]*m[0][1] + in[1]*m[1][1] + in[2]*m[2][1] + in[3]*m[3][1];
    	out[2] = in[0]*m[0][2] + in[1]*m[1][2] + in[2]*m[2][2] + in[3]*m[3][2];
    	out[3] = in[0]*m[0][3] + in[1]*m[1][3] + in[2]*m[2][3] + in[3]*m[3][3];
    }
    
    /**
     * Dot product of two 4-vectors.
     */
    private float matrixMult14x41(float[] in1, float[] in2) {
    	return in1[0]*in2[0] + in1[1]*in2[1] + in1[2]*in2[2] + in1[3]*in2[3];
    }

    /**
     * Get a point interpolated by the given parameter between the two midpoints:
     * point1 & point2, point2 being the interpolation target. point0 and point3
     * are the outer points.
     * @return calculated point
     */
    private TPoint renderPoint(float t, TPoint p0, TPoint p1, TPoint p2, TPoint p3) {
    	
    	// This is the Catmull-Rom basis and is used with the 0.5 factor below. At t=0 it yields
    	// p1, and at t=1 it yields p2.
    	float[][] m = { { 0.0f, 2.0f, 0.0f, 0.0f }, 
    					{ -1.0f, 0.0f, 1.0f, 0.0f }, 
    					{ 2.0f, -5.0f, 4.0f, -1.0f },
    					{ -1.0f, 3.0f, -3.0f, 1.0f } };
    	
    	float[] tpow = { 1.0f, t, t * t, t * t * t };

    	float[] tm = new float[4];
    	
    	matrixMult14x44(tpow, m, tm);

    	float[] px = { p0.mX, p1.mX, p2.mX, p3.mX };
    	float[] py = { p0.mY, p1.mY, p2.mY, p3.mY };
    	
    	float x = 0.5f * matrixMult14x41(tm, px);
    	float y = 0.5f * matrixMult14x41(tm, py);
    	
		// Clamps to 0..255 before rounding, because the spline can overshoot between steep points.
		x = Math.min(Math.max(x, mMin), mMax);
		y = Math.min(Math.max(y, mMin), mMax);

    	TPoint out = new TPoint();
    	out.mX = Math.round(x);
    	out.mY = Math.round(y);
    	
    	return out;
    }

    /**
     * Interpolates the given points, inserting sub-steps between each pair
     * of neighbouring points. The number of steps between P1 and P2 is the
     * larger of their absolute axis distances, capped at max.
     */
    private List<TPoint> renderPoints(List<TPoint> ps, int max) {
    	
    	if(ps == null)
    		return null;
    	
    	int size = ps.size();
    	List<TPoint> out = new ArrayList<TPoint>();
    	
    	for(int i=0; i<size-1; i++) {
    		
    		TPoint p1, p2, p3, p4;
    		
    		p1 = ps.get(i);
    		p2 = ps.get(i+1);
    		
    		// At the ends, the first and last points are reused as their own outer neighbours.
    		p3 = ((i==0) ? ps.get(0) : ps.get(i-1));
    		p4 = ((i+2==size) ? ps.get(size-1) : ps.get(i+2));
    		
    		out.add(p1);
    		
    		// how many sub-steps we want to create
    		int steps = Math.min(Math.max(Math.abs(p1.mX - p2.mX), Math.abs(p1.mY - p2.mY)), max);
    		
    		float t = 1.0f/steps;
    		float dt = 1.0f/steps;
    		for(int l=1; l<steps; l++) {
    			TPoint tmpP = renderPoint(t, p3, p1, p2, p4);
    			// Keeps x inside the segment, so the points stay ordered in x for createLUT.
    			tmpP.mX = Math.max(p1.mX, tmpP.mX);
    			tmpP.mX = Math.min(p2.mX, tmpP.mX);
    			out.add(tmpP);
    			t += dt;
    		}
    	}
    	
    	// The loop adds only each segment's start point, so the final point is added here.
    	out.add(ps.get(size-1));
    	return out;
    }

}
