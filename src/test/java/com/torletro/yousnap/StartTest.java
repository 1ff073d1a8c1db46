package com.torletro.yousnap;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import android.os.Environment;
import android.os.Looper;

import com.torletro.yousnap.stubs.StubsTestSupport;

/**
 * The start: opens the app as its user does. It looks up the MAIN/LAUNCHER activity in the
 * manifest, launches it (Robolectric creates the manifest's Application, App, first) and saves
 * what the first screen shows as start.png in the build directory (target/start.png). The app's
 * servers are the local one of stubs/server, which this class starts and points the app at.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void start() throws Exception {
        // the device: external storage mounted; the app's servers: the local one of stubs/server
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (StubsTestSupport.Server server = StubsTestSupport.startServer(null)) {
            start(RuntimeEnvironment.getApplication());
        }
    }

    private void start(Context context) throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView().getRootView();
        int w = context.getResources().getDisplayMetrics().widthPixels;
        int h = context.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));

        // this class lies in <build dir>/test-classes/com/torletro/yousnap (target/ by default)
        File buildDir = new File(StartTest.class.getResource("StartTest.class").toURI()).getParentFile()
                .getParentFile().getParentFile().getParentFile().getParentFile();
        File png = new File(buildDir, "start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start screen: " + activity.getClass().getName() + " -> " + png);
    }
}
