/*
 * Keeps the app's settings in one private SharedPreferences file, storing every value as a string,
 * behind one shared instance that is built when the class is first initialized. Building it
 * applies the XML defaults and then runs one-time folder migrations, each gated on the version
 * code and a flag that is set to "0" once its block has run. The static accessors and instance()
 * all go through that one object. Long values are written as decimal text and parsed back, and 0
 * is returned when parsing fails.
 */
package com.torletro.yousnap.kernel.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torletro.yousnap.App;
import com.torletro.yousnap.R;
import com.torletro.yousnap.util.DocUtil;
import com.torletro.yousnap.util.FileUtil;
import com.torletro.yousnap.util.Util;

import java.util.Map;

public class PreferenceHolder {

    public static final String KEY_DEVICE_ID = "pref_key_device_id";
    public static final String KEY_FCM_TOKEN = "pref_key_fcm_token";

    private static final String KEY_ORI_SR_NO = "ORISRNumber";
    private static final String KEY_APP_SETTING_UPDATE_REQUIRED_1_0_2 =
        "pref_application_setting_1_0_2_update_required";
    private static final String VAL_APP_SETTING_CROP_FOLDER_1_0_2 = "/YouSnap";
    private static final String VAL_APP_SETTING_PDF_FOLDER_1_0_2 = "/YouSnap/PDF";
    private static final String KEY_APP_SETTING_UPDATE_REQUIRED_1_1_2 =
        "pref_application_setting_1_1_2_update_required";
    private static final String KEY_APP_SETTING_UPDATE_REQUIRED_2_0_0 =
        "pref_application_setting_2_0_0_update_required";
    public static final String VAL_APP_SETTING_CROP_FOLDER_1_1_2 = "/YouCam Snap";
    private static final String VAL_APP_SETTING_CROP_FOLDER_2_0_0 = "/U Scanner";
    private static final String VAL_APP_SETTING_PDF_FOLDER_1_1_2 = "/YouCam Snap/PDF";
    private static final String VAL_APP_SETTING_PDF_FOLDER_2_0_0 = "/U Scanner/PDF";
    private static final String VAL_APP_SETTING_SOURCE_FOLDER_1_1_2 = "/YouCam Snap/.SourceImage";
    private static final String VAL_APP_SETTING_SOURCE_FOLDER_2_0_0 = "/U Scanner/.SourceImage";

    public static final String KEY_ABOUT = "pref_about";
    public static final String KEY_RATE_THIS_APP = "pref_rate_this_app";

    public static final String KEY_APP_SETTING = "pref_application_setting";
    public static final String KEY_APP_SETTING_CROP_FOLDER = "pref_application_setting_crop_folder";
    public static final String KEY_APP_SETTING_PDF_FOLDER = "pref_application_setting_pdf_folder";
    public static final String KEY_APP_SETTING_SOURCE_FOLDER = "pref_application_setting_source_folder";
    public static final String KEY_NOTIFICATION_SWITCH = "pref_notification_switch";

    public static final String KEY_IS_TEST_SERVER = "pref_key_is_test_server";

    public static final String KEY_CAMERA = "pref_camera_key";
    public static final String KEY_CAMERA_FLASHLIGHT_MODE = "pref_camera_flashlight_mode_key";
    public static final String KEY_CAMERA_SHUTTER_SOUND = "pref_camera_shutter_sound_switch";
    public static final String KEY_CAMERA_PICTURE_SIZE = "pref_camera_picture_size_key";
    public static final String KEY_CAMERA_ID = "pref_camera_id_key";

    public static final String KEY_PDF = "pref_pdf_setting_key";
    public static final String KEY_PDF_PAGE_SIZE = "pref_pdf_page_size";
    public static final String KEY_PDF_PAGE_DIRECTION = "pref_pdf_page_direction";

    public static final String KEY_PDF_OUTPUT_LEFT_TIMES = "pref_pdf_output_left_times";
    public static final String KEY_PDF_LAST_OUTPUT_DATE = "pref_pdf_last_output_date";
    public static final String KEY_PDF_PROMPT_FOR_IAP = "pref_pdf_prompt_for_iap";

    public static final String KEY_SMART_NOTE = "pref_smart_note_setting_key";
    public static final String KEY_SMART_NOTE_PROCESS_MODE = "pref_smart_note_process_mode";
    public static final String KEY_SMART_NOTE_LINE_STYLE = "pref_smart_note_line_style";
    public static final String KEY_SMART_NOTE_CORNER_STYLE = "pref_smart_note_corner_style";

    public static final String KEY_PAINT_BRUSH_SIZE = "pref_paint_brush_size";

    public static final String VALUE_ON = "On";
    public static final String VALUE_OFF = "Off";
    /**
     * Resolved from app resources during class initialization, before the shared instance is
     * built, so App.getContext() must already return a context the first time this class is
     * touched.
     */
    public static final String ASK_REMEMBER_ME_VALUE =  App.getContext().getString(R.string.const_ask_remember_me_value);

    public static final String KEY_MAX_NID = "pref_key_max_nid";

    /**
     * Chooses the defaults XML: 1 selects preferences_no_category, 0 selects preferences, and any
     * other value keeps preferences.
     */
    private int SETTING_MODE = 1;

    private final String APP_PREF_NAME = "YouSnap_Perf";

    private Context m_AppContext = null;
    private SharedPreferences m_SharePreference = null;

    /**
     * Created during class initialization, so the constructor's migrations finish before any
     * static accessor can return a value.
     */
    static PreferenceHolder s_PreferenceAgent = new PreferenceHolder();

    public static String getOriSRNumber() {
        return (s_PreferenceAgent != null) ? s_PreferenceAgent.getValue(KEY_ORI_SR_NO) : null;
    }

    public static void setOriSRNumber(String srNumber) {
        if (s_PreferenceAgent != null) {
            s_PreferenceAgent.setValue(KEY_ORI_SR_NO, srNumber);
        }
    }

    public static PreferenceHolder instance() {
        return s_PreferenceAgent;
    }

    public PreferenceHolder() {
        int resPreferenceXML = R.xml.preferences;
        if (SETTING_MODE == 0) {
            resPreferenceXML = R.xml.preferences;
        } else if (SETTING_MODE == 1) {
            resPreferenceXML = R.xml.preferences_no_category;
        }

        m_AppContext = App.getContext();
        // With readAgain false, the defaults are applied only if this file has never had them
        // applied, so values the user has already stored are not overwritten; the same file name
        // is then opened for all reads and writes.
        PreferenceManager.setDefaultValues(m_AppContext, APP_PREF_NAME, Context.MODE_PRIVATE, resPreferenceXML, false);
        m_SharePreference = m_AppContext.getSharedPreferences(APP_PREF_NAME, Context.MODE_PRIVATE);

        int versionCode = Util.getVersionCode(App.getContext());
        String strCropFolder;
        String strPdfFolder;
        // An unset flag reads as null, which is not "0", so on a fresh install at version code 22
        // all three blocks run in order, and the crop folder ends as "/U Scanner" and the PDF
        // folder as "/U Scanner/PDF".
        if (versionCode >= 8 && !"0".equals(this.getValue(KEY_APP_SETTING_UPDATE_REQUIRED_1_0_2))) {

            // This block sets its flag before writing the values, while the 1.1.2 block sets its
            // flag only after the rename.
            this.setValue(KEY_APP_SETTING_UPDATE_REQUIRED_1_0_2, "0");

            strCropFolder = VAL_APP_SETTING_CROP_FOLDER_1_0_2;
            this.setValue(KEY_APP_SETTING_CROP_FOLDER, strCropFolder);

            strPdfFolder = VAL_APP_SETTING_PDF_FOLDER_1_0_2;
            this.setValue(KEY_APP_SETTING_PDF_FOLDER, strPdfFolder);
        }

        if (versionCode >= 22 && !"0".equals(this.getValue(KEY_APP_SETTING_UPDATE_REQUIRED_1_1_2))) {

            strCropFolder = VAL_APP_SETTING_CROP_FOLDER_1_1_2;
            this.setValue(KEY_APP_SETTING_CROP_FOLDER, strCropFolder);

            strPdfFolder = VAL_APP_SETTING_PDF_FOLDER_1_1_2;
            this.setValue(KEY_APP_SETTING_PDF_FOLDER, strPdfFolder);

            String strSourceFolder = VAL_APP_SETTING_SOURCE_FOLDER_1_1_2;
            this.setValue(KEY_APP_SETTING_SOURCE_FOLDER, strSourceFolder);

            // The files are moved first, then DocUtil receives the same pair, for example root +
            // "/YouSnap" to root + "/YouCam Snap", once nothing is left at the old folder.
            String oldPath = Util.getRootPath() + VAL_APP_SETTING_CROP_FOLDER_1_0_2;
            String newPath = Util.getRootPath() + strCropFolder;
            FileUtil.renameFile(oldPath, newPath);
            if (!FileUtil.isFileExist(oldPath)) {
                DocUtil.updateRootPath(oldPath, newPath);
            }

            // Set even when the old folder is still there after the rename, so the rename is tried
            // only once.
            this.setValue(KEY_APP_SETTING_UPDATE_REQUIRED_1_1_2, "0");
        }
        // Uses the same version-code threshold as the block above, so on the same launch it
        // overwrites the 1.1.2 folder values; this block moves no files itself.
        if (versionCode >= 22 && !"0".equals(this.getValue(KEY_APP_SETTING_UPDATE_REQUIRED_2_0_0))) {

            strCropFolder = VAL_APP_SETTING_CROP_FOLDER_2_0_0;
            this.setValue(KEY_APP_SETTING_CROP_FOLDER, strCropFolder);

            strPdfFolder = VAL_APP_SETTING_PDF_FOLDER_2_0_0;
            this.setValue(KEY_APP_SETTING_PDF_FOLDER, strPdfFolder);

            String strSourceFolder = VAL_APP_SETTING_SOURCE_FOLDER_2_0_0;
            this.setValue(KEY_APP_SETTING_SOURCE_FOLDER, strSourceFolder);

            this.setValue(KEY_APP_SETTING_UPDATE_REQUIRED_2_0_0, "0");
        }
    }

    /**
     * Includes the migration flags and the serial-number entry, not only the user-facing settings.
     */
    public Map<String,?> getAllPrefs() {
        return m_SharePreference.getAll();
    }

    /**
     * A missing key (null) or text that is not a number makes Long.parseLong throw, which is
     * logged and turned into 0, so "42" gives 42 while "abc" or an absent key gives 0.
     */
    public long getLongValue(String key) {
        long value = 0;
        String sValue = getValue(key);
        try {
            value = Long.parseLong(sValue);
        } catch (Exception exception) {
            Log.e("PreferenceHolder: " , exception.getMessage());
        }

        return value;
    }

    /**
     * Returns null when the key has never been stored.
     */
    public String getValue(String key) {
        return m_SharePreference.getString(key, null);
    }

    /**
     * Stored as text, so getValue and getLongValue read the same entry; for example, 1500 is saved
     * as "1500".
     */
    public void setLongValue(String key, long value) {
        setValue(key, String.valueOf(value));
    }

    public void setValue(String key, String value) {
        SharedPreferences.Editor editor = m_SharePreference.edit();
        editor.putString(key, value);
        // apply() updates the in-memory map at once and writes to disk in the background, so an
        // immediate getValue already sees the new value; passing a null value removes the key.
        editor.apply();
    }

}
