/*
 * Answers android.graphics.pdf.PdfRenderer's page calls from a pdfbox document. create loads the
 * document and builds a renderer on it. getNumPages, the page-size getters and renderPage then
 * read that document by page index. ensurePdfDestroyed closes the document and sets it to null, as
 * it is before create, so the other calls only work between those two.
 */
package com.torletro.yousnap.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.ImageType;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Host stand-in: Robolectric has no native PDF engine (pdfium) behind android.graphics.pdf.PdfRenderer,
 * so this shadow of its hidden PdfProcessor hands on to pdfbox-android. Pages are drawn with
 * transparent background, as PdfRenderer does. Registered in src/test/resources/robolectric.properties.
 */
@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
public class ShadowPdfProcessor {
    /**
     * Set by create and cleared by ensurePdfDestroyed; renderer draws from this same document.
     */
    private PDDocument document;
    private PDFRenderer renderer;

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        // The stream is not closed: that would close the caller's descriptor.
        document = PDDocument.load(new FileInputStream(input.getFileDescriptor()));
        renderer = new PDFRenderer(document);
    }

    @Implementation
    protected int getNumPages() {
        return document.getNumberOfPages();
    }

    /**
     * Returns width then height, in PDF points, of the crop box as displayed: a rotation of 90 or
     * 270 degrees swaps them, so a 612 x 792 box turned by 90 gives {792, 612}, while 0 and 180
     * keep them as they are.
     */
    private float[] size(int index) {
        PDPage page = document.getPage(index);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        return new float[] {turned ? box.getHeight() : box.getWidth(), turned ? box.getWidth() : box.getHeight()};
    }

    @Implementation
    protected int getPageWidth(int index) {
        // The cast drops the fraction, so 595.3 points gives 595.
        return (int) size(index)[0];
    }

    @Implementation
    protected int getPageHeight(int index) {
        return (int) size(index)[1];
    }

    /**
     * Does nothing: each call reads its page from the loaded document by index, so no per-page
     * state is kept.
     */
    @Implementation
    protected void retainPage(int index) {
    }

    @Implementation
    protected void releasePage(int index) {
    }

    /** Without a transform the page fills the bitmap, as PdfRenderer.Page.render does. */
    @Implementation
    protected void renderPage(int index, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params,
            boolean flag) throws IOException {
        // The clip is set before the transform is concatenated, so it is in bitmap pixels.
        Canvas canvas = new Canvas(bitmap);
        if (clip != null) {
            canvas.clipRect(clip);
        }
        float[] s = size(index);
        // Without a transform the page is rendered at the bitmap's width, e.g. a 612-point page
        // into a 306-pixel bitmap gives scale 0.5; with a transform it is rendered at one pixel
        // per point and the matrix maps it onto the bitmap.
        float scale = (transform == null) ? bitmap.getWidth() / s[0] : 1f;
        Bitmap page = renderer.renderImage(index, scale, ImageType.ARGB);
        if (transform != null) {
            canvas.concat(transform);
        }
        // With no transform the image is stretched over the whole bitmap, so width and height
        // scale apart when the aspect ratios differ; with one it is drawn at page size in points
        // before the matrix applies.
        canvas.drawBitmap(page, null, (transform == null)
                ? new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()) : new RectF(0, 0, s[0], s[1]), null);
    }

    @Implementation
    protected void ensurePdfDestroyed() throws IOException {
        // The null check and the reset make a second call do nothing.
        if (document != null) {
            document.close();
        }
        document = null;
    }
}
