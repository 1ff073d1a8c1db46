/*
 * Shows a full-screen privacy-policy consent screen whose product name, description and background
 * come from intent extras, and records acceptance through GDPRHandler before finishing. onCreate
 * locks the requested orientation first and then builds the layout. The layout picks a background
 * and title spacing from the current rotation and sets a description whose policy phrase becomes a
 * tapped link. That link opens GDPRWebActivity with a URL built from the device language, or shows
 * an alert when offline. A hidden gesture of ten taps on the title opens a dialog that toggles
 * GDPRHandler's debug mode.
 */
package com.torletro.clgdpr;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.yousnap.R;
import com.torletro.yousnap.network.NetworkManager;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GDPRConfirmActivity extends AppCompatActivity {
    /**
     * Looked up in onCreate only after the layout is set, and read only when the debug-mode dialog
     * is shown.
     */
    private FrameLayout mLoadingPanel;

    /**
     * Builds the policy URL by appending the three-letter code from getSupportISO3LanguageCode and
     * a product name, then passes it through NetworkManager.toLocalServer. The product comes from
     * the request-name extra, or a fixed default when the intent has no extras.
     */
    private String getProperPrivacyPolicyURL() {
        String url_base = "https://www.vendor.example/prog/ap/privacy-redirect.jsp?LANGUAGE=";
        String url = url_base;

        Locale current = Locale.getDefault();
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            url += getSupportISO3LanguageCode() +
                    "&Product=" +
                    bundle.getString("kDISPLAY_PRODUCT_NAME_FOR_REQUEST");


        } else {
            url += getSupportISO3LanguageCode() + "&Product=PowerDVD";
        }
        return NetworkManager.toLocalServer(url);
    }

    /**
     * Maps display rotation plus current pixel size to an ActivityInfo orientation constant, since
     * rotation alone is relative to the device's natural orientation.
     */
    private int getScreenOrientation() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return(orientation);
    }

    /**
     * On Android N and later, reads the first entry of the user's locale list rather than the
     * single default locale.
     */
    private String getSupportISO3LanguageCode() {
        String country;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            country = LocaleList.getDefault().get(0).getCountry();
        } else {
            country = Locale.getDefault().getCountry();
        }

        String language;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            language = LocaleList.getDefault().get(0).getLanguage();
        } else {
            language = Locale.getDefault().getLanguage();
        }

        // Any language not matched below, for example "pt", keeps this English default.
        String languageISO3Code = "ENG";
        // Chinese is split by country: "zh" with TW or HK gives CHT, and "zh" with any other
        // country, such as CN, gives CHS.
        if (language.equalsIgnoreCase("zh")) {
            languageISO3Code = "CHS";
            if (country.equalsIgnoreCase("TW") ||
                    country.equalsIgnoreCase("HK")) {
                languageISO3Code = "CHT";
            }
        } else if (language.equalsIgnoreCase("ja")) {
            languageISO3Code = "JPN";
        } else if (language.equalsIgnoreCase("ko")) {
            languageISO3Code = "KOR";
        } else if (language.equalsIgnoreCase("de")) {
            languageISO3Code = "DEU";
        } else if (language.equalsIgnoreCase("es")) {
            languageISO3Code = "ESP";
        } else if (language.equalsIgnoreCase("fr")) {
            languageISO3Code = "FRA";
        } else if (language.equalsIgnoreCase("it")) {
            languageISO3Code = "ITA";
        } else if (language.equalsIgnoreCase("ru")) {
            languageISO3Code = "RUS";
        }

        return languageISO3Code;
    }

    /**
     * Reports true only when a connectivity service exists and its active network is present and
     * connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Replaces one URLSpan with a ClickableSpan over the same range and with the same flags. A tap
     * then ignores the span's href and opens GDPRWebActivity with a freshly built policy URL.
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        // Start, end and flags must be read before removeSpan below, because a span that has been
        // removed no longer has a position in the builder.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                // The network is checked at tap time, not when the span is built, so a connection
                // lost after layout shows the alert instead of opening the web screen.
                if (isNetworkAvailable()) {
                    Intent intent = new Intent(GDPRConfirmActivity.this, GDPRWebActivity.class);
                    intent.putExtra("kPRIVACY_POLICY_URL", getProperPrivacyPolicyURL());
                    GDPRConfirmActivity.this.startActivity(intent);
                } else {
                    new AlertDialog.Builder(GDPRConfirmActivity.this)
                            .setMessage(R.string.gdpr_no_network)
                            .setPositiveButton(R.string.gdpr_ok, null)
                            .show();
                }
                Log.d("[makeLinkClickable]", "in");
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Converts the HTML to spans and rewires every link through makeLinkClickable.
     */
    private void setTextViewHtml(TextView text, String html)
    {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpans.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Builds or rebuilds the whole screen. It runs from onCreate and again when the home menu item
     * is selected, so every step here must be safe to repeat.
     */
    private void setupConfirmationLayout() {
        // The fullscreen flag is set before setContentView so the first layout pass already
        // excludes the status bar.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        setContentView(R.layout.activity_gdprconfirm);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        Bundle bundle = getIntent().getExtras();
        // With no extras, the name, description and background keep whatever the layout file gives
        // them.
        if (bundle != null) {
            TextView productName = (TextView)findViewById(R.id.product_name);
            TextView productDescription = (TextView)findViewById(R.id.product_description);

            productName.setText(bundle.getString("kDISPLAY_PRODUCT_NAME_FOR_DISPLAY"));
            productDescription.setText(bundle.getString("kDISPLAY_PRODUCT_DESCRIPTION"));

            RelativeLayout layout = (RelativeLayout) findViewById(R.id.gdpr_confirmation_container);
            // Auto picks the background from the current rotation. Landscape always uses the
            // landscape image, and every other mode uses the portrait image, matching
            // setupOrientationMode.
            switch (GDPRHandler.getOrientationMode()) {
                case Auto:
                    if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                            getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                        layout.setBackgroundResource(bundle.getInt("kDISPLAY_PRODUCT_BACKGROUND_RESOURCE_ID_LANDSCAPE"));
                    } else {
                        layout.setBackgroundResource(bundle.getInt("kDISPLAY_PRODUCT_BACKGROUND_RESOURCE_ID_PORTRAIT"));
                    }
                    break;
                case Landscape:
                    layout.setBackgroundResource(bundle.getInt("kDISPLAY_PRODUCT_BACKGROUND_RESOURCE_ID_LANDSCAPE"));
                    break;
                default:
                    layout.setBackgroundResource(bundle.getInt("kDISPLAY_PRODUCT_BACKGROUND_RESOURCE_ID_PORTRAIT"));
                    break;
            }
        }

        setupTitlePosition();
        setupPrivacyPolicyDescriptionTextView();

        findViewById(R.id.gdpr_accept_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Disabling the button first keeps a quick second tap from calling acceptGDPR
                // again before finish takes effect.
                view.setEnabled(false);
                Log.d("[GDPRConfirmActivity]", "Accept the GDPR privacy policy");
                GDPRHandler.acceptGDPR(GDPRConfirmActivity.this);
                finish();
            }
        });

        findViewById(R.id.gdpr_demo_label).setVisibility(GDPRHandler.isGDPRDebugMode(this) ? View.VISIBLE : View.INVISIBLE);


        // Ten taps on the title within two seconds open the debug mode switch
        findViewById(R.id.gdpr_confirmation_title).setOnTouchListener(new View.OnTouchListener() {
            // These counters live in this listener instance, so a rebuilt layout gets a fresh
            // listener that starts at zero.
            private int clickedTimes = 0;
            private Timer clickedTimer = null;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP is counted, so each complete tap adds exactly one.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ++clickedTimes;
                    Log.d("[GDPRConfirmActivity]", "touch up: " + clickedTimes);
                    // The first tap starts a two-second daemon timer that clears the count. If ten
                    // taps land before it fires, the dialog opens; otherwise counting restarts
                    // from the next tap.
                    if (clickedTimes == 1) {
                        clickedTimer = new Timer(true);
                        clickedTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // This runs on the Timer's own thread, not the UI thread.
                                Log.d("[GDPRConfirmActivity]", "reset at times: " + clickedTimes);
                                clickedTimes = 0;
                            }
                        }, 2000);
                    } else if (clickedTimes >= 10) {
                        // Cancelling stops the pending reset so it cannot clear a count that is
                        // already being restarted from zero.
                        clickedTimer.cancel();
                        clickedTimes = 0;
                        Log.d("[GDPRConfirmActivity]", "switch server");
                        showSwitchModeDialog();
                    }
                }
                // Returning true consumes every touch event on the title.
                return true;
            }
        });
    }

    /**
     * Called in onCreate before the layout is built. Auto follows the sensor, Landscape allows
     * either landscape side, and any other mode fixes portrait.
     */
    private void setupOrientationMode() {
        switch (GDPRHandler.getOrientationMode()) {
            case Auto:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case Landscape:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    /**
     * Wraps the policy name inside the localized sentence in an anchor to the policy URL. The
     * first-launch text is used when there are no extras or the flag is absent; otherwise the
     * update text is used.
     */
    private void setupPrivacyPolicyDescriptionTextView() {
        TextView description = (TextView)findViewById(R.id.gdpr_confirmation_description);
        String privacyPolicyName = getString(R.string.gdpr_privacy_policy);
        String url = getProperPrivacyPolicyURL();
        String linkText = "<a href='" + url + "'>"
                + privacyPolicyName + "</a>";
        Bundle bundle = getIntent().getExtras();
        boolean isFirstLaunch = bundle == null || bundle.getBoolean("kIS_FIRST_LAUNCH", true);
        // replace swaps every occurrence of the policy name. If the chosen string does not contain
        // that name, no link is produced.
        String descriptionText = getString(isFirstLaunch ? R.string.gdpr_accept_the_privacy_policy_to_continue : R.string.gdpr_privacy_policy_update)
                .replace(privacyPolicyName, linkText);

        setTextViewHtml(description, descriptionText);
    }

    /**
     * Only portrait layouts are adjusted. In landscape the weights from the layout file stay as
     * they are.
     */
    private void setupTitlePosition() {
        if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            return;
        }

        RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.top_padding);
        RelativeLayout titleContainer = (RelativeLayout) findViewById(R.id.title_container);

        // Each pair sets zero-height children whose heights come from their weights. For example,
        // Top gives the spacer 0.08 and the title 0.238, placing the title higher than the
        // default's 0.105 and 0.213.
        switch (GDPRHandler.getTitlePosition()) {
            case Top:
                topLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0.08f));
                titleContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0.238f));
                break;
            case Bottom:
                topLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0.15f));
                titleContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0.168f));
                break;
            default:
                topLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0.105f));
                titleContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0.213f));
                break;
        }
    }

    private void showSwitchModeDialog() {
        // The message names the opposite of the current debug state, for example "Switch ON Debug
        // Mode" when debug mode is off.
        String message = "Switch " + (GDPRHandler.isGDPRDebugMode(this) ? "OFF" : "ON") + " Debug Mode";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so only the OK button closes it, and OK always toggles the mode and then
        // finishes the activity.
        builder.setCancelable(false);
        builder.setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @SuppressLint("LongLogTag")
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d("[showRequireInternetDialog]", "Ok");
                        GDPRHandler.setGDPRDebugMode(!GDPRHandler.isGDPRDebugMode(GDPRConfirmActivity.this), GDPRConfirmActivity.this);
                        finish();
                    }
                });

        final AlertDialog alert = builder.create();
        // Showing the loading panel as the dialog appears covers the screen while the mode switch
        // and finish happen.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mLoadingPanel.setVisibility(View.VISIBLE);
            }
        });
        alert.show();
        // getButton is only valid after show, because the dialog's buttons are created when it is
        // first shown.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.main_black));
    }

    /**
     * Back sends the whole task to the background instead of finishing, so this screen cannot be
     * dismissed without accepting.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupOrientationMode();
        setupConfirmationLayout();

        // Assigned after setupConfirmationLayout because the view exists only once the content
        // view is set.
        mLoadingPanel = (FrameLayout) findViewById(R.id.progress_holder);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home rebuilds the confirmation layout in place, returning from another content view
            // to the consent screen.
            case android.R.id.home:
                Log.d("[onOptionsItemSelected]", "hide webView");
                setupConfirmationLayout();
                break;
        }

        return false;
    }
}
