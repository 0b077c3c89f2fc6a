/*
 * Integer x and y coordinates held in public, mutable fields.
 */
package com.galronor.android.photostudio.img;

class ZPoint {
    public ZPoint(int x, int y) {
        mX = x;
        mY = y;
    }

    public int mX;
    public int mY;
}
