package com.torletro.yousnap.camera;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.graphics.Rect;

import com.torletro.yousnap.kernel.preference.PreferenceHolder;
import com.torletro.yousnap.util.CameraUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The focus-area and picture-size maths the camera rests on (the flash order is checked through the screen). */
@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {
    @Test
    public void focusAreaMapsPreviewPixelsToSensorUnits() {
        // a 100 px box at (250, 100) on a 1000 x 2000 preview spans -600..-400 by -950..-850
        assertEquals(new Rect(-600, -950, -400, -850), CameraUtil.calculateFocusAreas(250, 100, 100, 1000, 2000, false));
        // in portrait the sensor lies turned by 90: preview y becomes sensor x, preview x mirrored
        // becomes sensor y (the turn truncates toward zero, hence 399..599 for 400..600)
        assertEquals(new Rect(-950, 399, -850, 599), CameraUtil.calculateFocusAreas(250, 100, 100, 1000, 2000, true));
    }

    @Test
    public void aStoredPictureSizeTheCameraLacksBecomesTheNearestOne() {
        // 1600x1200 (1.92 MP) is not offered: 1920x1080 (2.07 MP) is nearest, 640x480 (0.31 MP) farthest
        PreferenceHolder prefs = PreferenceHolder.instance();
        prefs.setValue("pref_camera_picture_size_key", "1600x1200");
        ArrayList<Point> sizes = new ArrayList<>(Arrays.asList(new Point(1920, 1080), new Point(1280, 720), new Point(640, 480)));
        assertEquals(new Point(1920, 1080), CameraUtil.getPictureSizeByPref(sizes));
        assertEquals("1920x1080", prefs.getValue("pref_camera_picture_size_key"));
    }
}
