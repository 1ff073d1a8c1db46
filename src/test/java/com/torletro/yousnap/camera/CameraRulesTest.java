package com.torletro.yousnap.camera;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import com.torletro.yousnap.util.CameraUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The focus-area maths the tap focus rests on (the flash order is checked through the screen). */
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
}
