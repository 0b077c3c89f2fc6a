/*
 * Turns control points into a lookup table by linear interpolation between list neighbours. With
 * fewer than two points it returns the 256-entry identity table.
 */
package com.galronor.android.photostudio.img;

import java.util.ArrayList;
import java.util.List;

class ZCurves {
    
    private List<ZPoint> mPoints = new ArrayList<ZPoint> ();
    
    public ZCurves () {
    }
    
    public void addPoint (ZPoint point) {
	mPoints.add (point);
    }
    
    public int[] getLUT () {
	int nPoints = mPoints.size ();
	
	if (nPoints < 2) {
	    int[] lut = new int[256];
	    
	    for (int x = 0; x < 256; ++x) {
		lut[x] = x;
	    }
	    return lut;
	}
	
	ZPoint minX = mPoints.get (0);
	ZPoint maxX = mPoints.get (nPoints - 1);
	// The table spans the first to the last point's x, so points must come in ascending x order;
	// (0,0) to (255,255) gives 256 entries.
	int[] lut = new int[maxX.mX - minX.mX + 1];
	
	for (int p = 0; p < nPoints - 1; ++p) {
	    
	    // compute linear fit between two neighbouring points
	    ZPoint point1 = mPoints.get (p);
	    ZPoint point2 = mPoints.get (p + 1);
	    
	    lut[point1.mX] = point1.mY;
	    int dx = point2.mX - point1.mX;
	    int dy = point2.mY - point1.mY;
	    
	    float dydx = ((float)dy) / dx;
	    for (int x = 1; x < dx; ++x) {
		// From (0,0) to (80,48) the slope is 0.6, so x 10 maps to 6. When two points share an x,
		// dx is 0, the loop is skipped and the later point's y wins.
		lut[point1.mX + x] = point1.mY + Math.round (x * dydx);
	    }
	    lut[point2.mX] = point2.mY;
	}
	
	return lut;
    }
}
