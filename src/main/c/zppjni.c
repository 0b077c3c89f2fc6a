/*
 * libzppjni: the natives of com.galronor.android.library.photostudio.img.Zpp.
 *
 * A region is given as a bitmap, a byte offset into its pixels (y * rowBytes + x * 4) and its row
 * stride in bytes (rowBytes). Pixels are read and written through Bitmap.getPixels / setPixels, as
 * ARGB ints. Each call returns a status whose low 16 bits, read as a signed short, are negative on
 * failure (see TSts).
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define ZPP_OK      0
#define ZPP_EARG   -1    /* bad bitmap, region or table */
#define ZPP_ENOMEM -2    /* no memory for the work buffers */
#define ZPP_EJNI   -3    /* a Bitmap call threw */

#define FN(name) JNICALL Java_com_galronor_android_library_photostudio_img_Zpp_##name

#define A(p) ((int)((p) >> 24))
#define R(p) ((int)(((p) >> 16) & 255))
#define G(p) ((int)(((p) >> 8) & 255))
#define B(p) ((int)((p) & 255))

static inline int clamp255(float v) {
    return v <= 0.0f ? 0 : v >= 255.0f ? 255 : (int)(v + 0.5f);
}

static inline uint32_t argb(int a, int r, int g, int b) {
    return ((uint32_t)a << 24) | ((uint32_t)r << 16) | ((uint32_t)g << 8) | (uint32_t)b;
}

static inline float lumaOf(uint32_t p, float wr, float wg, float wb) {
    return wr * R(p) + wg * G(p) + wb * B(p);
}

/* ---- region access ------------------------------------------------------------------------- */

/* Finds the pixel position of a region from its byte offset and checks that it fits the bitmap. */
static int locate(JNIEnv *env, jobject bmp, jint offset, jint step, jint w, jint h, int *x, int *y) {
    if (bmp == NULL || step <= 0 || offset < 0 || w < 0 || h < 0)
        return ZPP_EARG;
    jclass cls = (*env)->GetObjectClass(env, bmp);
    jint bw = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    jint bh = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    (*env)->DeleteLocalRef(env, cls);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return ZPP_EJNI;
    }
    *y = offset / step;
    *x = (offset % step) / 4;
    if (*x + w > bw || *y + h > bh)
        return ZPP_EARG;
    return ZPP_OK;
}

/* Reads (write == 0) or writes the w x h region into or from buf, w pixels per row. */
static int pixels(JNIEnv *env, jobject bmp, jint offset, jint step, int w, int h, uint32_t *buf, int write) {
    int x, y;
    int s = locate(env, bmp, offset, step, w, h, &x, &y);
    if (s != ZPP_OK || w == 0 || h == 0)
        return s;
    jsize n = (jsize)w * h;
    jintArray arr = (*env)->NewIntArray(env, n);
    if (arr == NULL) {
        (*env)->ExceptionClear(env);
        return ZPP_ENOMEM;
    }
    jclass cls = (*env)->GetObjectClass(env, bmp);
    jmethodID m = (*env)->GetMethodID(env, cls, write ? "setPixels" : "getPixels", "([IIIIIII)V");
    (*env)->DeleteLocalRef(env, cls);
    if (write)
        (*env)->SetIntArrayRegion(env, arr, 0, n, (const jint *)buf);
    (*env)->CallVoidMethod(env, bmp, m, arr, 0, w, x, y, w, h);
    if (!write && !(*env)->ExceptionCheck(env))
        (*env)->GetIntArrayRegion(env, arr, 0, n, (jint *)buf);
    (*env)->DeleteLocalRef(env, arr);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return ZPP_EJNI;
    }
    return ZPP_OK;
}

static uint32_t *alloc(int w, int h) {
    size_t n = (size_t)w * h;
    return malloc(n ? n * 4 : 4);
}

/* Reads a region into a new buffer; *out is NULL on failure. */
static int readRegion(JNIEnv *env, jobject bmp, jint offset, jint step, jint w, jint h, uint32_t **out) {
    *out = NULL;
    if (w < 0 || h < 0)
        return ZPP_EARG;
    uint32_t *buf = alloc(w, h);
    if (buf == NULL)
        return ZPP_ENOMEM;
    int s = pixels(env, bmp, offset, step, w, h, buf, 0);
    if (s != ZPP_OK)
        free(buf);
    else
        *out = buf;
    return s;
}

/* Writes buf to the region and frees it. */
static int writeRegion(JNIEnv *env, jobject bmp, jint offset, jint step, jint w, jint h, uint32_t *buf) {
    int s = pixels(env, bmp, offset, step, w, h, buf, 1);
    free(buf);
    return s;
}

/* Copies a Java int table of at least 'need' entries into a clamped 256-entry table; a null
 * table is the identity. Shorter tables repeat their last entry. */
static int table(JNIEnv *env, jintArray arr, int lut[256]) {
    for (int i = 0; i < 256; i++)
        lut[i] = i;
    if (arr == NULL)
        return ZPP_OK;
    jsize n = (*env)->GetArrayLength(env, arr);
    if (n <= 0)
        return ZPP_EARG;
    jint tmp[256];
    (*env)->GetIntArrayRegion(env, arr, 0, n < 256 ? n : 256, tmp);
    for (int i = 0; i < 256; i++) {
        int v = tmp[i < n ? i : n - 1];
        lut[i] = v < 0 ? 0 : v > 255 ? 255 : v;
    }
    return ZPP_OK;
}

/* ---- box blur ------------------------------------------------------------------------------ */

/* Blurs one line of n samples, 'stride' bytes apart, with a box of radius k + f (the two outer
 * samples weigh f). Samples past the ends repeat the end sample. */
static void blurLine(uint8_t *p, int n, int stride, int k, float f, double *sum, uint8_t *tmp) {
    sum[0] = 0;
    for (int i = 0; i < n; i++)
        sum[i + 1] = sum[i] + p[(size_t)i * stride];
    double first = p[0], last = p[(size_t)(n - 1) * stride];
    double norm = 1.0 / (2 * k + 1 + 2 * f);
    for (int i = 0; i < n; i++) {
        int a = i - k, b = i + k;
        int lo = a < 0 ? 0 : a, hi = b > n - 1 ? n - 1 : b;
        double s = sum[hi + 1] - sum[lo];
        if (a < 0) s += -a * first;
        if (b > n - 1) s += (b - n + 1) * last;
        if (f > 0) {
            double l = a - 1 < 0 ? first : p[(size_t)(a - 1) * stride];
            double r = b + 1 > n - 1 ? last : p[(size_t)(b + 1) * stride];
            s += f * (l + r);
        }
        tmp[i] = (uint8_t)(s * norm + 0.5);
    }
    for (int i = 0; i < n; i++)
        p[(size_t)i * stride] = tmp[i];
}

/* Box blur of radius r over a w x h image of nch interleaved 8-bit channels, in place. */
static int blur(uint8_t *data, int w, int h, int nch, float r) {
    if (r <= 0.0f || w == 0 || h == 0)
        return ZPP_OK;
    int k = (int)r;
    float f = r - k;
    int n = w > h ? w : h;
    double *sum = malloc(sizeof(double) * (n + 1));
    uint8_t *tmp = malloc(n);
    if (sum == NULL || tmp == NULL) {
        free(sum);
        free(tmp);
        return ZPP_ENOMEM;
    }
    for (int y = 0; y < h; y++)
        for (int c = 0; c < nch; c++)
            blurLine(data + (size_t)y * w * nch + c, w, nch, k, f, sum, tmp);
    for (int x = 0; x < w; x++)
        for (int c = 0; c < nch; c++)
            blurLine(data + (size_t)x * nch + c, h, w * nch, k, f, sum, tmp);
    free(sum);
    free(tmp);
    return ZPP_OK;
}

/* Luminance plane of a region with the given channel weights, blurred with radius r. */
static uint8_t *blurredLuma(const uint32_t *px, int w, int h, float r, float wr, float wg, float wb) {
    size_t n = (size_t)w * h;
    uint8_t *l = malloc(n ? n : 1);
    if (l == NULL)
        return NULL;
    for (size_t i = 0; i < n; i++)
        l[i] = (uint8_t)clamp255(lumaOf(px[i], wr, wg, wb));
    if (blur(l, w, h, 1, r) != ZPP_OK) {
        free(l);
        return NULL;
    }
    return l;
}

/* ---- copy, tables, colour ------------------------------------------------------------------ */

JNIEXPORT jint FN(copy)(JNIEnv *env, jclass cls, jobject src, jint so, jint ss,
                        jobject dst, jint dof, jint ds, jint w, jint h) {
    uint32_t *px;
    int s = readRegion(env, src, so, ss, w, h, &px);
    return s != ZPP_OK ? s : writeRegion(env, dst, dof, ds, w, h, px);
}

/* Maps each colour channel through lutX[lutM[v]]; alpha is kept. */
static int lutApply(JNIEnv *env, jobject src, jint so, jint ss, jobject dst, jint dof, jint ds, jint w, jint h,
                    jintArray master, jintArray red, jintArray green, jintArray blue) {
    int m[256], lr[256], lg[256], lb[256];
    if (master == NULL || table(env, master, m) || table(env, red, lr) || table(env, green, lg)
            || table(env, blue, lb))
        return ZPP_EARG;
    uint32_t *px;
    int s = readRegion(env, src, so, ss, w, h, &px);
    if (s != ZPP_OK)
        return s;
    for (size_t i = 0, n = (size_t)w * h; i < n; i++) {
        uint32_t p = px[i];
        px[i] = argb(A(p), lr[m[R(p)]], lg[m[G(p)]], lb[m[B(p)]]);
    }
    return writeRegion(env, dst, dof, ds, w, h, px);
}

JNIEXPORT jint FN(lut)(JNIEnv *env, jclass cls, jobject src, jint so, jint ss, jobject dst, jint dof, jint ds,
                       jint w, jint h, jintArray lut) {
    return lutApply(env, src, so, ss, dst, dof, ds, w, h, lut, NULL, NULL, NULL);
}

/* Callers pass the master table first, then the red, green and blue tables. */
JNIEXPORT jint FN(lutRGB)(JNIEnv *env, jclass cls, jobject src, jint so, jint ss, jobject dst, jint dof, jint ds,
                          jint w, jint h, jintArray master, jintArray red, jintArray green, jintArray blue) {
    return lutApply(env, src, so, ss, dst, dof, ds, w, h, master, red, green, blue);
}

/* Callers pass the curve already rendered as a 256-entry table. */
JNIEXPORT jint FN(curves)(JNIEnv *env, jclass cls, jobject src, jint so, jint ss, jobject dst, jint dof, jint ds,
                          jint w, jint h, jintArray curve) {
    return lutApply(env, src, so, ss, dst, dof, ds, w, h, curve, NULL, NULL, NULL);
}

/* Scales each pixel's distance from its luma by factor(p). */
static uint32_t saturate(uint32_t p, float factor) {
    float l = lumaOf(p, 0.299f, 0.587f, 0.114f);
    return argb(A(p), clamp255(l + (R(p) - l) * factor), clamp255(l + (G(p) - l) * factor),
                clamp255(l + (B(p) - l) * factor));
}

/* factor 1 keeps the colours, 0 gives gray, 2 doubles the saturation. */
JNIEXPORT jint FN(saturation)(JNIEnv *env, jclass cls, jobject src, jint so, jint ss, jobject dst, jint dof,
                              jint ds, jint w, jint h, jfloat factor) {
    uint32_t *px;
    int s = readRegion(env, src, so, ss, w, h, &px);
    if (s != ZPP_OK)
        return s;
    for (size_t i = 0, n = (size_t)w * h; i < n; i++)
        px[i] = saturate(px[i], factor);
    return writeRegion(env, dst, dof, ds, w, h, px);
}

/* Strength -1..1; weakly saturated colours change most, fully saturated ones not at all. */
JNIEXPORT jint FN(vibrance)(JNIEnv *env, jclass cls, jobject src, jint so, jint ss, jobject dst, jint dof,
                            jint ds, jint w, jint h, jfloat strength) {
    uint32_t *px;
    int s = readRegion(env, src, so, ss, w, h, &px);
    if (s != ZPP_OK)
        return s;
    for (size_t i = 0, n = (size_t)w * h; i < n; i++) {
        uint32_t p = px[i];
        int mx = R(p) > G(p) ? R(p) : G(p), mn = R(p) < G(p) ? R(p) : G(p);
        mx = B(p) > mx ? B(p) : mx;
        mn = B(p) < mn ? B(p) : mn;
        px[i] = saturate(p, 1.0f + strength * (1.0f - (mx - mn) / 255.0f));
    }
    return writeRegion(env, dst, dof, ds, w, h, px);
}

/* Gray from weighted channels. fade keeps that much of the original colour; blend moves the gray
 * toward the lightness (max + min) / 2 of the pixel. */
static int gray(JNIEnv *env, jobject src, jint so, jint ss, jobject dst, jint dof, jint ds, jint w, jint h,
                float wr, float wg, float wb, float fade, float blend) {
    uint32_t *px;
    int s = readRegion(env, src, so, ss, w, h, &px);
    if (s != ZPP_OK)
        return s;
    for (size_t i = 0, n = (size_t)w * h; i < n; i++) {
        uint32_t p = px[i];
        float g = lumaOf(p, wr, wg, wb);
        if (blend != 0.0f) {
            int mx = R(p) > G(p) ? R(p) : G(p), mn = R(p) < G(p) ? R(p) : G(p);
            mx = B(p) > mx ? B(p) : mx;
            mn = B(p) < mn ? B(p) : mn;
            g += ((mx + mn) * 0.5f - g) * blend;
        }
        px[i] = argb(A(p), clamp255(g + (R(p) - g) * fade), clamp255(g + (G(p) - g) * fade),
                     clamp255(g + (B(p) - g) * fade));
    }
    return writeRegion(env, dst, dof, ds, w, h, px);
}

JNIEXPORT jint FN(grayscale)(JNIEnv *env, jclass cls, jobject src, jint so, jint ss, jobject dst, jint dof,
                             jint ds, jint w, jint h, jfloat wr, jfloat wg, jfloat wb) {
    return gray(env, src, so, ss, dst, dof, ds, w, h, wr, wg, wb, 0.0f, 0.0f);
}

JNIEXPORT jint FN(grayscaleEx)(JNIEnv *env, jclass cls, jobject src, jint so, jint ss, jobject dst, jint dof,
                               jint ds, jint w, jint h, jfloat wr, jfloat wg, jfloat wb, jfloat fade, jfloat blend) {
    return gray(env, src, so, ss, dst, dof, ds, w, h, wr, wg, wb, fade, blend);
}

/* White balance: callers pass the diagonal gains of an XYZ correction (the fourth is unused).
 * Each pixel goes RGB -> XYZ (sRGB D65, as TRGB), is scaled per axis, and comes back. */
JNIEXPORT jint FN(temperature)(JNIEnv *env, jclass cls, jobject src, jint so, jint ss, jobject dst, jint dof,
                               jint ds, jint w, jint h, jfloat gx, jfloat gy, jfloat gz, jfloat unused) {
    static const double M[3][3] = {{0.412453, 0.357580, 0.180423},
                                   {0.212671, 0.715160, 0.072169},
                                   {0.019334, 0.119193, 0.950227}};
    double inv[3][3], det, g[3] = {gx, gy, gz};
    float c[3][3];
    det = M[0][0] * (M[1][1] * M[2][2] - M[1][2] * M[2][1]) - M[0][1] * (M[1][0] * M[2][2] - M[1][2] * M[2][0])
          + M[0][2] * (M[1][0] * M[2][1] - M[1][1] * M[2][0]);
    for (int i = 0; i < 3; i++)
        for (int j = 0; j < 3; j++) {
            int i1 = (j + 1) % 3, i2 = (j + 2) % 3, j1 = (i + 1) % 3, j2 = (i + 2) % 3;
            inv[i][j] = (M[i1][j1] * M[i2][j2] - M[i1][j2] * M[i2][j1]) / det;
        }
    for (int i = 0; i < 3; i++)
        for (int j = 0; j < 3; j++) {
            double v = 0;
            for (int k = 0; k < 3; k++)
                v += inv[i][k] * g[k] * M[k][j];
            c[i][j] = (float)v;
        }
    uint32_t *px;
    int s = readRegion(env, src, so, ss, w, h, &px);
    if (s != ZPP_OK)
        return s;
    for (size_t i = 0, n = (size_t)w * h; i < n; i++) {
        uint32_t p = px[i];
        float r = R(p), gr = G(p), b = B(p);
        px[i] = argb(A(p), clamp255(c[0][0] * r + c[0][1] * gr + c[0][2] * b),
                     clamp255(c[1][0] * r + c[1][1] * gr + c[1][2] * b),
                     clamp255(c[2][0] * r + c[2][1] * gr + c[2][2] * b));
    }
    return writeRegion(env, dst, dof, ds, w, h, px);
}

/* ---- histogram and resampling -------------------------------------------------------------- */

JNIEXPORT jint FN(histogram)(JNIEnv *env, jclass cls, jobject src, jint so, jint ss, jint w, jint h,
                             jintArray outR, jintArray outG, jintArray outB, jintArray outL) {
    jintArray out[4] = {outR, outG, outB, outL};
    for (int c = 0; c < 4; c++)
        if (out[c] == NULL || (*env)->GetArrayLength(env, out[c]) < 256)
            return ZPP_EARG;
    uint32_t *px;
    int s = readRegion(env, src, so, ss, w, h, &px);
    if (s != ZPP_OK)
        return s;
    jint bins[4][256];
    memset(bins, 0, sizeof(bins));
    for (size_t i = 0, n = (size_t)w * h; i < n; i++) {
        uint32_t p = px[i];
        bins[0][R(p)]++;
        bins[1][G(p)]++;
        bins[2][B(p)]++;
        bins[3][clamp255(lumaOf(p, 0.299f, 0.587f, 0.114f))]++;
    }
    free(px);
    for (int c = 0; c < 4; c++)
        (*env)->SetIntArrayRegion(env, out[c], 0, 256, bins[c]);
    return ZPP_OK;
}

/* Each destination pixel is the area-weighted mean of the source pixels it covers. */
JNIEXPORT jint FN(downSample)(JNIEnv *env, jclass cls, jobject src, jint so, jint ss, jint sw, jint sh,
                              jobject dst, jint dof, jint ds, jint dw, jint dh) {
    if (dw < 0 || dh < 0 || ((sw == 0 || sh == 0) && dw > 0 && dh > 0))
        return ZPP_EARG;
    uint32_t *px, *out = alloc(dw, dh);
    float *acc = malloc(sizeof(float) * 4 * (dw ? dw : 1));
    int s = out && acc ? readRegion(env, src, so, ss, sw, sh, &px) : ZPP_ENOMEM;
    if (s != ZPP_OK) {
        free(out);
        free(acc);
        return s;
    }
    double fx = (double)sw / (dw ? dw : 1), fy = (double)sh / (dh ? dh : 1);
    for (int oy = 0; oy < dh; oy++) {
        double y0 = oy * fy, y1 = (oy + 1) * fy;
        memset(acc, 0, sizeof(float) * 4 * dw);
        for (int sy = (int)y0; sy < sh && sy < y1; sy++) {
            float wy = (float)((sy + 1 < y1 ? sy + 1 : y1) - (sy > y0 ? sy : y0));
            const uint32_t *line = px + (size_t)sy * sw;
            for (int ox = 0; ox < dw; ox++) {
                double x0 = ox * fx, x1 = (ox + 1) * fx;
                float a = 0, r = 0, g = 0, b = 0;
                for (int sx = (int)x0; sx < sw && sx < x1; sx++) {
                    float wx = (float)((sx + 1 < x1 ? sx + 1 : x1) - (sx > x0 ? sx : x0));
                    uint32_t p = line[sx];
                    a += wx * A(p); r += wx * R(p); g += wx * G(p); b += wx * B(p);
                }
                acc[4 * ox] += wy * a; acc[4 * ox + 1] += wy * r; acc[4 * ox + 2] += wy * g; acc[4 * ox + 3] += wy * b;
            }
        }
        float area = (float)(fx * fy);
        for (int ox = 0; ox < dw; ox++)
            out[(size_t)oy * dw + ox] = argb(clamp255(acc[4 * ox] / area), clamp255(acc[4 * ox + 1] / area),
                                             clamp255(acc[4 * ox + 2] / area), clamp255(acc[4 * ox + 3] / area));
    }
    free(px);
    free(acc);
    return writeRegion(env, dst, dof, ds, dw, dh, out);
}

/* Bilinear interpolation between the source pixel centres. */
JNIEXPORT jint FN(upSample)(JNIEnv *env, jclass cls, jobject src, jint so, jint ss, jint sw, jint sh,
                            jobject dst, jint dof, jint ds, jint dw, jint dh) {
    if (dw < 0 || dh < 0 || ((sw == 0 || sh == 0) && dw > 0 && dh > 0))
        return ZPP_EARG;
    uint32_t *px, *out = alloc(dw, dh);
    int s = out ? readRegion(env, src, so, ss, sw, sh, &px) : ZPP_ENOMEM;
    if (s != ZPP_OK) {
        free(out);
        return s;
    }
    for (int oy = 0; oy < dh; oy++) {
        float y = (oy + 0.5f) * sh / dh - 0.5f;
        y = y < 0 ? 0 : y > sh - 1 ? sh - 1 : y;
        int y0 = (int)y, y1 = y0 + 1 < sh ? y0 + 1 : y0;
        float ty = y - y0;
        for (int ox = 0; ox < dw; ox++) {
            float x = (ox + 0.5f) * sw / dw - 0.5f;
            x = x < 0 ? 0 : x > sw - 1 ? sw - 1 : x;
            int x0 = (int)x, x1 = x0 + 1 < sw ? x0 + 1 : x0;
            float tx = x - x0;
            uint32_t p00 = px[(size_t)y0 * sw + x0], p01 = px[(size_t)y0 * sw + x1];
            uint32_t p10 = px[(size_t)y1 * sw + x0], p11 = px[(size_t)y1 * sw + x1];
            int v[4];
            for (int c = 0; c < 4; c++) {
                int sh8 = 24 - 8 * c;
                float top = ((p00 >> sh8) & 255) * (1 - tx) + ((p01 >> sh8) & 255) * tx;
                float bot = ((p10 >> sh8) & 255) * (1 - tx) + ((p11 >> sh8) & 255) * tx;
                v[c] = clamp255(top * (1 - ty) + bot * ty);
            }
            out[(size_t)oy * dw + ox] = argb(v[0], v[1], v[2], v[3]);
        }
    }
    free(px);
    return writeRegion(env, dst, dof, ds, dw, dh, out);
}

/* ---- blur and local contrast --------------------------------------------------------------- */

JNIEXPORT jint FN(boxFilter)(JNIEnv *env, jclass cls, jobject src, jint so, jint ss, jobject dst, jint dof,
                             jint ds, jint w, jint h, jfloat radius) {
    uint32_t *px;
    int s = readRegion(env, src, so, ss, w, h, &px);
    if (s == ZPP_OK && (s = blur((uint8_t *)px, w, h, 4, radius)) != ZPP_OK)
        free(px);
    return s != ZPP_OK ? s : writeRegion(env, dst, dof, ds, w, h, px);
}

/* Adds amount * (luma - blurred luma) to each channel; with midtones set, the change is weighted
 * toward the middle grays (clarity), otherwise it is plain unsharp masking (sharpen). */
static int detail(JNIEnv *env, jobject src, jint so, jint ss, jobject dst, jint dof, jint ds, jint w, jint h,
                  float amount, float radius, float wr, float wg, float wb, int midtones) {
    uint32_t *px;
    int s = readRegion(env, src, so, ss, w, h, &px);
    if (s != ZPP_OK)
        return s;
    uint8_t *lb = blurredLuma(px, w, h, radius, wr, wg, wb);
    if (lb == NULL) {
        free(px);
        return ZPP_ENOMEM;
    }
    for (size_t i = 0, n = (size_t)w * h; i < n; i++) {
        uint32_t p = px[i];
        float l = lumaOf(p, wr, wg, wb);
        float d = amount * (l - lb[i]);
        if (midtones) {
            float t = l / 127.5f - 1.0f;
            d *= 1.0f - t * t;
        }
        px[i] = argb(A(p), clamp255(R(p) + d), clamp255(G(p) + d), clamp255(B(p) + d));
    }
    free(lb);
    return writeRegion(env, dst, dof, ds, w, h, px);
}

/* Callers pass strength -1..1, the radius, then the luma weights of red, green and blue. */
JNIEXPORT jint FN(clarity)(JNIEnv *env, jclass cls, jobject src, jint so, jint ss, jobject dst, jint dof,
                           jint ds, jint w, jint h, jfloat strength, jfloat radius, jfloat wr, jfloat wg, jfloat wb) {
    return detail(env, src, so, ss, dst, dof, ds, w, h, strength, radius, wr, wg, wb, 1);
}

JNIEXPORT jint FN(sharpen)(JNIEnv *env, jclass cls, jobject src, jint so, jint ss, jobject dst, jint dof,
                           jint ds, jint w, jint h, jfloat amount, jfloat radius, jfloat wr, jfloat wg, jfloat wb) {
    return detail(env, src, so, ss, dst, dof, ds, w, h, amount, radius, wr, wg, wb, 0);
}

/* The curve acts where the mask table, indexed by the blurred luma (radius), is high: each
 * channel moves from v toward curve[v] by mask / 255. Callers then pass the luma weights. */
JNIEXPORT jint FN(shadowsLights)(JNIEnv *env, jclass cls, jobject src, jint so, jint ss, jobject dst, jint dof,
                                 jint ds, jint w, jint h, jintArray curve, jfloat radius, jintArray mask,
                                 jfloat wr, jfloat wg, jfloat wb) {
    int lut[256], m[256];
    if (curve == NULL || mask == NULL || table(env, curve, lut) || table(env, mask, m))
        return ZPP_EARG;
    uint32_t *px;
    int s = readRegion(env, src, so, ss, w, h, &px);
    if (s != ZPP_OK)
        return s;
    uint8_t *lb = blurredLuma(px, w, h, radius, wr, wg, wb);
    if (lb == NULL) {
        free(px);
        return ZPP_ENOMEM;
    }
    for (size_t i = 0, n = (size_t)w * h; i < n; i++) {
        uint32_t p = px[i];
        float k = m[lb[i]] / 255.0f;
        px[i] = argb(A(p), clamp255(R(p) + (lut[R(p)] - R(p)) * k), clamp255(G(p) + (lut[G(p)] - G(p)) * k),
                     clamp255(B(p) + (lut[B(p)] - B(p)) * k));
    }
    free(lb);
    return writeRegion(env, dst, dof, ds, w, h, px);
}

/* ---- position-dependent effects ------------------------------------------------------------ */
/* The region's pixel (i, j) lies at (offX + x + i, offY + y + j) of the whole (scaled) image,
 * where (x, y) is the region's place in its bitmap and (offX, offY) the offset callers pass. */

/* Darkens (strength > 0) or lightens (strength < 0) toward the edges of the ellipse of radii
 * (rx, ry) centred at (rx, ry); the change is full in the image corners. */
JNIEXPORT jint FN(vignette)(JNIEnv *env, jclass cls, jobject src, jint so, jint ss, jobject dst, jint dof,
                            jint ds, jint w, jint h, jfloat strength, jfloat rx, jfloat ry, jint offX, jint offY) {
    int x, y;
    uint32_t *px;
    int s = locate(env, src, so, ss, w, h, &x, &y);
    if (s != ZPP_OK || (s = readRegion(env, src, so, ss, w, h, &px)) != ZPP_OK)
        return s;
    if (rx < 1) rx = 1;
    if (ry < 1) ry = 1;
    for (int j = 0; j < h; j++) {
        float dy = (offY + y + j - ry) / ry;
        for (int i = 0; i < w; i++) {
            float dx = (offX + x + i - rx) / rx;
            float f = (dx * dx + dy * dy) * 0.5f;
            f = f > 1 ? strength : f * f * strength;
            uint32_t p = px[(size_t)j * w + i];
            int r = R(p), g = G(p), b = B(p);
            if (f > 0)
                px[(size_t)j * w + i] = argb(A(p), clamp255(r * (1 - f)), clamp255(g * (1 - f)), clamp255(b * (1 - f)));
            else
                px[(size_t)j * w + i] = argb(A(p), clamp255(r - (255 - r) * f), clamp255(g - (255 - g) * f),
                                             clamp255(b - (255 - b) * f));
        }
    }
    return writeRegion(env, dst, dof, ds, w, h, px);
}

/* Weight of the blurred copy: 0 inside the inner circle, 1 beyond the outer one, smooth between. */
static float circleWeight(float px, float py, float cx, float cy, float inner, float outer) {
    float d = sqrtf((px - cx) * (px - cx) + (py - cy) * (py - cy));
    if (d <= inner) return 0;
    if (d >= outer) return 1;
    float t = (d - inner) / (outer - inner);
    return t * t * (3 - 2 * t);
}

/* Weight of the blurred copy across the horizontal focus band: 1 above blurStart and below
 * blurEnd, 0 between focusStart and focusEnd, linear in between. */
static float bandWeight(float py, float blurStart, float focusStart, float focusEnd, float blurEnd) {
    if (py <= blurStart || py >= blurEnd) return 1;
    if (py < focusStart) return (focusStart - py) / (focusStart - blurStart);
    if (py > focusEnd) return (py - focusEnd) / (blurEnd - focusEnd);
    return 0;
}

/* Mixes sharp and blurred regions (both w x h) by weight; for the tilt-shift, the blurred part
 * is lit by 'light' and the whole result saturated by 'color' (both 1 for the circle). */
static void mix(uint32_t *sharp, const uint32_t *blurred, int w, int h, int x0, int y0, int circle,
                const float *q, float light, float color) {
    for (int j = 0; j < h; j++)
        for (int i = 0; i < w; i++) {
            size_t k = (size_t)j * w + i;
            float gx = (float)(x0 + i), gy = (float)(y0 + j);
            float t = circle ? circleWeight(gx, gy, q[0], q[1], q[2], q[3]) : bandWeight(gy, q[0], q[1], q[2], q[3]);
            uint32_t p = sharp[k], b = blurred[k];
            uint32_t o = argb(clamp255(A(p) + (A(b) - A(p)) * t), clamp255(R(p) + (R(b) * light - R(p)) * t),
                              clamp255(G(p) + (G(b) * light - G(p)) * t), clamp255(B(p) + (B(b) * light - B(p)) * t));
            sharp[k] = color != 1.0f ? saturate(o, color) : o;
        }
}

/* Blends src with an already blurred region (tile path) or with its own box blur of 'radius'
 * (whole image, blurredBmp NULL), then writes the result to dst. */
static int blend(JNIEnv *env, jobject src, jint so, jint ss, jobject blurredBmp, jint bo, jint bs, float radius,
                 jobject dst, jint dof, jint ds, jint w, jint h, int circle, const float *q, float light,
                 float color, jint offX, jint offY) {
    int x, y;
    uint32_t *px, *bl;
    int s = locate(env, src, so, ss, w, h, &x, &y);
    if (s != ZPP_OK || (s = readRegion(env, src, so, ss, w, h, &px)) != ZPP_OK)
        return s;
    if (blurredBmp != NULL) {
        s = readRegion(env, blurredBmp, bo, bs, w, h, &bl);
    } else if ((bl = alloc(w, h)) == NULL) {
        s = ZPP_ENOMEM;
    } else {
        memcpy(bl, px, (size_t)w * h * 4);
        if ((s = blur((uint8_t *)bl, w, h, 4, radius)) != ZPP_OK)
            free(bl);
    }
    if (s != ZPP_OK) {
        free(px);
        return s;
    }
    mix(px, bl, w, h, offX + x, offY + y, circle, q, light, color);
    free(bl);
    return writeRegion(env, dst, dof, ds, w, h, px);
}

/* Callers pass the blur radius, the circle centre, the inner and outer focus radii and the
 * region's offset in the image. */
JNIEXPORT jint FN(circleBlur)(JNIEnv *env, jclass cls, jobject src, jint so, jint ss, jobject dst, jint dof,
                              jint ds, jint w, jint h, jfloat radius, jfloat cx, jfloat cy, jfloat inner,
                              jfloat outer, jint offX, jint offY) {
    float q[4] = {cx, cy, inner, outer};
    return blend(env, src, so, ss, NULL, 0, 0, radius, dst, dof, ds, w, h, 1, q, 1.0f, 1.0f, offX, offY);
}

JNIEXPORT jint FN(circleBlurBlend)(JNIEnv *env, jclass cls, jobject src, jint so, jint ss, jobject blurred,
                                   jint bo, jint bs, jobject dst, jint dof, jint ds, jint w, jint h, jfloat cx,
                                   jfloat cy, jfloat inner, jfloat outer, jint offX, jint offY) {
    float q[4] = {cx, cy, inner, outer};
    return blend(env, src, so, ss, blurred, bo, bs, 0, dst, dof, ds, w, h, 1, q, 1.0f, 1.0f, offX, offY);
}

/* Callers pass the blur radius, the four band edges (image rows), the light and colour
 * multipliers and the region's offset in the image. */
JNIEXPORT jint FN(tiltShift)(JNIEnv *env, jclass cls, jobject src, jint so, jint ss, jobject dst, jint dof,
                             jint ds, jint w, jint h, jfloat radius, jfloat blurStart, jfloat focusStart,
                             jfloat focusEnd, jfloat blurEnd, jfloat light, jfloat color, jint offX, jint offY) {
    float q[4] = {blurStart, focusStart, focusEnd, blurEnd};
    return blend(env, src, so, ss, NULL, 0, 0, radius, dst, dof, ds, w, h, 0, q, light, color, offX, offY);
}

JNIEXPORT jint FN(tiltShiftBlend)(JNIEnv *env, jclass cls, jobject src, jint so, jint ss, jobject blurred,
                                  jint bo, jint bs, jobject dst, jint dof, jint ds, jint w, jint h,
                                  jfloat blurStart, jfloat focusStart, jfloat focusEnd, jfloat blurEnd,
                                  jfloat light, jfloat color, jint offX, jint offY) {
    float q[4] = {blurStart, focusStart, focusEnd, blurEnd};
    return blend(env, src, so, ss, blurred, bo, bs, 0, dst, dof, ds, w, h, 0, q, light, color, offX, offY);
}
