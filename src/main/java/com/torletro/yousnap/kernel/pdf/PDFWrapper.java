package com.torletro.yousnap.kernel.pdf;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import com.torletro.yousnap.App;
import com.torletro.yousnap.R;
import com.torletro.yousnap.util.AppRating;
import com.torletro.yousnap.util.FileUtil;
import com.torletro.yousnap.util.IabUtil;
import com.torletro.yousnap.util.ImageUtil;
import com.torletro.yousnap.util.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * Builds a PDF from image files through the native methods of the "haru" library. Each existing
 * image gets its own page.
 */
public class PDFWrapper {
    /**
     * nDirection 0 picks landscape for wide images on preset sizes, and 2 always swaps width and
     * height. nPageSize indexes PAGE_SIZE, where 0 means a page sized from the image.
     */
    public PDFWrapper(int nDirection, int nPageSize) {
        m_nDirection = nDirection;
        m_nPageSizeSetting = nPageSize;
    }

    /**
     * Returns true only if every existing image produced a page and the file was saved. Missing
     * files are logged and skipped. An empty list, or one with no existing files, returns false
     * and saves nothing.
     */
    public boolean generatePDF(String strFilePath, ArrayList<String> arrStrImagePath, ArrayList<String> arrStrCaption) {
        boolean bRet = false;

        // prepare processing resource
        Rect rectWatermark = new Rect();
        Resources res = App.getContext().getResources();
        final String strFormat = res.getString(R.string.pdf_watermark);
        final String strCompanyName = res.getString(R.string.company_name);
        final String strAppName = res.getString(R.string.app_name);

        String strWatermark = String.format(strFormat, strCompanyName, strAppName);
        String strLink = AppRating.getStoreUri(App.getContext()).toString();
        Paint paint = new Paint();
        paint.setTextSize(res.getDimensionPixelSize(R.dimen.pdf_watermark_hyperlink_font_size));
        paint.setTypeface(Typeface.create("HELVETICA", Typeface.NORMAL));
        // The watermark's height is reserved at the bottom of every page.
        paint.getTextBounds(strWatermark, 0, strWatermark.length(), rectWatermark);

        // begin
        try {
            createPDF();

            // generate pdf
            for (int i = 0; i < arrStrImagePath.size(); ++i)
            {
                if (FileUtil.isFileExist(arrStrImagePath.get(i)) == false) {
                    Log.w(TAG, "image file is not existed: " + arrStrImagePath.get(i));
                    continue;
                }

                // Get image size
                Point pointImageOriSize = ImageUtil.getImageSize(arrStrImagePath.get(i));

                // Get processed image size by page size setting
                Point pointImageScaledSize = getImageScaledSize(m_nPageSizeSetting, pointImageOriSize.x, pointImageOriSize.y);

                // Get page size by page size setting
                float[] arrayPageSize = getPageSize(m_nPageSizeSetting, pointImageScaledSize.x, pointImageScaledSize.y);

                // Add new page
                bRet = addPage(arrayPageSize[0], arrayPageSize[1]);

                // Add image
                if (bRet) {
                    // Add border for each image
                    int nImageBorderX = (int)(pointImageScaledSize.x * BORDER_RATIO);
                    // The border is 1% of the scaled size on each side, e.g. 20 px for a 2048 px
                    // width.
                    int nImageBorderY = (int)(pointImageScaledSize.y * BORDER_RATIO);

                    // Keep aspect ratio of image in page
                    float[] arraySrcSize = { (float)pointImageOriSize.x, (float)pointImageOriSize.y };
                    // The watermark height is reserved even when no caption will be printed.
                    float[] arrayDestRegionSize = { arrayPageSize[0] - nImageBorderX*2,
                                                    arrayPageSize[1] - nImageBorderY*2 - rectWatermark.height() };
                    // Fitting starts from the original pixel size, so element 2 of the result is
                    // the scale from the original image, and that scale is given to drawImage.
                    float[] arrayDestSize = Util.resizeToFitRegion(arraySrcSize, arrayDestRegionSize);

                    // Locate image position on the page to center
                    float[] arrayStartCoordinate =  {
                            (arrayPageSize[0] - arrayDestSize[0]) / 2,
                            (arrayPageSize[1] - arrayDestSize[1]) / 2 };

                    // Draw image
                    float fImageScale = arrayDestSize[2];
                    int orientation = ImageUtil.getExifOrientation(arrStrImagePath.get(i));
                    bRet = drawImage(arrStrImagePath.get(i),
                            arrayStartCoordinate[0],
                            arrayStartCoordinate[1],
                            fImageScale,
                            orientation);

                }

                // Add caption
                if (bRet && !IabUtil.isPro()) {
                    int nFontSize = res.getDimensionPixelSize(R.dimen.pdf_watermark_hyperlink_font_size);
                    bRet = printLinkedText(strWatermark,
                            strLink,
                            10,
                            arrayPageSize[1] - rectWatermark.height() / 2,
                            nFontSize);

                }

                // stop at the first failed page
                if (!bRet) {
                    break;
                }
            }

            // save
            if (bRet) {
                bRet = savePDF(strFilePath);
            }
        } catch (Exception e) {
            bRet = false;
            Log.e(TAG, e.getMessage());
        } finally {
            try {
                // Runs after success, failure or exception, so native resources are released on
                // every call.
                releaseResources();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return bRet;
    }

    // Common border will be added for each image
    private final float BORDER_RATIO = 0.01f;   // percentage to image

    /**
     * Upper bound used by getImageScaledSize.
     */
    private final int MAX_WIDTH = 2048;
    private final int MAX_HEIGHT = 2048;

    public native boolean createPDF();

    public native boolean addPage(float nWidth, float nHeight);

    public native boolean drawImage(String strImagePath, float nStartX, float nStartY, float fImageScale, int orientation);

    public native boolean printText(String strText, float nStartX, float nStartY, int nFontSize);

    public native boolean printLinkedText(String strText, String url, float nStartX, float nStartY, int nFontSize);

    public native boolean addTextAnnotation(String strText, float nStartXLeft, float nStartYBottom,
            float nEndXRight, float nEndYTop);

    public native boolean savePDF(String strSavePath);

    public native void releaseResources();

    public native boolean setPassword(String ownerPassword, String userPassword);

    private final String TAG = "PDFWrapper";

    /**
     * Sizes are in points, and rows are indexed by the page size setting, so their order must
     * match those IDs. Row 0 is a placeholder for the size taken from the image.
     */
    private final float[][] PAGE_SIZE = {
            /*USER_SIZE*/           {0, 0},
            /*ID_PDF_PAGESIZE_A3*/  {842, 1191},
            /*ID_PDF_PAGESIZE_A4*/  {595, 842},    // DEFAULT
            /*ID_PDF_PAGESIZE_A5*/  {420, 595},
            /*ID_PDF_PAGESIZE_B4*/  {709, 1001},
            /*ID_PDF_PAGESIZE_B5*/  {499, 709},
            /*ID_PDF_PAGESIZE_LETTER*/      {612, 792},
            /*ID_PDF_PAGESIZE_LEGAL*/       {612, 1008},
            /*ID_PDF_PAGESIZE_LEDGER*/      {792, 1224},
            /*ID_PDF_PAGESIZE_EXECUTIVE*/   {522, 756},
            /*ID_PDF_PAGESIZE_US4X6*/       {283, 417},
            /*ID_PDF_PAGESIZE_US4X8*/       {612, 935},
            /*ID_PDF_PAGESIZE_US5X7*/       {649, 935}
    };

    static {
        try {
            System.loadLibrary("haru");
        } catch (UnsatisfiedLinkError e) {
            // A native library is bound to the first class loader that loads it. A host that loads
            // this class again in another class loader (the test host's sandboxes) loads a copy.
            loadCopy(e);
        }
    }

    private static void loadCopy(UnsatisfiedLinkError e) {
        for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
            File lib = new File(dir, System.mapLibraryName("haru"));
            if (lib.isFile()) {
                try {
                    File copy = File.createTempFile("haru", ".so");
                    copy.deleteOnExit();
                    Files.copy(lib.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    System.load(copy.getPath());
                    return;
                } catch (IOException io) {
                    break;
                }
            }
        }
        throw e;
    }

    private int m_nDirection = 0;
    /**
     * Index 2 is the A4 row.
     */
    private int m_nPageSizeSetting = 2; // a4

    /*
    ** Get image processed size before draw
    ** regarding image, border
    */
    public final Point getImageScaledSize(int nPageSize, int nWidth, int nHeight) {
        Point pointScaledSize = new Point();

        // Scale down to fit MAX_WIDTH / MAX_HEIGHT unless custom page size
        // is used and the image already fits

        if (nPageSize != 0 || nWidth > MAX_WIDTH || nHeight > MAX_HEIGHT) {

            // Keep aspect ratio of image in page
            float[] arraySrcSize = {(float) nWidth, (float) nHeight};
            float[] arrayDestRegionSize = { (float)MAX_WIDTH,
                                            (float)MAX_HEIGHT };
            float[] scaledSize = Util.resizeToFitRegion(arraySrcSize, arrayDestRegionSize);

            pointScaledSize.set((int) scaledSize[0], (int) scaledSize[1]);

        } else {
            pointScaledSize.set(nWidth, nHeight);
        }

        return pointScaledSize;
    }

    /*
    ** Get target page size
    ** regarding image and direction
    */
    public final float[] getPageSize(int nPageSize, int nWidth, int nHeight) {
        float[] pageSize = null;

        if (nPageSize == 0) {
            pageSize = new float[] {
                    nWidth + nWidth * 2 * BORDER_RATIO,
                    nHeight + nHeight * 2 * BORDER_RATIO };
        } else if (nPageSize > 0 && nPageSize < PAGE_SIZE.length) {
            pageSize = new float[2];

            pageSize[0] = PAGE_SIZE[nPageSize][0];  // with
            pageSize[1] = PAGE_SIZE[nPageSize][1];  // height
        } else {
            pageSize = new float[2];

            pageSize[0] = 0; // width
            pageSize[1] = 0; // height
        }

        // Automatic landscape applies only to preset sizes, since an image-sized page already
        // follows the image's shape.
        boolean bPageOrientationLandscape =
                nPageSize != 0 && m_nDirection == 0 && (nWidth > nHeight);
        if (m_nDirection == 2 || bPageOrientationLandscape) {
            float tmp = pageSize[1];
            pageSize[1] = pageSize[0];
            pageSize[0] = tmp;
        }

        return pageSize;
    }
}
