package com.galronor.android.library.photostudio.img;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.galronor.android.library.photostudio.Globals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

/** The natives of libzppjni, each through the filter or class that calls it. */
@RunWith(RobolectricTestRunner.class)
public class ZppFiltersTest {

    @Before
    public void setUp() {
        // Touching Globals loads libzppjni, as at the program's start.
        Globals.res = RuntimeEnvironment.getApplication().getResources();
    }

    private static Bitmap bitmap(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /** Gray 'left' on the left half, gray 'right' on the right half. */
    private static Bitmap halves(int left, int right) {
        Bitmap b = bitmap(40, 20, Color.rgb(left, left, left));
        for (int y = 0; y < 20; y++)
            for (int x = 20; x < 40; x++)
                b.setPixel(x, y, Color.rgb(right, right, right));
        return b;
    }

    /** Runs a filter over the whole of src at the given slider value, as the editor's apply. */
    private static Bitmap run(Filter f, Bitmap src, float param) throws ZImgException {
        f.setSource(src);
        f.setParam(param);
        f.init();
        return f.apply(src, bitmap(src.getWidth(), src.getHeight(), 0), 1.0f);
    }

    @Test
    public void tablesMapEachChannelInsideTheRegion() throws ZImgException {
        Bitmap src = bitmap(4, 4, Color.rgb(64, 192, 255));
        src.setPixel(0, 0, Color.argb(128, 0, 100, 255));
        FilterCurves curves = new FilterCurves();
        curves.addPointR(0, 255);
        curves.addPointR(255, 0);
        Bitmap out = run(curves, src, 50);
        assertEquals(Color.argb(128, 255, 100, 255), out.getPixel(0, 0));
        assertTrue(Color.red(out.getPixel(3, 3)) > 128);
        assertEquals(Color.rgb(0, 192, 255), out.getPixel(3, 3) & 0xff00ffff);

        FilterContrast contrast = new FilterContrast();
        contrast.setSource(src);
        contrast.setParam(100);
        Bitmap dst = bitmap(4, 4, 0);
        contrast.apply(src, dst, 1, 1, 2, 2, 1.0f);
        int p = dst.getPixel(2, 2);
        assertTrue(Color.red(p) < 64 && Color.green(p) > 192 && Color.blue(p) == 255);
        assertEquals(0, dst.getPixel(0, 0));
        assertEquals(0, dst.getPixel(3, 1));

        // A region outside the bitmap is a failed status, thrown as ZImgException.
        try {
            contrast.apply(src, dst, 2, 2, 4, 4, 1.0f);
            fail();
        } catch (ZImgException expected) {
        }
    }

    @Test
    public void colourFilters() throws ZImgException {
        Bitmap src = bitmap(2, 1, Color.rgb(200, 100, 50));
        src.setPixel(1, 0, Color.RED);
        assertEquals(Color.rgb(124, 124, 124), run(new FilterSaturation(), src, 0).getPixel(0, 0));

        Bitmap vivid = run(new FilterVibrance(), src, 100);
        assertTrue(Color.red(vivid.getPixel(0, 0)) > 200 && Color.blue(vivid.getPixel(0, 0)) < 50);
        assertEquals(Color.RED, vivid.getPixel(1, 0));

        assertEquals(Color.rgb(76, 76, 76), run(new FilterGrayscale(), src, 50).getPixel(1, 0));
        assertEquals(Color.rgb(200, 100, 50), run(new FilterGrayscale(), src, 0).getPixel(0, 0));
        assertEquals(128, Color.green(run(new FilterGrayscale(), src, 100).getPixel(1, 0)), 1);

        // white balance: a gray turns magenta with tint, blue at 3000 K, and stays at 5600 K
        Bitmap gray = bitmap(1, 1, Color.rgb(128, 128, 128));
        int p = run(new FilterTint(), gray, 100).getPixel(0, 0);
        assertTrue(Color.red(p) > 128 && Color.blue(p) > 128 && Color.green(p) < 128);
        p = run(new FilterTemperature(), gray, 0).getPixel(0, 0);
        assertTrue(Color.blue(p) > 128 && Color.red(p) < 128);
        assertEquals(Color.rgb(128, 128, 128), run(new FilterTemperature(), gray, 50).getPixel(0, 0));
    }

    @Test
    public void histogramCountsThePixels() throws ZImgException {
        Bitmap src = bitmap(2, 2, Color.WHITE);
        src.setPixel(0, 0, Color.RED);
        src.setPixel(1, 0, Color.BLUE);
        src.setPixel(0, 1, Color.GREEN);
        Histogram h = new Histogram(src);
        assertEquals(0, h.getMinRed(0));
        assertEquals(255, h.getMaxRed(0));
        assertEquals(29, h.getMinLuminance(0));
        // dropping the darkest 30 % (one pixel) leaves the red one
        assertEquals(76, h.getMinLuminance(30));
    }

    @Test
    public void resizeDownAndUp() throws ZImgException {
        Bitmap checker = bitmap(2, 2, Color.WHITE);
        checker.setPixel(1, 0, Color.BLACK);
        checker.setPixel(0, 1, Color.BLACK);
        FilterResize resize = new FilterResize();
        resize.setParams(1, 1);
        assertEquals(Color.rgb(128, 128, 128), resize.apply(checker).getPixel(0, 0));

        resize.setParams(4, 4);
        Bitmap up = resize.apply(checker);
        assertEquals(Color.WHITE, up.getPixel(0, 0));
        assertEquals(Color.rgb(191, 191, 191), up.getPixel(1, 0));
        assertEquals(Color.BLACK, up.getPixel(3, 0));
    }

    @Test
    public void blurOutsideTheFocus() throws ZImgException {
        // circle: focus radius 8.5 around the centre (20, 20), full blur beyond 17
        Bitmap src = bitmap(40, 40, Color.BLACK);
        src.setPixel(2, 2, Color.WHITE);
        src.setPixel(20, 20, Color.WHITE);
        Bitmap out = run(new FilterCircleBlur(), src, 50);
        assertEquals(Color.WHITE, out.getPixel(20, 20));
        assertEquals(Color.BLACK, out.getPixel(21, 20));
        assertTrue(Color.red(out.getPixel(2, 2)) < 255 && Color.red(out.getPixel(3, 2)) > 0);

        // tilt-shift: sharp band at rows 17..19, blurred and lit above row 11
        src = bitmap(40, 40, Color.rgb(100, 100, 100));
        src.setPixel(20, 2, Color.WHITE);
        src.setPixel(20, 18, Color.WHITE);
        FilterTiltShift tilt = new FilterTiltShift();
        out = run(tilt, src, 50);
        assertEquals(Color.rgb(100, 100, 100), out.getPixel(5, 18));
        assertEquals(Color.WHITE, out.getPixel(20, 18));
        assertEquals(Color.rgb(100, 100, 100), out.getPixel(21, 18));
        assertEquals(Color.rgb(133, 133, 133), out.getPixel(5, 2));
        assertTrue(Color.red(out.getPixel(21, 2)) > 133);

        // the tile path (box blur cached, then blend) on the lower half, offset in the image
        Bitmap tile = Bitmap.createBitmap(src, 0, 20, 40, 20);
        Bitmap dst = bitmap(40, 20, 0);
        tilt.setOffset(0, 20);
        tilt.apply(tile, dst, 0, 0, 40, 20, 1.0f);
        assertEquals(Color.rgb(133, 133, 133), dst.getPixel(5, 19));
        assertTrue(Color.red(dst.getPixel(5, 0)) < 133);
    }

    @Test
    public void localContrastAndTones() throws ZImgException {
        // an edge between gray 96 and 160: clarity and sharpen push its sides apart, the box blur
        // (sharpen below the middle) draws them together; flat gray away from it is kept
        Bitmap edge = halves(96, 160);
        Bitmap out = run(new FilterClarity(), edge, 100);
        assertTrue(Color.red(out.getPixel(19, 10)) < 96 && Color.red(out.getPixel(20, 10)) > 160);
        assertEquals(Color.rgb(96, 96, 96), out.getPixel(2, 10));
        out = run(new FilterSharpen(), edge, 100);
        assertTrue(Color.red(out.getPixel(19, 10)) < 90 && Color.red(out.getPixel(20, 10)) > 166);
        assertEquals(Color.rgb(160, 160, 160), out.getPixel(37, 10));
        out = run(new FilterSharpen(), edge, 0);
        assertTrue(Color.red(out.getPixel(19, 10)) > 96 && Color.red(out.getPixel(20, 10)) < 160);
        assertEquals(Color.rgb(96, 96, 96), out.getPixel(2, 10));

        // quick fix stretches 96..160 to the full range
        out = run(new FilterQuickFix(), edge, 100);
        assertEquals(Color.BLACK, out.getPixel(2, 10));
        assertEquals(Color.WHITE, out.getPixel(37, 10));

        // lights pull the bright half down, shadows lift the dark half; each keeps the other
        Bitmap tones = halves(40, 230);
        out = run(new FilterLights(), tones, 100);
        assertEquals(Color.rgb(40, 40, 40), out.getPixel(2, 10));
        assertTrue(Color.red(out.getPixel(37, 10)) < 200);
        out = run(new FilterShadows(), tones, 100);
        assertTrue(Color.red(out.getPixel(2, 10)) > 60);
        assertEquals(Color.rgb(230, 230, 230), out.getPixel(37, 10));
        assertEquals(Color.rgb(230, 230, 230), run(new FilterLights(), tones, 50).getPixel(37, 10));
    }

    @Test
    public void vignetteDarkensTheCorners() throws ZImgException {
        Bitmap src = bitmap(21, 21, Color.rgb(128, 128, 128));
        Bitmap out = run(new FilterVignette(), src, 100);
        assertEquals(Color.rgb(128, 128, 128), out.getPixel(10, 10));
        assertEquals(Color.rgb(64, 64, 64), out.getPixel(0, 0));
        assertTrue(Color.red(out.getPixel(0, 10)) < 128 && Color.red(out.getPixel(0, 10)) > 64);
        assertEquals(Color.rgb(192, 192, 192), run(new FilterVignette(), src, 0).getPixel(20, 20));
    }
}
