/*
 * Stand-in for the native page-detection library behind com.torletro.yousnap.module.Picasso
 * (libPicasso.so + libPicasso-jni.so), which is not in the tree and which no registry serves.
 * Own code, written from the callers (module/PicassoHolder, CameraActivity, EditorFragment,
 * SmartNoteFragment). It does the real work on the image it is given: decodes the JPEG with
 * libjpeg (Debian's libjpeg62-turbo), finds the four corners of the largest bright quadrilateral
 * on a darker ground (the whole frame when nothing stands out), flattens the chosen quadrilateral
 * by a perspective warp, applies the enhance mode (0 original, 1 high contrast, 2 moderate,
 * 3 grey scale) and writes the page as a JPEG. Built by pom.xml into libPicasso-jni.so; the
 * empty libPicasso.so only satisfies Picasso's first System.loadLibrary call.
 * Corners are x0,y0..x3,y3 in source pixels: top-left, top-right, bottom-right, bottom-left.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include <setjmp.h>
#include <pthread.h>
#include <jpeglib.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static unsigned char *src;          /* RGB, 3 bytes a pixel */
static int srcW, srcH, srcColorSpace;
static int detected[8], corners[8];
static int enhanceMode;
static unsigned char *outBuf;       /* RGBA result handed out as a direct ByteBuffer */

/* ---------- JPEG ---------- */

struct err { struct jpeg_error_mgr pub; jmp_buf jump; };

static void onError(j_common_ptr cinfo) { longjmp(((struct err *) cinfo->err)->jump, 1); }

static int decode(const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return 0;
    struct jpeg_decompress_struct ci;
    struct err je;
    unsigned char *volatile img = NULL;
    ci.err = jpeg_std_error(&je.pub);
    je.pub.error_exit = onError;
    if (setjmp(je.jump)) {
        jpeg_destroy_decompress(&ci);
        fclose(f);
        free(img);
        return 0;
    }
    jpeg_create_decompress(&ci);
    jpeg_stdio_src(&ci, f);
    jpeg_read_header(&ci, TRUE);
    ci.out_color_space = JCS_RGB;
    jpeg_start_decompress(&ci);
    int w = ci.output_width, h = ci.output_height;
    img = malloc((size_t) w * h * 3);
    if (!img) longjmp(je.jump, 1);
    while (ci.output_scanline < ci.output_height) {
        JSAMPROW row = img + (size_t) ci.output_scanline * w * 3;
        jpeg_read_scanlines(&ci, &row, 1);
    }
    srcColorSpace = ci.jpeg_color_space;
    jpeg_finish_decompress(&ci);
    jpeg_destroy_decompress(&ci);
    fclose(f);
    free(src);
    src = img;
    srcW = w;
    srcH = h;
    return 1;
}

static int encode(const char *path, const unsigned char *rgba, int w, int h, int stride, int grey) {
    FILE *f = fopen(path, "wb");
    if (!f) return 0;
    struct jpeg_compress_struct ci;
    struct err je;
    unsigned char *volatile row = malloc((size_t) w * 3);
    if (!row) { fclose(f); return 0; }
    ci.err = jpeg_std_error(&je.pub);
    je.pub.error_exit = onError;
    if (setjmp(je.jump)) {
        jpeg_destroy_compress(&ci);
        fclose(f);
        free(row);
        return 0;
    }
    jpeg_create_compress(&ci);
    jpeg_stdio_dest(&ci, f);
    ci.image_width = w;
    ci.image_height = h;
    ci.input_components = grey ? 1 : 3;
    ci.in_color_space = grey ? JCS_GRAYSCALE : JCS_RGB;
    jpeg_set_defaults(&ci);
    jpeg_set_quality(&ci, 90, TRUE);
    jpeg_start_compress(&ci, TRUE);
    for (int y = 0; y < h; y++) {
        const unsigned char *p = rgba + (size_t) y * stride;
        for (int x = 0; x < w; x++) {
            if (grey) row[x] = p[4 * x];
            else memcpy(row + 3 * x, p + 4 * x, 3);
        }
        JSAMPROW r = row;
        jpeg_write_scanlines(&ci, &r, 1);
    }
    jpeg_finish_compress(&ci);
    jpeg_destroy_compress(&ci);
    fclose(f);
    free(row);
    return 1;
}

/* ---------- Detection ---------- */

static void fullFrame(int *c) {
    int v[8] = {0, 0, srcW, 0, srcW, srcH, 0, srcH};
    memcpy(c, v, sizeof v);
}

static double quadArea(const double *q) {
    double a = 0;
    for (int i = 0; i < 4; i++) {
        int j = (i + 1) % 4;
        a += q[2 * i] * q[2 * j + 1] - q[2 * j] * q[2 * i + 1];
    }
    return fabs(a) / 2;
}

/* Works on a grey copy at most 256 pixels a side: Otsu threshold, opening, the largest bright
 * region, and of its extreme points along the axes and the diagonals the quad with more area. */
static void detect(void) {
    fullFrame(detected);
    int f = (srcW > srcH ? srcW : srcH) / 256 + 1;
    int w = srcW / f, h = srcH / f, n = w * h;
    if (w < 8 || h < 8) return;
    unsigned char *g = malloc(n), *m = calloc(n, 1), *t = calloc(n, 1);
    int *stack = malloc(sizeof(int) * n), *label = calloc(n, sizeof(int));
    if (!g || !m || !t || !stack || !label) goto done;
    long hist[256] = {0};
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            long s = 0;
            for (int dy = 0; dy < f; dy++) {
                const unsigned char *p = src + ((size_t) (y * f + dy) * srcW + x * f) * 3;
                for (int dx = 0; dx < f; dx++, p += 3) s += p[0] * 299 + p[1] * 587 + p[2] * 114;
            }
            g[y * w + x] = (unsigned char) (s / (1000L * f * f));
            hist[g[y * w + x]]++;
        }
    double sum = 0, sumB = 0, best = -1;
    long wB = 0;
    int thr = 128;
    for (int i = 0; i < 256; i++) sum += (double) i * hist[i];
    for (int i = 0; i < 256; i++) {
        wB += hist[i];
        if (wB == 0 || wB == n) continue;
        sumB += (double) i * hist[i];
        double mB = sumB / wB, mF = (sum - sumB) / (n - wB);
        double between = (double) wB * (n - wB) * (mB - mF) * (mB - mF);
        if (between > best) { best = between; thr = i; }
    }
    double darkMean = 0, brightMean = 0;
    long dark = 0;
    for (int i = 0; i <= thr; i++) { darkMean += (double) i * hist[i]; dark += hist[i]; }
    if (dark == 0 || dark == n) goto done;
    brightMean = (sum - darkMean) / (n - dark);
    darkMean /= dark;
    if (brightMean - darkMean < 40) goto done;          /* nothing stands out */
    for (int i = 0; i < n; i++) t[i] = g[i] > thr;
    for (int y = 1; y < h - 1; y++)                      /* erode */
        for (int x = 1; x < w - 1; x++) {
            int k = y * w + x, on = 1;
            for (int dy = -1; dy <= 1 && on; dy++)
                for (int dx = -1; dx <= 1; dx++) if (!t[k + dy * w + dx]) { on = 0; break; }
            m[k] = on;
        }
    memset(t, 0, n);
    for (int y = 1; y < h - 1; y++)                      /* dilate */
        for (int x = 1; x < w - 1; x++)
            if (m[y * w + x])
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++) t[(y + dy) * w + x + dx] = 1;
    int bestLabel = 0, bestSize = 0, next = 0;
    for (int i = 0; i < n; i++) {
        if (!t[i] || label[i]) continue;
        int sp = 0, size = 0;
        label[i] = ++next;
        stack[sp++] = i;
        while (sp) {
            int k = stack[--sp], x = k % w, y = k / w;
            size++;
            int nb[4] = {x > 0 ? k - 1 : -1, x < w - 1 ? k + 1 : -1, y > 0 ? k - w : -1, y < h - 1 ? k + w : -1};
            for (int j = 0; j < 4; j++)
                if (nb[j] >= 0 && t[nb[j]] && !label[nb[j]]) { label[nb[j]] = next; stack[sp++] = nb[j]; }
        }
        if (size > bestSize) { bestSize = size; bestLabel = next; }
    }
    if (bestSize < n / 20 || bestSize > n * 95 / 100) goto done;
    /* extremes: axes (left, top, right, bottom) and diagonals (tl, tr, br, bl) */
    int ax[4][2] = {{0}}, dg[4][2] = {{0}};
    long axv[4] = {w, h, -1, -1}, dgv[4] = {1L << 30, -(1L << 30), -(1L << 30), 1L << 30};
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            if (label[y * w + x] != bestLabel) continue;
            if (x < axv[0]) { axv[0] = x; ax[0][0] = x; ax[0][1] = y; }
            if (y < axv[1]) { axv[1] = y; ax[1][0] = x; ax[1][1] = y; }
            if (x > axv[2]) { axv[2] = x; ax[2][0] = x; ax[2][1] = y; }
            if (y > axv[3]) { axv[3] = y; ax[3][0] = x; ax[3][1] = y; }
            if (x + y < dgv[0]) { dgv[0] = x + y; dg[0][0] = x; dg[0][1] = y; }
            if (x - y > dgv[1]) { dgv[1] = x - y; dg[1][0] = x; dg[1][1] = y; }
            if (x + y > dgv[2]) { dgv[2] = x + y; dg[2][0] = x; dg[2][1] = y; }
            if (x - y < dgv[3]) { dgv[3] = x - y; dg[3][0] = x; dg[3][1] = y; }
        }
    double qa[8], qd[8];
    for (int i = 0; i < 4; i++) {
        /* a pixel at x covers source x*f .. x*f+f: push each point out to its outer edge */
        qa[2 * i] = ax[i][0] * f + (i == 2 ? f : 0);
        qa[2 * i + 1] = ax[i][1] * f + (i == 3 ? f : 0);
        qd[2 * i] = dg[i][0] * f + (i == 1 || i == 2 ? f : 0);
        qd[2 * i + 1] = dg[i][1] * f + (i >= 2 ? f : 0);
    }
    double *q = quadArea(qd) >= quadArea(qa) ? qd : qa;
    /* order clockwise from the top-left: by angle about the centre, starting at min x+y */
    double cx = (q[0] + q[2] + q[4] + q[6]) / 4, cy = (q[1] + q[3] + q[5] + q[7]) / 4, ang[4];
    int idx[4] = {0, 1, 2, 3};
    for (int i = 0; i < 4; i++) ang[i] = atan2(q[2 * i + 1] - cy, q[2 * i] - cx);
    for (int i = 0; i < 4; i++)
        for (int j = i + 1; j < 4; j++)
            if (ang[idx[j]] < ang[idx[i]]) { int s = idx[i]; idx[i] = idx[j]; idx[j] = s; }
    int start = 0;
    for (int i = 1; i < 4; i++)
        if (q[2 * idx[i]] + q[2 * idx[i] + 1] < q[2 * idx[start]] + q[2 * idx[start] + 1]) start = i;
    for (int i = 0; i < 4; i++) {
        int k = idx[(start + i) % 4];
        int x = (int) lround(q[2 * k]), y = (int) lround(q[2 * k + 1]);
        detected[2 * i] = x < 0 ? 0 : x > srcW ? srcW : x;
        detected[2 * i + 1] = y < 0 ? 0 : y > srcH ? srcH : y;
    }
done:
    free(g); free(m); free(t); free(stack); free(label);
}

/* ---------- Flattening and enhancing ---------- */

/* the output's unit square (s,t) onto the quad: x = (a s + b t + c) / (g s + h t + 1), ... */
static void squareToQuad(const int *c, double *k) {
    double x0 = c[0], y0 = c[1], x1 = c[2], y1 = c[3], x2 = c[4], y2 = c[5], x3 = c[6], y3 = c[7];
    double sx = x0 - x1 + x2 - x3, sy = y0 - y1 + y2 - y3;
    double dx1 = x1 - x2, dx2 = x3 - x2, dy1 = y1 - y2, dy2 = y3 - y2;
    double den = dx1 * dy2 - dx2 * dy1, g = 0, h = 0;
    if (fabs(den) > 1e-9) {
        g = (sx * dy2 - dx2 * sy) / den;
        h = (dx1 * sy - sx * dy1) / den;
    }
    k[0] = x1 - x0 + g * x1; k[1] = x3 - x0 + h * x3; k[2] = x0;
    k[3] = y1 - y0 + g * y1; k[4] = y3 - y0 + h * y3; k[5] = y0;
    k[6] = g; k[7] = h;
}

static void enhance(unsigned char *rgba, int w, int h, int stride) {
    if (enhanceMode == 3) {
        for (int y = 0; y < h; y++) {
            unsigned char *p = rgba + (size_t) y * stride;
            for (int x = 0; x < w; x++, p += 4)
                p[0] = p[1] = p[2] = (unsigned char) ((p[0] * 299 + p[1] * 587 + p[2] * 114) / 1000);
        }
        return;
    }
    if (enhanceMode != 1 && enhanceMode != 2) return;
    long hist[256] = {0}, n = (long) w * h;
    for (int y = 0; y < h; y++) {
        unsigned char *p = rgba + (size_t) y * stride;
        for (int x = 0; x < w; x++, p += 4) hist[(p[0] * 299 + p[1] * 587 + p[2] * 114) / 1000]++;
    }
    /* moderate: stretch the 1st..99th percentile; high contrast: 2nd..50th (the paper turns white),
     * then deepen the darks. The span is kept wide enough that a plain page is not blown up. */
    double loP = enhanceMode == 1 ? 0.02 : 0.01, hiP = enhanceMode == 1 ? 0.50 : 0.99;
    int lo = 0, hi = 255, span = enhanceMode == 1 ? 96 : 160;
    long acc = 0;
    for (int i = 0; i < 256; i++) { acc += hist[i]; if (acc <= n * loP) lo = i; if (acc < n * hiP) hi = i + 1; }
    if (hi > 255) hi = 255;
    if (hi - lo < span) lo = hi - span;
    unsigned char lut[256];
    for (int i = 0; i < 256; i++) {
        double v = (i - lo) * 255.0 / (hi - lo);
        if (enhanceMode == 1) v = 255 - (255 - v) * 1.5;
        lut[i] = (unsigned char) (v < 0 ? 0 : v > 255 ? 255 : v);
    }
    for (int y = 0; y < h; y++) {
        unsigned char *p = rgba + (size_t) y * stride;
        for (int x = 0; x < w; x++, p += 4) { p[0] = lut[p[0]]; p[1] = lut[p[1]]; p[2] = lut[p[2]]; }
    }
}

/* the quad in `corners` flattened to w x h RGBA (rows `stride` bytes apart) and enhanced */
static unsigned char *render(int w, int h, int stride) {
    if (!src || w <= 0 || h <= 0 || stride < 4 * w) return NULL;
    unsigned char *out = malloc((size_t) stride * h);
    if (!out) return NULL;
    double k[8];
    squareToQuad(corners, k);
    for (int v = 0; v < h; v++) {
        unsigned char *o = out + (size_t) v * stride;
        double t = (v + 0.5) / h;
        for (int u = 0; u < w; u++, o += 4) {
            double s = (u + 0.5) / w, z = k[6] * s + k[7] * t + 1;
            double x = (k[0] * s + k[1] * t + k[2]) / z - 0.5, y = (k[3] * s + k[4] * t + k[5]) / z - 0.5;
            x = x < 0 ? 0 : x > srcW - 1 ? srcW - 1 : x;
            y = y < 0 ? 0 : y > srcH - 1 ? srcH - 1 : y;
            int x0 = (int) x, y0 = (int) y, x1 = x0 < srcW - 1 ? x0 + 1 : x0, y1 = y0 < srcH - 1 ? y0 + 1 : y0;
            double fx = x - x0, fy = y - y0;
            const unsigned char *a = src + ((size_t) y0 * srcW + x0) * 3, *b = src + ((size_t) y0 * srcW + x1) * 3;
            const unsigned char *c = src + ((size_t) y1 * srcW + x0) * 3, *d = src + ((size_t) y1 * srcW + x1) * 3;
            for (int i = 0; i < 3; i++)
                o[i] = (unsigned char) ((a[i] * (1 - fx) + b[i] * fx) * (1 - fy) + (c[i] * (1 - fx) + d[i] * fx) * fy + 0.5);
            o[3] = 255;
        }
    }
    enhance(out, w, h, stride);
    return out;
}

/* ---------- JNI ---------- */

/* The byte order that Bitmap.copyPixelsFromBuffer takes for ARGB_8888 differs between hosts
 * (R,G,B,A on a device, the host Skia's B,G,R,A, A,R,G,B in a fake bitmap), so it is read
 * once from a 1 x 1 bitmap of the caller's own class loader: order[] holds the byte index of
 * A, R, G and B. */
static int order[4] = {3, 0, 1, 2};
static int probed;

static void probeOrder(JNIEnv *env) {
    if (probed) return;
    probed = 1;
    unsigned char px[4] = {0x40, 0x80, 0xC0, 0xFF};
    jclass bitmap = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass config = bitmap ? (*env)->FindClass(env, "android/graphics/Bitmap$Config") : NULL;
    if (!config) { (*env)->ExceptionClear(env); return; }
    jobject argb = (*env)->GetStaticObjectField(env, config,
            (*env)->GetStaticFieldID(env, config, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jobject bmp = (*env)->CallStaticObjectMethod(env, bitmap, (*env)->GetStaticMethodID(env, bitmap, "createBitmap",
            "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), 1, 1, argb);
    if ((*env)->ExceptionCheck(env) || !bmp) { (*env)->ExceptionClear(env); return; }
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bitmap, "copyPixelsFromBuffer", "(Ljava/nio/Buffer;)V"),
            (*env)->NewDirectByteBuffer(env, px, 4));
    jint c = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bitmap, "getPixel", "(II)I"), 0, 0);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return; }
    int comp[4] = {(c >> 24) & 255, (c >> 16) & 255, (c >> 8) & 255, c & 255}, o[4], seen = 0;
    for (int i = 0; i < 4; i++)
        for (int j = 0; j < 4; j++)
            if (abs(comp[i] - px[j]) <= 2) { o[i] = j; seen |= 1 << j; }
    if (seen == 15) memcpy(order, o, sizeof o);
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_torletro_yousnap_module_Picasso_##name

JNI(void, nativePicassoLoad)(JNIEnv *env, jobject self) {
    (void) env; (void) self;           /* the state is static; loading again keeps it */
}

JNI(void, nativePicassoUnload)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    free(src); free(outBuf);
    src = outBuf = NULL;
    srcW = srcH = srcColorSpace = enhanceMode = 0;
    memset(detected, 0, sizeof detected);
    memset(corners, 0, sizeof corners);
    pthread_mutex_unlock(&lock);
}

JNI(jboolean, nativeSetAutoNoteImageSource)(JNIEnv *env, jobject self, jstring path, jobject info) {
    (void) self;
    if (!path) return JNI_FALSE;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    int ok = decode(p);
    if (ok) {
        detect();
        memcpy(corners, detected, sizeof corners);
    }
    int w = srcW, h = srcH, cs = srcColorSpace;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!ok) return JNI_FALSE;
    if (info) {
        jclass c = (*env)->GetObjectClass(env, info);
        (*env)->SetIntField(env, info, (*env)->GetFieldID(env, c, "width", "I"), w);
        (*env)->SetIntField(env, info, (*env)->GetFieldID(env, c, "height", "I"), h);
        (*env)->SetIntField(env, info, (*env)->GetFieldID(env, c, "colorspace", "I"), cs);
    }
    return JNI_TRUE;
}

JNI(jboolean, nativeGetAutoNoteCorners)(JNIEnv *env, jobject self, jintArray out) {
    (void) self;
    if (!out || (*env)->GetArrayLength(env, out) < 8) return JNI_FALSE;
    pthread_mutex_lock(&lock);
    jint c[8];
    for (int i = 0; i < 8; i++) c[i] = detected[i];
    int ok = src != NULL;
    pthread_mutex_unlock(&lock);
    (*env)->SetIntArrayRegion(env, out, 0, 8, c);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNI(void, nativeSetAutoNoteCorners)(JNIEnv *env, jobject self, jintArray in, jintArray suggest) {
    (void) self;
    if (!in || (*env)->GetArrayLength(env, in) < 8) return;
    jint c[8];
    (*env)->GetIntArrayRegion(env, in, 0, 8, c);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < 8; i++) corners[i] = c[i];
    pthread_mutex_unlock(&lock);
    if (suggest && (*env)->GetArrayLength(env, suggest) >= 2) {
        double top = hypot(c[2] - c[0], c[3] - c[1]), bottom = hypot(c[4] - c[6], c[5] - c[7]);
        double left = hypot(c[6] - c[0], c[7] - c[1]), right = hypot(c[4] - c[2], c[5] - c[3]);
        jint s[2] = {(jint) lround(top > bottom ? top : bottom), (jint) lround(left > right ? left : right)};
        if (s[0] < 1) s[0] = 1;
        if (s[1] < 1) s[1] = 1;
        (*env)->SetIntArrayRegion(env, suggest, 0, 2, s);
    }
}

JNI(void, nativeSetAutoNoteEnhanceMode)(JNIEnv *env, jobject self, jint mode) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    enhanceMode = mode;
    pthread_mutex_unlock(&lock);
}

JNI(jobject, nativeGetAutoNoteImageBufferByCorners)(JNIEnv *env, jobject self, jint w, jint h, jint stride) {
    (void) self;
    probeOrder(env);
    pthread_mutex_lock(&lock);
    free(outBuf);
    outBuf = render(w, h, stride);
    unsigned char *b = outBuf;
    for (int y = 0; b && y < h; y++) {
        unsigned char *p = b + (size_t) y * stride;
        for (int x = 0; x < w; x++, p += 4) {
            unsigned char r = p[0], g = p[1], bl = p[2];
            p[order[0]] = 255; p[order[1]] = r; p[order[2]] = g; p[order[3]] = bl;
        }
    }
    pthread_mutex_unlock(&lock);
    return b ? (*env)->NewDirectByteBuffer(env, b, (jlong) stride * h) : NULL;
}

JNI(void, nativeReleaseAutoNoteImageBuffer)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    free(outBuf);
    outBuf = NULL;
    pthread_mutex_unlock(&lock);
}

JNI(void, nativeGetAutoNoteImageArrayByCorners)(JNIEnv *env, jobject self, jint w, jint h, jint stride, jintArray pixels) {
    (void) self;
    if (!pixels || (*env)->GetArrayLength(env, pixels) < (jsize) w * h) return;
    pthread_mutex_lock(&lock);
    unsigned char *b = render(w, h, stride);
    pthread_mutex_unlock(&lock);
    if (!b) return;
    jint *row = malloc(sizeof(jint) * w);
    for (int y = 0; row && y < h; y++) {
        const unsigned char *p = b + (size_t) y * stride;
        for (int x = 0; x < w; x++, p += 4) row[x] = (jint) (0xFF000000u | p[0] << 16 | p[1] << 8 | p[2]);
        (*env)->SetIntArrayRegion(env, pixels, y * w, w, row);
    }
    free(row);
    free(b);
}

JNI(jboolean, nativeSaveAutoNoteImage)(JNIEnv *env, jobject self, jstring path, jint w, jint h, jint stride, jint flag) {
    (void) self;
    if (!path) return JNI_FALSE;
    pthread_mutex_lock(&lock);
    unsigned char *b = render(w, h, stride);
    pthread_mutex_unlock(&lock);
    if (!b) return JNI_FALSE;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    /* flag is the source's colour space: a grey source is written grey */
    int ok = encode(p, b, w, h, stride, flag == JCS_GRAYSCALE);
    (*env)->ReleaseStringUTFChars(env, path, p);
    free(b);
    return ok ? JNI_TRUE : JNI_FALSE;
}
