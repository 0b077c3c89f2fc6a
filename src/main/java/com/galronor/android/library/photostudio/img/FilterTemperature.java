/*
 * Colour-balances a region of a bitmap by building a diagonal per-channel gain matrix and passing
 * its diagonal to Zpp.temperature. The last setter called picks one of two modes: a colour
 * temperature plus tint, or a reference RGB colour that should become neutral gray. In temperature
 * mode, blackBody integrates Planck's law against the colour-matching table to get XYZ for the
 * current temperature and for 5600 K, and the gains are the ratios of the two. In RGB mode, the
 * reference colour is compared with a gray of the same luma. The static matrices and coefficients
 * are shared by all instances, and each instance holds only the mode and its parameters.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

public class FilterTemperature extends Filter {

	private static float TEMPERATURE_MIN = 3000F; // Kelvin
	private static float TEMPERATURE_MAX = 11000F; // Kelvin
	private static float TEMPERATURE_DEFAULT = 5600F; // Kelvin

	/**
	 * Per-band X, Y, Z weights indexed by blackBody's band number, one row per 5 nm step starting
	 * at 380 nm. The loop reads rows 0 to 80.
	 */
	private static float[][] mColorMatch = { { 0.0014f, 0.0000f, 0.0065f },
			{ 0.0022f, 0.0001f, 0.0105f }, { 0.0042f, 0.0001f, 0.0201f },
			{ 0.0076f, 0.0002f, 0.0362f }, { 0.0143f, 0.0004f, 0.0679f },
			{ 0.0232f, 0.0006f, 0.1102f }, { 0.0435f, 0.0012f, 0.2074f },
			{ 0.0776f, 0.0022f, 0.3713f }, { 0.1344f, 0.0040f, 0.6456f },
			{ 0.2148f, 0.0073f, 1.0391f }, { 0.2839f, 0.0116f, 1.3856f },
			{ 0.3285f, 0.0168f, 1.6230f }, { 0.3483f, 0.0230f, 1.7471f },
			{ 0.3481f, 0.0298f, 1.7826f }, { 0.3362f, 0.0380f, 1.7721f },
			{ 0.3187f, 0.0480f, 1.7441f }, { 0.2908f, 0.0600f, 1.6692f },
			{ 0.2511f, 0.0739f, 1.5281f }, { 0.1954f, 0.0910f, 1.2876f },
			{ 0.1421f, 0.1126f, 1.0419f }, { 0.0956f, 0.1390f, 0.8130f },
			{ 0.0580f, 0.1693f, 0.6162f }, { 0.0320f, 0.2080f, 0.4652f },
			{ 0.0147f, 0.2586f, 0.3533f }, { 0.0049f, 0.3230f, 0.2720f },
			{ 0.0024f, 0.4073f, 0.2123f }, { 0.0093f, 0.5030f, 0.1582f },
			{ 0.0291f, 0.6082f, 0.1117f }, { 0.0633f, 0.7100f, 0.0782f },
			{ 0.1096f, 0.7932f, 0.0573f }, { 0.1655f, 0.8620f, 0.0422f },
			{ 0.2257f, 0.9149f, 0.0298f }, { 0.2904f, 0.9540f, 0.0203f },
			{ 0.3597f, 0.9803f, 0.0134f }, { 0.4334f, 0.9950f, 0.0087f },
			{ 0.5121f, 1.0000f, 0.0057f }, { 0.5945f, 0.9950f, 0.0039f },
			{ 0.6784f, 0.9786f, 0.0027f }, { 0.7621f, 0.9520f, 0.0021f },
			{ 0.8425f, 0.9154f, 0.0018f }, { 0.9163f, 0.8700f, 0.0017f },
			{ 0.9786f, 0.8163f, 0.0014f }, { 1.0263f, 0.7570f, 0.0011f },
			{ 1.0567f, 0.6949f, 0.0010f }, { 1.0622f, 0.6310f, 0.0008f },
			{ 1.0456f, 0.5668f, 0.0006f }, { 1.0026f, 0.5030f, 0.0003f },
			{ 0.9384f, 0.4412f, 0.0002f }, { 0.8544f, 0.3810f, 0.0002f },
			{ 0.7514f, 0.3210f, 0.0001f }, { 0.6424f, 0.2650f, 0.0000f },
			{ 0.5419f, 0.2170f, 0.0000f }, { 0.4479f, 0.1750f, 0.0000f },
			{ 0.3608f, 0.1382f, 0.0000f }, { 0.2835f, 0.1070f, 0.0000f },
			{ 0.2187f, 0.0816f, 0.0000f }, { 0.1649f, 0.0610f, 0.0000f },
			{ 0.1212f, 0.0446f, 0.0000f }, { 0.0874f, 0.0320f, 0.0000f },
			{ 0.0636f, 0.0232f, 0.0000f }, { 0.0468f, 0.0170f, 0.0000f },
			{ 0.0329f, 0.0119f, 0.0000f }, { 0.0227f, 0.0082f, 0.0000f },
			{ 0.0158f, 0.0057f, 0.0000f }, { 0.0114f, 0.0041f, 0.0000f },
			{ 0.0081f, 0.0029f, 0.0000f }, { 0.0058f, 0.0021f, 0.0000f },
			{ 0.0041f, 0.0015f, 0.0000f }, { 0.0029f, 0.0010f, 0.0000f },
			{ 0.0020f, 0.0007f, 0.0000f }, { 0.0014f, 0.0005f, 0.0000f },
			{ 0.0010f, 0.0004f, 0.0000f }, { 0.0007f, 0.0002f, 0.0000f },
			{ 0.0005f, 0.0002f, 0.0000f }, { 0.0003f, 0.0001f, 0.0000f },
			{ 0.0002f, 0.0001f, 0.0000f }, { 0.0002f, 0.0001f, 0.0000f },
			{ 0.0001f, 0.0000f, 0.0000f }, { 0.0001f, 0.0000f, 0.0000f },
			{ 0.0001f, 0.0000f, 0.0000f }, { 0.0000f, 0.0000f, 0.0000f } };

	/**
	 * Both are diagonal with a zero fourth entry, so matrixmult with either keeps the first three
	 * diagonal gains and zeroes row and column 3. That is why p[3][3] is 0 in temperature mode.
	 */
	private static float[][] mMbfd = {{1,0,0,0},{0,1,0,0},{0,0,1,0},{0,0,0,0}};
	private static float[][] mIMbfd = {{1,0,0,0},{0,1,0,0},{0,0,1,0},{0,0,0,0}};

	/**
	 * Luma weights for red, green and blue. They sum to 1, so a gray built from them keeps the
	 * weighted brightness of the reference colour.
	 */
	private static float mCR = 0.299f;
	private static float mCG = 0.587f;
	private static float mCB = 0.114f;

	/**
	 * 0 selects temperature and tint, 1 selects the reference RGB colour; apply reads it to choose
	 * the matrix builder.
	 */
	private int mParamType = 0;
	
	protected int mTemperature = (int) TEMPERATURE_DEFAULT;
	protected int mTint = 0;
	
	/**
	 * Reference colour for mode 1 in 0 to 255 units, defaulting to mid gray.
	 */
	private int mRefRed = 127;
	private int mRefGreen = 127;
	private int mRefBlue = 127;

	public FilterTemperature() {
		mNameResId = R.string.filter_temperature;
		mIconResId = R.drawable.filter_temperature;
	}
	
	@Override
	public void setParam(float param) {
		mParamType = 0;
		// p is param as a fraction of the parameter range. The lower half maps linearly onto 3000
		// to 5600 K and the upper half onto 5600 to 11000 K: p = 0.25 gives 3000 + 2600·2·0.25 =
		// 4300 K, and p = 0.75 gives 5600 + 5400·2·0.25 = 8300 K.
		float p = param / (PARAMETER_MAX - PARAMETER_MIN) ;
		if (p < 0.5f) {
			float d = TEMPERATURE_DEFAULT - TEMPERATURE_MIN;
			mTemperature = Math.round(TEMPERATURE_MIN + d * 2f * p);
		}
		else if (p > 0.5f) {
			float d = TEMPERATURE_MAX - TEMPERATURE_DEFAULT;
			mTemperature = Math.round(TEMPERATURE_DEFAULT + d * 2f * (p - 0.5f));
		}
		else {
			mTemperature = (int) TEMPERATURE_DEFAULT;
		}
		// Every slider change resets the tint to 0.
		mTint = 0;
	}

	/**
	 * Switches apply() to temperature mode with the given colour temperature [K] and no tint.
	 */
	public void setTemperature(int temperature) {
		setParams(temperature, 0);
	}

	/**
	 * Temperature is the light to correct, in kelvin, and apply balances it towards 5600 K. Tint
	 * is in thousandths of gain moved from the Y axis to the Z axis.
	 */
	public void setParams(int temperature, int tint) {
		mParamType = 0;
		mTemperature = temperature;
		mTint = tint;
	}

	/**
	 * Switches apply to reference mode, where the given colour is balanced to a gray of equal
	 * luma.
	 */
	public void setParams(int refRed, int refGreen, int refBlue) {
		mParamType = 1;
		mRefRed = refRed;
		mRefGreen = refGreen;
		mRefBlue = refBlue;
	}

	@Override
	Bitmap apply(Bitmap srcf, Bitmap dstf, int x, int y, int w, int h,
			float preview) throws ZImgException {

		if (srcf == null)
			throw new ZImgException(R.string.zx_invalidargument,	"FilterTemperature.apply()");
		// Source and destination must have the same dimensions, because the same x, y, w, h region
		// is addressed in both.
		if ((srcf.getWidth() != dstf.getWidth())
				|| (srcf.getHeight() != dstf.getHeight()))
			throw new ZImgException(R.string.zx_invalidargument, "FilterTemperature.apply()");

		float[][] p = null;
		if (mParamType == 0) {
			// The target is always 5600 K, so temperature 5600 with tint 0 yields unit gains and
			// leaves the image unchanged.
			p = computeWBCorrectionMatrixWithTT(mTemperature, 5600, mTint);
		}
		else if (mParamType ==1){
			p = computeWBCorrectionMatrixWithRGB(mRefRed, mRefGreen, mRefBlue);
		}

		
		int step1 = srcf.getRowBytes();
		int step2 = dstf.getRowBytes();

		// Byte offset of the region's first pixel in each bitmap, counting four bytes per pixel.
		int o1 = y * step1 + x * 4;
		int o2 = y * step2 + x * 4;

		// Only the four diagonal entries are passed; both builders leave every off-diagonal entry
		// at zero.
		int sts = Zpp.temperature(srcf, o1, step1, dstf, o2, step2, w, h,
				p[0][0], p[1][1], p[2][2], p[3][3]);
		if (TSts.failed(sts))
			throw new ZImgException(R.string.zx_illegalstate, sts,
					"FilterTemperature.apply() => Zpp.temperature()");

		return dstf;
	}

	/**
	 * 
	 * computes xyz color information from temperature [K]
	 * 
	 * - temperature - color temperature in Kelvins
	 * 
	 */

	protected TXYZ blackBody(float temperature) {

		float X = 0, Y = 0, Z = 0;
		int nbands = 81;
		// Samples 81 wavelengths from 380 to 780 nm in 5 nm steps and sums the spectral power
		// times each band's matching weights.
		for (int band = 0; band < nbands; band++) {
			float d = 1.0f;
			// The two end samples get half weight, as in the trapezoid rule.
			if (band == 0 | band == 80) {
				d *= (0.5f);
			}
			float lambda = (float) (380.0f + band * 5.0f); // wavelength [nm]
			float con = 1.4390159E07f; // z planckova zakona [nm*kelvins]
			float dis = 3.74183e-16f * (1.0f / (float) Math.pow(lambda, 5.0))
					/ ((float) Math.exp(con / (lambda * temperature)) - 1.0f); // z planckova
			// zakona
			// (2PIh*csq/lambda^5)/(exp(K/lambda/temperature)-1);

			X += d * dis * mColorMatch[band][0];
			Y += d * dis * mColorMatch[band][1];
			Z += d * dis * mColorMatch[band][2];
		}
		// Dividing by the largest component makes it 1, so only the ratios of X, Y and Z matter
		// when two such vectors are divided later.
		float max = Math.max(Math.max(X, Y), Z);
		TXYZ xyz = new TXYZ(X / max, Y / max, Z / max);
		return xyz;
	}

	
	/**
	 * Returns b·a, not a·b, because c[y][x] sums a[k][x]·b[y][k]. For the diagonal matrices used
	 * here the order gives the same result.
	 */
	protected float[][] matrixmult(float[][] a, float[][] b) {
		float[][] c = new float[4][4];
		int x, y;
		
		for (y = 0; y < 4; y++) {
			for (x=0; x<4; x++) {
				c[y][x] = a[0][x]*b[y][0] + a[1][x]*b[y][1] + a[2][x]*b[y][2] + a[3][x]*b[y][3] ;
			}
		}
		return c;
	}

	/**
	 * Fills a in place and returns the same array, so the builders' reassignments keep the
	 * original objects.
	 */
	protected float[][] matrixset(float[][] a, float value) {
		int x,y;
		for (y=0; y<4; y++) {
			for (x=0; x<4; x++) {
				a[y][x] = value;
			}
		}
		return a;
	}

	protected float[][] computeWBCorrectionMatrixWithRGB(int R, int G, int B) {

		float[][] MundoXYZ = new float[4][4];
		float[][] XYZ = new float[4][4];
		float[][] MNewXYZ = new float[4][4];

		float[][] mundoXYZ = new float[4][4];
		float[][] xyz = new float[4][4];

		MundoXYZ = matrixset(MundoXYZ, 0);
		XYZ = matrixset(XYZ, 0);
		MNewXYZ = matrixset(MNewXYZ, 0);

		mundoXYZ = matrixset(mundoXYZ, 0);
		xyz = matrixset(xyz, 0);

		float gamma = 2.2f;
		TRGB rgb = new TRGB();
		
		// Gamma 2.2 linearises the 8-bit reference before the XYZ conversion, and the result is
		// scaled so its largest component is 1.
		rgb.mR = (float) Math.pow(R / 255.0f, gamma);
		rgb.mG = (float) Math.pow(G / 255.0f, gamma);
		rgb.mB = (float) Math.pow(B / 255.0f, gamma);
		TXYZ v = rgb.convert2XYZ();
		float max = Math.max(Math.max(v.mX, v.mY), v.mZ);
		v.mX /= max;
		v.mY /= max;
		v.mZ /= max;

		// sourceWB
		mundoXYZ[0][0] = v.mX;
		mundoXYZ[1][1] = v.mY;
		mundoXYZ[2][2] = v.mZ;
		MundoXYZ = matrixmult(mundoXYZ, mMbfd);

		// computation destination gama
		rgb.mR = mCR * rgb.mR + mCG * rgb.mG + mCB * rgb.mB;
		rgb.mG = rgb.mR;
		rgb.mB = rgb.mR;
		v = rgb.convert2XYZ();
		max = Math.max(Math.max(v.mX, v.mY), v.mZ);
		v.mX /= max;
		v.mY /= max;
		v.mZ /= max;

		// refWhiteWB
		xyz[0][0] = v.mX;
		xyz[1][1] = v.mY;
		xyz[2][2] = v.mZ;
		XYZ = matrixmult(xyz, mMbfd);

		// newWB
		MNewXYZ[0][0] = XYZ[0][0] / MundoXYZ[0][0];
		MNewXYZ[1][1] = XYZ[1][1] / MundoXYZ[1][1];
		MNewXYZ[2][2] = XYZ[2][2] / MundoXYZ[2][2];
		return MNewXYZ;

	}

	protected float[][] computeWBCorrectionMatrixWithTT(int Tcurrent, int Twanted, int Tint) {
		float[][] MundoXYZ = new float[4][4];
		float[][] XYZ = new float[4][4];
		float[][] MNewXYZ = new float[4][4];

		float[][] mundoXYZ = new float[4][4];
		float[][] xyz = new float[4][4];

		MundoXYZ = matrixset(MundoXYZ, 0);
		XYZ = matrixset(XYZ, 0);
		MNewXYZ = matrixset(MNewXYZ, 0);

		mundoXYZ = matrixset(mundoXYZ, 0);
		xyz = matrixset(xyz, 0);

		// sourceWB
		TXYZ v = blackBody(Tcurrent);
		mundoXYZ[0][0] = v.mX;
		mundoXYZ[1][1] = v.mY;
		mundoXYZ[2][2] = v.mZ;
		MundoXYZ = matrixmult(mundoXYZ, mMbfd);
		
		// refWhiteWB
		v = blackBody(Twanted); 
		xyz[0][0] = v.mX;
		xyz[1][1] = v.mY;
		xyz[2][2] = v.mZ;
		XYZ = matrixmult(xyz, mMbfd);

		// newWB
		MNewXYZ[0][0] = XYZ[0][0] / MundoXYZ[0][0];
		MNewXYZ[1][1] = XYZ[1][1] / MundoXYZ[1][1];
		MNewXYZ[2][2] = XYZ[2][2] / MundoXYZ[2][2];

		// tint
		MNewXYZ[1][1] -= Tint / 1000.0f;
		MNewXYZ[2][2] += Tint / 1000.0f;

		if (MNewXYZ[1][1] < 0)
			MNewXYZ[1][1] = 0;
		if (MNewXYZ[2][2] < 0)
			MNewXYZ[2][2] = 0;

		matrixset(MundoXYZ, 0);
		matrixset(XYZ, 0);

		// Multiplying by mMbfd and mIMbfd keeps the three gains on the diagonal and leaves the
		// fourth entry 0.
		MundoXYZ = matrixmult(mMbfd, MNewXYZ);
		
		return matrixmult(MundoXYZ, mIMbfd);
	}

}
