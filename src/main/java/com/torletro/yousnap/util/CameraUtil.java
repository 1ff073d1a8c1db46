/*
 * Camera helpers that choose preview and picture sizes from the supported lists, turn a touch
 * point into a focus rectangle in the -1000..1000 space held by FOCUS_AREA_RANGE, and map device
 * orientation to an output rotation. getBestPreviewSize and getPictureSizeByPref both go through
 * _getProperSize. That method keeps an exact match and otherwise asks _getProperResolution, which
 * may reorder the caller's list in place. getPictureSizeByPref also reads and rewrites the stored
 * picture size preference, in the same "WxH" text that genResolutionStrList produces.
 */
package com.torletro.yousnap.util;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.util.Size;

import com.torletro.yousnap.Camera2Activity;
import com.torletro.yousnap.CameraActivity;
import com.torletro.yousnap.kernel.camera.CameraManager;
import com.torletro.yousnap.kernel.preference.PreferenceHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraUtil {
    private static final String TAG = "CameraUtil";
    private static final Rect FOCUS_AREA_RANGE = new Rect(-1000, -1000, 1000, 1000);

    private CameraUtil() {
    }

    /**
     * All three build fields must match; then the angle turns by half a circle, so 270 becomes 90
     * and 90 becomes 270.
     */
    private static int _fix_Picture180Rotated_IfNeed(int degrees) {
        // Wrong for Nexus 5X
        boolean isNexus5X = "google".equalsIgnoreCase(Build.BRAND)
                && "LGE".equalsIgnoreCase(Build.MANUFACTURER)
                && "Nexus 5X".equalsIgnoreCase(Build.MODEL);

        return isNexus5X ? (degrees + 180) % 360 : degrees;
    }

    /**
     * The first pass counts only exact 4:3 sizes (long side * 3 == short side * 4) and tracks the
     * pixel count nearest 8,000,000. The first 4:3 size that is not closer ends the search with
     * the best so far. For 4000x3000, 3264x2448 and 2592x1944 the distances are 4,000,000, 9,728
     * and 2,961,152, so 3264x2448 is returned at the third entry. If the loop finishes without
     * such a stop, the sort below decides.
     */
    private static Point _getProperResolution(ArrayList<Point> resolutionList, final Point ptPattern, final boolean bIsPreview) {
        if (resolutionList.size() > 0) {
            Point resolution = null;
            int idiff = -1;
            // Among 4:3 sizes, stop as soon as the distance to 8 MP stops shrinking
            for (Point pt : resolutionList) {
                int nW = pt.x, nH = pt.y;

                int nMax = Math.max(nW, nH), nMin = Math.min(nW, nH);
                if (nMax * 3 == nMin * 4) {
                    int nDiff = Math.abs(8000000 - nW * nH);
                    if (idiff == -1) {
                        idiff = nDiff;
                        resolution = pt;
                    } else if (nDiff < idiff) {
                        idiff = nDiff;
                        resolution = pt;
                    } else {
                        return resolution;
                    }
                }
            }
            final float fRatio = (float) ptPattern.x / (float) ptPattern.y;
            // The caller's list is sorted in place by how far each area is from the pattern's
            // area, and the head of the list wins. For previews, an exact float match of the
            // width/height ratio ranks ahead of any non-match.
            Collections.sort(resolutionList, new Comparator<Point>() {
                @Override
                public int compare(Point a, Point b) {
                    int nDiffA = Math.abs(ptPattern.x * ptPattern.y - a.x * a.y);
                    int nDiffB = Math.abs(ptPattern.x * ptPattern.y - b.x * b.y);
                    int ret;

                    if (bIsPreview) {
                        boolean bMatchA = (float) a.x / (float) a.y == fRatio;
                        boolean bMatchB = (float) b.x / (float) b.y == fRatio;
                        if (bMatchA == bMatchB)
                            ret = nDiffA - nDiffB;
                        else
                            ret = bMatchA ? -1 : 1;
                    } else {
                        ret = nDiffA - nDiffB;
                    }
                    return ret;
                }
            });
            return resolutionList.get(0);
        }
        // An empty list yields 0x0.
        return new Point(0, 0);
    }

    private static Point _getProperSize(ArrayList<Point> resolutionList, Point pointPattern, String type) {
        Point point = pointPattern;
        // contains uses Point.equals, so only an identical width and height count as a match.
        if (!resolutionList.contains(point)) {
            point = _getProperResolution(resolutionList, pointPattern, "Preview".equals(type));
            Log.d(TAG, "Using " + type + " size(closest/max case): " + point.x + "x" + point.y);
        } else {
            Log.d(TAG, "Using " + type + " size(match case): " + point.x + "x" + point.y);
        }
        return point;
    }

    /**
     * Maps a square of side focusAreaSize, centred on (x, y) in preview pixels, into the
     * -1000..1000 space. The arithmetic is integer, so each edge is truncated before Math.round
     * sees it. For (540, 960), size 100 and a 1080x1920 preview: left is 980000/1080 = 907, minus
     * 1000 gives -93; right is 92, top -53 and bottom 52. recordingHint then rotates the rect by
     * 90 degrees.
     */
    public static Rect calculateFocusAreas(int x, int y, int focusAreaSize, int previewWidth, int previewHeight, boolean recordingHint) {
        Rect output = new Rect(
                Math.round((x - focusAreaSize / 2) * FOCUS_AREA_RANGE.width() / previewWidth) - FOCUS_AREA_RANGE.width() / 2,
                Math.round((y - focusAreaSize / 2) * FOCUS_AREA_RANGE.height() / previewHeight) - FOCUS_AREA_RANGE.height() / 2,
                Math.round((x + focusAreaSize / 2) * FOCUS_AREA_RANGE.width() / previewWidth) - FOCUS_AREA_RANGE.width() / 2,
                Math.round((y + focusAreaSize / 2) * FOCUS_AREA_RANGE.height() / previewHeight) - FOCUS_AREA_RANGE.height() / 2);
        CameraUtil.convertFocusArea(output, recordingHint ? 90 : 0);
        return output;
    }

    /**
     * Compares two {@code Size}s based on their areas.
     */
    public static class CompareSizesByArea implements Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }

    }

    public static class CompareSizesByAspratio implements Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            boolean bFlag_l = false, bFlag_r = false;
            if (bFlag_l) {
                return bFlag_r ? 1 : -1;
            }
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }

    }

    /**
     * Compares width/height ratios within 0.01: 1920x1080 and 1280x720 match (both about 1.778),
     * while 1440x1080 (1.333) does not. The parameters take height first.
     */
    private static boolean checkAspratio(int h1, int w1, int h2, int w2) {

        return Math.abs((double) w1 / (double) h1 - (double) w2 / (double) h2) < 0.01;
    }

    /**
     * Choose the optimal size
     *
     * @Param optimalSize : desire size
     */
    public static Size chooseOptimalSize(Size[] outputSizes,
                                         int width, int height,
                                         int maxWidth, int maxHeight,
                                         Size optimalSize) {

        List<Size> optimalSizes = new ArrayList<Size>();
        List<Size> bigEnough = new ArrayList<Size>();
        List<Size> notBigEnough = new ArrayList<Size>();

        // Sizes whose ratio differs from optimalSize are dropped. Those within maxWidth x
        // maxHeight are split by whether they also reach width x height. Those over that limit but
        // within 1920x1080 are kept apart as a last resort.
        for (Size option : outputSizes) {
            // check aspect ratio
            if (!checkAspratio(option.getHeight(), option.getWidth(),
                    optimalSize.getHeight(), optimalSize.getWidth())) {
                continue;
            }
            if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight) {

                if (option.getWidth() >= width && option.getHeight() >= height) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            } else {
                if (option.getWidth() <= CameraConstants.MAX_PREVIEW_WIDTH
                        && option.getHeight() <= CameraConstants.MAX_PREVIEW_HEIGHT) {
                    optimalSizes.add(option);
                }
            }
        }

        // Pick the smallest of those big enough. If there is no one big enough, pick the
        // largest of those not big enough.
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new CompareSizesByArea());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new CompareSizesByArea());
        } else if (optimalSizes.size() > 0) {
            // The last resort is the smallest oversize candidate, and null means no candidate
            // survived the filters. Example: with 16:9, a 1000x560 request, limits of 1920x1080
            // and sizes 1920x1080, 1280x720 and 640x360, the result is 1280x720.
            return Collections.min(optimalSizes, new CompareSizesByArea());
        } else {
            return null;
        }
    }

    /**
     * Rotates the corners about (0,0) by -degree, then pads the flipped axis by its original span so
     * that left < right and top < bottom again. At 90 and 270 one axis is padded, at 180 both; other
     * angles are only rotated.
     */
    private static void convertFocusArea(Rect rect, int degree) {
        Point originPoint = new Point(0, 0);
        Point topLeft = new Point(
                rect.left,
                rect.top
        );
        Point bottomRight = new Point(
                rect.right,
                rect.bottom
        );
        topLeft = rotatePoint(originPoint, topLeft, -degree);
        bottomRight = rotatePoint(originPoint, bottomRight, -degree);
        // The sizes are read before the corners overwrite the rect. A quarter turn swaps the spans,
        // so 90 pads y by the width and 270 pads x by the height.
        int width = rect.width();
        int height = rect.height();

        rect.left = topLeft.x;
        rect.top = topLeft.y;
        rect.right = bottomRight.x;
        rect.bottom = bottomRight.y;

        // In the 90-degree case from calculateFocusAreas, (-93, -53, 92, 52) has width 185.
        // Rotating the corners gives left -53, top 93, right 52 and bottom -92, and padding by 185
        // yields (-53, -92, 52, 93).
        switch (degree) {
            case 90:
                rect.top -= width;
                rect.bottom += width;
                break;
            case 180:
                rect.top -= height;
                rect.bottom += height;
                rect.left -= width;
                rect.right += width;
                break;
            case 270:
                rect.left -= height;
                rect.right += height;
                break;
            default:
                break;
        }
    }

    public static String[] genResolutionStrList(ArrayList<Point> resolutionList) {
        String[] arrStr = new String[resolutionList.size()];
        int i = 0;
        for (Point pt : resolutionList) {
            // Keeps list order and writes "WxH", the format that getPictureSizeByPref splits on.
            arrStr[i++] = pt.x + "x" + pt.y;
        }
        return arrStr;
    }

    public static Point getBestPreviewSize(ArrayList<Point> previewSizeList, Point pointPattern) {
        // An empty list returns 0x0 before any matching.
        if (previewSizeList.size() <= 0) {
            return new Point(0, 0);
        }

        return _getProperSize(previewSizeList, pointPattern, "Preview");
    }

    /**
     * isSupportCamera2 returns false, so this resolves to CameraActivity.class.
     */
    public static Class getCameraActivityClass() {
        return CameraUtil.isSupportCamera2() ? Camera2Activity.class : CameraActivity.class;
    }

    /**
     * The mapping differs for the front and back cameras. 90 gives 0 and 270 gives 180 for both,
     * while 180 gives 90 on the front camera and 270 on the back. Any other value, 0 included,
     * takes the default: 270 for front, 90 for back. The Nexus 5X adjustment is applied last.
     */
    public static int getOrientationDegree(int orientation) {
        CameraManager cameraManager = CameraManager.instance();
        int degree;
        if (cameraManager.getCurrentCameraId() == cameraManager.getFrontCameraId()) {
            switch (orientation) {
                case 90:
                    degree = 0;
                    break;
                case 180:
                    degree = 90;
                    break;
                case 270:
                    degree = 180;
                    break;
                default:
                    degree = 270;
                    break;
            }
        } else {
            switch (orientation) {
                case 90:
                    degree = 0;
                    break;
                case 180:
                    degree = 270;
                    break;
                case 270:
                    degree = 180;
                    break;
                default:
                    degree = 90;
                    break;
            }
        }
        return _fix_Picture180Rotated_IfNeed(degree);
    }

    public static Point getPictureSizeByPref(ArrayList<Point> pictureSizeList) {
        Point newPictureSize = new Point(0, 0);
        if (pictureSizeList.size() > 0) {
            // The preference must read "WxH" with integers; otherwise the split indexing or
            // Integer.valueOf throws.
            String[] param = PreferenceHolder.instance().getValue("pref_camera_picture_size_key").split("x");
            Point curPictureSize = new Point(Integer.valueOf(param[0]), Integer.valueOf(param[1]));
            newPictureSize = _getProperSize(pictureSizeList, curPictureSize, "Picture");
            // When the stored size is unsupported, the substitute is written back so the next call
            // finds an exact match. An empty list returns 0x0 and leaves the preference unchanged.
            if (!curPictureSize.equals(newPictureSize)) {
                PreferenceHolder.instance().setValue("pref_camera_picture_size_key", newPictureSize.x + "x" + newPictureSize.y);
            }
        }
        return newPictureSize;
    }

    public static boolean isSupportCamera2() {
        return false;
    }

    public static boolean isValidResolution(int width, int height) {
        boolean bFlag1 = width * 3 == height * 4;
        boolean bFlag2 = width * 9 == height * 16;
        // Megapixels rounded to one decimal must be above zero, so tiny sizes fail even at 4:3.
        // 160x120 is 0.0192 MP, rounds to 0.0 and is rejected, while 640x480 gives 0.3 and passes,
        // as does any exact 16:9 size with a nonzero result.
        float megaPixel = Math.round(width * height / 1000000.0 * 10.0) / 10.0f;

        return (megaPixel > 0.0f) && (bFlag1 || bFlag2);
    }

    private static Point rotatePoint(Point origin, Point rotatingPoint, int degree) {
        Point ret = new Point(0, 0);
        int px = origin.x;
        int py = origin.y;
        int ptx = rotatingPoint.x;
        int pty = rotatingPoint.y;
        // Standard rotation about origin by degree; the int cast truncates toward zero.
        ret.x = (int) ((ptx - px) * Math.cos(Math.PI * degree / 180) - (pty - py) * Math.sin(Math.PI * degree / 180) + px);
        ret.y = (int) ((ptx - px) * Math.sin(Math.PI * degree / 180) + (pty - py) * Math.cos(Math.PI * degree / 180) + py);
        return ret;
    }

    public static void sortResolutionList(ArrayList<Point> resolutionList) {
        Collections.sort(resolutionList, new Comparator<Point>() {
            public int compare(Point a, Point b) {
                // Largest area first, sorting the given list in place.
                return (b.x * b.y) - (a.x * a.y);
            }
        });
    }

}
