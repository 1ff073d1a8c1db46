/*
 * Opens one PDF file for page counting and rendering to bitmaps, choosing a backend once in the
 * constructor: Android's PdfRenderer over a read-only file descriptor on API 21 and later,
 * PdfBox-Android below that. If opening fails the backend stays null, so getPageCount returns 0
 * and renderPage returns null. Callers construct, query or render pages, then call closeRenderer
 * to release the file.
 */
package com.torletro.yousnap.kernel.pdf;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.ImageType;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;

public class PDFHandler {

    private ParcelFileDescriptor mFileDescriptor;
    private PdfRenderer mPdfRenderer;

    private String mFilePath;

    public PDFHandler(String filePath) {

        mFilePath = filePath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            File file = new File(mFilePath);
            try {
                mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

                if (mFileDescriptor != null) {
                    mPdfRenderer = new PdfRenderer(mFileDescriptor);
                }
            } catch (Exception e) {
                // to do -> no permission? file not found?
                mPdfRenderer = null;
                // If the descriptor opened but PdfRenderer rejected the file, it is closed here so
                // no descriptor stays open without a renderer to use it.
                if (mFileDescriptor != null) {
                    try {
                        mFileDescriptor.close();
                    } catch (IOException closeError) {
                        // nothing more to release
                    }
                    mFileDescriptor = null;
                }
            }
        }
        else {
            File file = new File(mFilePath);
            try {
                // An unreadable file leaves both document and renderer null.
                document = PDDocument.load(file);
                renderer = new PDFRenderer(document);
            } catch (IOException e) {

            }
        }
    }

    /**
     * Releases whichever backend the constructor opened; the renderer is closed before the
     * descriptor it reads from.
     */
    public void closeRenderer() throws IOException
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mPdfRenderer != null) {
                mPdfRenderer.close();
            }
            if (mFileDescriptor != null) {
                mFileDescriptor.close();
            }
        }
        else if (document != null) {
            document.close();
        }
    }

    public int getPageCount()
    {

        int count = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mPdfRenderer != null) {
                count = mPdfRenderer.getPageCount();
            }
        } else if (document != null) {
            count = document.getNumberOfPages();
        }
        return count;
    }

    public android.graphics.Bitmap renderPage(int pageIndex)
    {
        android.graphics.Bitmap bitmap = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // An index at or past the page count returns null instead of opening a page.
            if (mPdfRenderer == null || mPdfRenderer.getPageCount() <= pageIndex) {
                return null;
            }

            PdfRenderer.Page rendererPage = mPdfRenderer.openPage(pageIndex);

            // The bitmap matches the page size in points, so an A4 page of 595 by 842 points gives
            // a 595 by 842 pixel bitmap.
            bitmap = android.graphics.Bitmap.createBitmap(rendererPage.getWidth(),
                    rendererPage.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            // Unpainted parts of the page show white, not transparent.
            bitmap.eraseColor(android.graphics.Color.WHITE);
            // Renders the whole page with no clipping or transform; the page is closed right
            // after, since PdfRenderer allows only one open page at a time.
            rendererPage.render(bitmap, null, null,
                    PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            // close the page
            rendererPage.close();
        } else {
            if (renderer == null) {
                return null;
            }
            try {
                // Scale 1 renders at 72 dpi, one pixel per point; a render error yields a blank
                // 100 by 100 bitmap instead of null.
                bitmap = renderer.renderImage(pageIndex, 1, ImageType.ARGB);
            } catch (IOException e) {
                bitmap = android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888);
            }

        }
        return bitmap;
    }

    /**
     * PDFBox
     */
    PDFRenderer renderer;
    private PDDocument document;
}
