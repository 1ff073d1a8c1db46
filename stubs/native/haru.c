/*
 * Replacement for the app's native "haru" library (libharu.so): the JNI glue behind
 * com.torletro.yousnap.kernel.pdf.PDFWrapper's native methods, handing on to Debian's libharu
 * (libhpdf, package libhpdf-dev). Built by pom.xml's native-haru execution into
 * target/native/libharu.so.
 *
 * One document at a time (PDFWrapper has no handle): createPDF opens it, addPage starts a page,
 * the drawing calls work on the last page, savePDF writes the file and releaseResources frees it.
 * Coordinates from Java have their origin at the page's top-left corner (PDFWrapper puts the
 * watermark at y = page height - text height / 2); they are turned into PDF's bottom-left ones
 * here.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <hpdf.h>

#define FN(name) Java_com_torletro_yousnap_kernel_pdf_PDFWrapper_##name

static HPDF_Doc doc = NULL;
static HPDF_Page page = NULL;
static HPDF_REAL pageHeight = 0;

static void onError(HPDF_STATUS error_no, HPDF_STATUS detail_no, void *user_data) {
    fprintf(stderr, "haru: error 0x%04X, detail %u\n", (unsigned) error_no, (unsigned) detail_no);
}

/* Returns 1 when the call succeeded, and clears the document's error state otherwise. */
static jboolean ok(HPDF_STATUS status) {
    if (status != HPDF_OK) {
        HPDF_ResetError(doc);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(releaseResources)(JNIEnv *env, jobject thiz) {
    if (doc != NULL) {
        HPDF_Free(doc);
    }
    doc = NULL;
    page = NULL;
    pageHeight = 0;
}

JNIEXPORT jboolean JNICALL FN(createPDF)(JNIEnv *env, jobject thiz) {
    FN(releaseResources)(env, thiz);
    doc = HPDF_New(onError, NULL);
    if (doc == NULL) {
        return JNI_FALSE;
    }
    HPDF_SetCompressionMode(doc, HPDF_COMP_ALL);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(addPage)(JNIEnv *env, jobject thiz, jfloat width, jfloat height) {
    if (doc == NULL) {
        return JNI_FALSE;
    }
    page = HPDF_AddPage(doc);
    if (page == NULL) {
        HPDF_ResetError(doc);
        return JNI_FALSE;
    }
    if (!ok(HPDF_Page_SetWidth(page, width)) || !ok(HPDF_Page_SetHeight(page, height))) {
        return JNI_FALSE;
    }
    pageHeight = height;
    return JNI_TRUE;
}

/* JPEG files are embedded as they are (DCT); PNG files, told by their signature, are decoded. */
static HPDF_Image loadImage(const char *path) {
    unsigned char sig[8] = {0};
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return NULL;
    }
    size_t n = fread(sig, 1, sizeof(sig), f);
    fclose(f);
    if (n == sizeof(sig) && memcmp(sig, "\x89PNG\r\n\x1a\n", 8) == 0) {
        return HPDF_LoadPngImageFromFile(doc, path);
    }
    return HPDF_LoadJpegImageFromFile(doc, path);
}

/*
 * Draws the image turned clockwise by orientation (0, 90, 180 or 270 degrees, from its EXIF), with
 * the top-left corner of the turned image at (x, y) and scale relative to its pixel size.
 */
JNIEXPORT jboolean JNICALL FN(drawImage)(JNIEnv *env, jobject thiz, jstring jpath, jfloat x, jfloat y,
        jfloat scale, jint orientation) {
    if (doc == NULL || page == NULL || jpath == NULL) {
        return JNI_FALSE;
    }
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    HPDF_Image image = loadImage(path);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (image == NULL) {
        HPDF_ResetError(doc);
        return JNI_FALSE;
    }
    HPDF_REAL w = HPDF_Image_GetWidth(image) * scale;
    HPDF_REAL h = HPDF_Image_GetHeight(image) * scale;
    HPDF_REAL a = 1, b = 0, c = 0, d = 1; /* clockwise turn in PDF's y-up space */
    switch (((orientation % 360) + 360) % 360) {
        case 90:  a = 0;  b = -1; c = 1;  d = 0;  break;
        case 180: a = -1; b = 0;  c = 0;  d = -1; break;
        case 270: a = 0;  b = 1;  c = -1; d = 0;  break;
        default: break;
    }
    /* centre of the turned image, whose sides swap on a quarter turn */
    HPDF_REAL cx = x + ((a == 0) ? h : w) / 2;
    HPDF_REAL cy = pageHeight - (y + ((a == 0) ? w : h) / 2);
    jboolean ret = ok(HPDF_Page_GSave(page))
            && ok(HPDF_Page_Concat(page, a, b, c, d, cx, cy))
            && ok(HPDF_Page_DrawImage(page, image, -w / 2, -h / 2, w, h))
            && ok(HPDF_Page_GRestore(page));
    return ret;
}

/* Writes one line in Helvetica with its baseline at y (from the top); returns its width or -1. */
static HPDF_REAL showText(JNIEnv *env, jstring jtext, jfloat x, jfloat y, jint fontSize) {
    if (doc == NULL || page == NULL || jtext == NULL) {
        return -1;
    }
    HPDF_Font font = HPDF_GetFont(doc, "Helvetica", NULL);
    if (font == NULL) {
        HPDF_ResetError(doc);
        return -1;
    }
    const char *text = (*env)->GetStringUTFChars(env, jtext, NULL);
    jboolean ret = ok(HPDF_Page_BeginText(page))
            && ok(HPDF_Page_SetFontAndSize(page, font, (HPDF_REAL) fontSize))
            && ok(HPDF_Page_TextOut(page, x, pageHeight - y, text))
            && ok(HPDF_Page_EndText(page));
    HPDF_REAL width = ret ? HPDF_Page_TextWidth(page, text) : -1;
    (*env)->ReleaseStringUTFChars(env, jtext, text);
    return width;
}

JNIEXPORT jboolean JNICALL FN(printText)(JNIEnv *env, jobject thiz, jstring text, jfloat x, jfloat y,
        jint fontSize) {
    return showText(env, text, x, y, fontSize) >= 0 ? JNI_TRUE : JNI_FALSE;
}

/* The text, and over it a borderless link to url. */
JNIEXPORT jboolean JNICALL FN(printLinkedText)(JNIEnv *env, jobject thiz, jstring text, jstring jurl,
        jfloat x, jfloat y, jint fontSize) {
    HPDF_REAL width = showText(env, text, x, y, fontSize);
    if (width < 0 || jurl == NULL) {
        return JNI_FALSE;
    }
    HPDF_Rect rect = { x, pageHeight - y - fontSize / 4.0f, x + width, pageHeight - y + fontSize };
    const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
    HPDF_Annotation link = HPDF_Page_CreateURILinkAnnot(page, rect, url);
    (*env)->ReleaseStringUTFChars(env, jurl, url);
    if (link == NULL) {
        HPDF_ResetError(doc);
        return JNI_FALSE;
    }
    return ok(HPDF_LinkAnnot_SetBorderStyle(link, 0, 0, 0));
}

JNIEXPORT jboolean JNICALL FN(addTextAnnotation)(JNIEnv *env, jobject thiz, jstring jtext, jfloat left,
        jfloat bottom, jfloat right, jfloat top) {
    if (doc == NULL || page == NULL || jtext == NULL) {
        return JNI_FALSE;
    }
    HPDF_Rect rect = { left, pageHeight - bottom, right, pageHeight - top };
    const char *text = (*env)->GetStringUTFChars(env, jtext, NULL);
    HPDF_Annotation annot = HPDF_Page_CreateTextAnnot(page, rect, text, NULL);
    (*env)->ReleaseStringUTFChars(env, jtext, text);
    if (annot == NULL) {
        HPDF_ResetError(doc);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(setPassword)(JNIEnv *env, jobject thiz, jstring jowner, jstring juser) {
    if (doc == NULL || jowner == NULL || juser == NULL) {
        return JNI_FALSE;
    }
    const char *owner = (*env)->GetStringUTFChars(env, jowner, NULL);
    const char *user = (*env)->GetStringUTFChars(env, juser, NULL);
    jboolean ret = ok(HPDF_SetPassword(doc, owner, user));
    (*env)->ReleaseStringUTFChars(env, jowner, owner);
    (*env)->ReleaseStringUTFChars(env, juser, user);
    return ret;
}

JNIEXPORT jboolean JNICALL FN(savePDF)(JNIEnv *env, jobject thiz, jstring jpath) {
    if (doc == NULL || jpath == NULL) {
        return JNI_FALSE;
    }
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    jboolean ret = ok(HPDF_SaveToFile(doc, path));
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return ret;
}
