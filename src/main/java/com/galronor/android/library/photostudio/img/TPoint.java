/*
 * Mutable integer x/y pair; the no-argument constructor leaves both at zero.
 */
package com.galronor.android.library.photostudio.img;

class TPoint {
    public int mX;
    public int mY;

    public TPoint() {};
    
    public TPoint(int x, int y) {
        mX = x;
        mY = y;
    }

}
