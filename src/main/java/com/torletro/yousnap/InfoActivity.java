/*
 * Shows an information screen: a fixed version string appended to the product text, three license
 * texts read from app assets, and a back button. A touch listener on the top bar counts presses in
 * the rightmost fifth of the screen width. On the eleventh such press it flips the
 * "pref_key_is_test_server" preference between "On" and "Off", starts an InitNoticeTask and shows
 * a toast. The counter lives in the activity instance, so it starts again at zero whenever the
 * activity is recreated.
 */
package com.torletro.yousnap;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.torletro.yousnap.kernel.preference.PreferenceHolder;
import com.torletro.yousnap.notice.InitNoticeTask;
import com.torletro.yousnap.util.IOUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class InfoActivity extends BaseFragmentActivity {
    private static final String TAG = "InfoActivity";
    /**
     * Number of qualifying top-bar presses since the last toggle; it is reset once it passes 10,
     * so every eleventh press in the right-hand strip toggles the preference.
     */
    private int migiCount = 0;

    /**
     * Reads the stream line by line and ends every line with '\n', so any non-empty result ends
     * with a newline. On IOException it prints the stack trace and returns the text read before
     * the failure.
     */
    private static String getStringFromInputStream(InputStream stream) {
        InputStreamReader is = null;
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            is = new InputStreamReader(stream);
            br = new BufferedReader(is);
            while ((line = br.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeIt(br, is);
        }
        return sb.toString();
    }

    /**
     * If the asset cannot be opened, the exception is printed and the view keeps its layout text.
     * A null view still has its asset read, but nothing is shown.
     */
    private void loadLicenseToTextView(String assetName, TextView textView) {
        InputStream stream = null;
        try {
            stream = getAssets().open(assetName);
            String str = getStringFromInputStream(stream);
            if (null != textView) {
                textView.setText(str);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeIt(stream);
        }
    }

    private void setupLicense() {
        loadLicenseToTextView("libharu_license.txt", (TextView)findViewById(R.id.textPdfLicnese));
        loadLicenseToTextView("libjpegturbo_license.txt", (TextView)findViewById(R.id.textlibjpegturboLicnese));
        loadLicenseToTextView("materiallibrary_license.txt", (TextView)findViewById(R.id.textMaterialLibraryLicnese));
    }

    private void setupVersionName() {
        // Uses append rather than setText, so the version follows whatever label the layout
        // already puts in this view.
        TextView textView = (TextView) findViewById(R.id.textProductInfo);
        textView.append("2.3.3");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        findViewById(R.id.btnInfoBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Width is measured once at creation. For example, on a 1080-pixel-wide screen the
        // threshold is 1080*4/5 = 864, so only presses with x >= 864 count.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        final int width = displaymetrics.widthPixels;
        findViewById(R.id.info_topBar).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        // Presses left of the threshold are ignored and leave the counter
                        // unchanged.
                        if (event.getX() < width*4/5)
                            break;

                        migiCount++;
                        if (migiCount > 10) {
                            migiCount = 0;
                            PreferenceHolder p = PreferenceHolder.instance();
                            String newValue = "On";
                            // Any stored value other than "On", including null, becomes "On"; only
                            // "On" becomes "Off".
                            String origValue = p.getValue("pref_key_is_test_server");
                            if ("On".equals(origValue)) {
                                newValue = "Off";
                            }
                            p.setValue("pref_key_is_test_server", newValue);

                            String candidate_srId = getString(R.string.SR_NUMBER);
                            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

                            // Runs after the new preference value is stored, with the device
                            // window manager and the SR_NUMBER string resource.
                            new InitNoticeTask(windowManager, candidate_srId).execute();

                            Toast.makeText(InfoActivity.this, "Test Server " + newValue, Toast.LENGTH_LONG).show();
                        }

                        break;
                    }
                }

                // Returns false so the touch is not consumed. Only ACTION_DOWN is handled, so
                // later events of the gesture are not needed.
                return false;
            }
        });


        setupVersionName();


        setupLicense();

    }
}
