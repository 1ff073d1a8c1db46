/*
 * Builds a settings screen from a preference XML resource, then prunes it down to a fixed set of
 * allowed keys before wiring up the remaining entries. onCreate picks the layout by SETTING_MODE,
 * filters the tree, fills the picture-size list from resolutions passed in the launching intent,
 * and syncs PDF list values and summaries from PreferenceHolder. While resumed, the activity
 * listens for SharedPreferences changes and copies each recognised key's new value into
 * PreferenceHolder, refreshing its summary. The pruning has to run before any findPreference
 * lookups, so that later steps only touch entries that survived.
 */
package com.torletro.yousnap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.View;

import com.torletro.yousnap.kernel.camera.CameraManager;
import com.torletro.yousnap.kernel.preference.PreferenceHolder;
import com.torletro.yousnap.util.AppRating;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Deprecated
public class SettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener
{
	private final static String TAG = "SettingActivity";

	private int SETTING_MODE = 1;

	/**
	 * Shared store that the screen reads initial values from and writes changed values back into.
	 */
	private PreferenceHolder m_PreferenceHolder = PreferenceHolder.instance();
	private CameraManager m_CameraManager;

	/**
	 * Root categories kept when SETTING_MODE is 0; any other root group is removed by
	 * initPreferences.
	 */
	private final String[] DisplayPrefCategory = { "pref_camera_key", "pref_smart_note_setting_key", "pref_pdf_setting_key" };

	/**
	 * Keys of the individual preferences allowed to remain visible; every other leaf is pruned in
	 * either mode.
	 */
	private final String[] DisplayPrefList = { "pref_camera_picture_size_key", "pref_pdf_page_direction", "pref_pdf_page_size", "pref_rate_this_app" };

	public SettingActivity()
	{
		m_CameraManager = CameraManager.instance();
	}

	private void initAboutPref()
	{
		Preference aboutPref = findPreference("pref_about");
		if (aboutPref != null) {
			aboutPref.setOnPreferenceClickListener(preference_click_listener);
		}
	}

	private void initCamera(String[] cameraResolution)
	{
		initResolution(cameraResolution);
	}

	private boolean initCameraId()
	{
		int cameraCount = m_CameraManager.getNumberOfCameras();
		if (cameraCount <= 0) {
			if (SETTING_MODE == 0) {
				if (Arrays.asList(DisplayPrefCategory).contains("pref_camera_key")) {
					PreferenceGroup cameraCategory = (PreferenceGroup) findPreference("pref_camera_key");
					getPreferenceScreen().removePreference(cameraCategory);
				}
			} else {
				if (Arrays.asList(DisplayPrefList).contains("pref_camera_key")) {
					Preference cameraCategory = findPreference("pref_camera_key");
					getPreferenceScreen().removePreference(cameraCategory);
				}
			}

			return false;
		}

		ListPreference pref = (ListPreference) findPreference("pref_camera_id_key");
		if (pref != null) {
			int idx = 0;
			int count = 0;
			String[] cameraEntries = new String[cameraCount];
			String[] cameraEntryValues = new String[cameraCount];
			int cameraID = Integer.valueOf(m_PreferenceHolder.getValue("pref_camera_id_key"));

			int frontCameraId = m_CameraManager.getFrontCameraId();
			int bakCameraId = m_CameraManager.getBackCameraId();

			if (frontCameraId != -1) {
				if (cameraID == frontCameraId) {
					idx = 0;
				}

				cameraEntries[count] = getResources().getString(R.string.front_camera);
				cameraEntryValues[count++] = Integer.toString(frontCameraId);
			}

			if (bakCameraId != -1) {
				if (cameraID == bakCameraId) {
					idx = count;
				}

				cameraEntries[count] = getResources().getString(R.string.back_camera);
				cameraEntryValues[count++] = Integer.toString(bakCameraId);
			}

			pref.setEntries(cameraEntries);
			pref.setEntryValues(cameraEntryValues);
			pref.setSummary(cameraEntries[idx]);
		}

		return true;
	}

	private void initPdfPref()
	{
		updateListPref("pref_pdf_page_direction", R.array.pdf_page_direction_value);
		updateListPref("pref_pdf_page_size", R.array.pdf_page_size_value);
		setListPrefSummary("pref_pdf_page_direction", R.array.pdf_page_direction, R.array.pdf_page_direction_value, false);
		setListPrefSummary("pref_pdf_page_size", R.array.pdf_page_size, R.array.pdf_page_size_value, false);
	}

	private void initPreferences()
	{
		// Every root child is cast to PreferenceGroup, so the categorised XML must hold only
		// groups at the top level.
		PreferenceScreen screen = getPreferenceScreen();

		List<Preference> process_list = new ArrayList<Preference>();
		int root_count = screen.getPreferenceCount();
		for (int i = 0; i < root_count; i++) {
			PreferenceGroup preference = (PreferenceGroup) screen.getPreference(i);
			if (Arrays.asList(DisplayPrefCategory).contains(preference.getKey()) == true) {
				List<Preference> category_process_list = new ArrayList<Preference>();
				int sub_count = preference.getPreferenceCount();
				for (int j = 0; j < sub_count; j++) {
					Preference sub_preference = preference.getPreference(j);
					if (Arrays.asList(DisplayPrefList).contains(sub_preference.getKey()) == false)
						category_process_list.add(sub_preference);
				}

				// Removals are collected first and applied afterwards, because removing while
				// iterating by index would shift later indices and skip entries.
				for (int j = category_process_list.size() - 1; j >= 0; j--)
					preference.removePreference(category_process_list.get(j));
				category_process_list.clear();
			} else {
				// A root category not on the allowed list is dropped as a whole, children
				// included.
				process_list.add(preference);
			}
		}

		for (int i = process_list.size() - 1; i >= 0; i--)
			screen.removePreference(process_list.get(i));
		process_list.clear();
	}

	private void initPreferencesNoCategory()
	{
		// Flat-layout counterpart of initPreferences: only top-level entries whose key is in
		// DisplayPrefList survive, e.g. the picture size, the two PDF lists and the rate entry.
		PreferenceScreen screen = getPreferenceScreen();

		List<Preference> process_list = new ArrayList<Preference>();
		int root_count = screen.getPreferenceCount();
		for (int i = 0; i < root_count; i++) {
			Preference preference = screen.getPreference(i);
			if (Arrays.asList(DisplayPrefList).contains(preference.getKey()) == false) {
				process_list.add(preference);
			}
		}

		for (int i = process_list.size() - 1; i >= 0; i--)
			screen.removePreference(process_list.get(i));
		process_list.clear();
	}

	private void initRatePref()
	{
		Preference ratePref = findPreference("pref_rate_this_app");
		if (ratePref != null) {
			ratePref.setOnPreferenceClickListener(preference_click_listener);
		}
	}

	private void initResolution(String[] cameraResolution)
	{
		// Entries and entry values are the same strings, so the label shown for a resolution is
		// the stored value itself, and the summary can show the raw value.
		ListPreference pref = (ListPreference) findPreference("pref_camera_picture_size_key");
		if (pref != null) {
			pref.setEntries(cameraResolution);
			pref.setEntryValues(cameraResolution);
			pref.setSummary(m_PreferenceHolder.getValue("pref_camera_picture_size_key"));
			pref.setValue(m_PreferenceHolder.getValue("pref_camera_picture_size_key"));
		}
	}

	private void initSmartNotePref()
	{

	}

	/**
	 * Shared by the about and rate entries, told apart by key; returning false reports the click
	 * as not consumed.
	 */
	private Preference.OnPreferenceClickListener preference_click_listener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			if (preference.getKey().equals("pref_about")) {
				Intent intent = new Intent(SettingActivity.this, InfoActivity.class);
				startActivityForResult(intent, 0);
			} else if (preference.getKey().equals("pref_rate_this_app")) {
				AppRating.rateNow(SettingActivity.this);
			}

			return false;
		}
	};

	/**
	 * Maps the stored value to its display label through two parallel arrays: if the value equals
	 * entryValues[2], the summary becomes entries[2]. With isSetValue the widget's current value
	 * is first copied into PreferenceHolder, which is how changes are persisted. An unknown or
	 * null value leaves the summary untouched.
	 */
	private void setListPrefSummary(String key, int entriesId, int entryValueId, boolean isSetValue)
	{
		String[] entries = getResources().getStringArray(entriesId);
		String[] entryValues = getResources().getStringArray(entryValueId);
		ListPreference pref = (ListPreference) findPreference(key);
		if (isSetValue == true)
			m_PreferenceHolder.setValue(key, pref.getValue());
		String value = m_PreferenceHolder.getValue(key);
		if (value != null) {
			int idx = Arrays.asList(entryValues).indexOf(value);
			if (idx != -1)
				pref.setSummary(entries[idx]);
		}
	}

	/**
	 * Selects the list item whose entry value matches the stored value, so the dialog opens on the
	 * saved choice; an unmatched or null value leaves the selection as loaded from XML.
	 */
	private void updateListPref(String key, int entryValueId)
	{
		List<String> entryValues = Arrays.asList(getResources().getStringArray(entryValueId));
		ListPreference pref = (ListPreference) findPreference(key);
		String value = m_PreferenceHolder.getValue(key);
		if (value != null) {
			int idx = entryValues.indexOf(value);
			if (idx != -1)
				pref.setValueIndex(idx);
		}
	}

	@Override
	public void onClick(View v)
	{
		// Only the back button is registered with this listener in onCreate; it closes the
		// activity.
		switch (v.getId()) {
			case R.id.btnSettingBack:
				finish();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// prepare resources
		if (SETTING_MODE == 0)
			addPreferencesFromResource(R.xml.preferences);
		else
			addPreferencesFromResource(R.xml.preferences_no_category);

		setContentView(R.layout.setting_activity);

		// The launching intent is expected to carry a String array under camera_resolution; it
		// becomes the picture-size choices.
		Bundle extras = getIntent().getExtras();
		String[] cameraResolution = extras.getStringArray("camera_resolution");

		// init components
		if (SETTING_MODE == 0)
			initPreferences();
		else
			initPreferencesNoCategory();
		initCamera(cameraResolution);
		initSmartNotePref();
		initPdfPref();
		initAboutPref();
		initRatePref();

		findViewById(R.id.btnSettingBack).setOnClickListener(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Unregister the change listener while paused
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Listener must be registered when onResume
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// The new camera id is stored, then the summary is picked by comparing it with the front
		// and back ids; an id matching neither keeps the old summary.
		if (key.equals("pref_camera_id_key")) {
			ListPreference pref = (ListPreference) findPreference(key);
			m_PreferenceHolder.setValue(key, pref.getValue());

			int cameraId = Integer.valueOf(pref.getValue());
			if (cameraId == m_CameraManager.getFrontCameraId()) {
				pref.setSummary(getResources().getString(R.string.front_camera));
			} else if (cameraId == m_CameraManager.getBackCameraId()) {
				pref.setSummary(getResources().getString(R.string.back_camera));
			}
		} else if (key.equals("pref_camera_picture_size_key")) {
			ListPreference pref = (ListPreference) findPreference(key);
			m_PreferenceHolder.setValue(key, pref.getValue());
			// For picture size the stored value is itself the label, so it is used directly as the
			// summary.
			pref.setSummary(pref.getValue());
		} else if (key.equals("pref_smart_note_line_style")) {
			// The remaining list keys share one path: the widget value is saved to
			// PreferenceHolder and the summary is resolved through that key's label and value
			// arrays.
			setListPrefSummary(key, R.array.smart_note_line_style, R.array.smart_note_line_style_value, true);
		} else if (key.equals("pref_smart_note_corner_style")) {
			setListPrefSummary(key, R.array.smart_note_corner_style, R.array.smart_note_corner_style_value, true);
		} else if (key.equals("pref_smart_note_process_mode")) {
			setListPrefSummary(key, R.array.smart_note_process_mode, R.array.smart_note_process_mode_value, true);
		} else if (key.equals("pref_pdf_page_direction")) {
			setListPrefSummary(key, R.array.pdf_page_direction, R.array.pdf_page_direction_value, true);
		} else if (key.equals("pref_pdf_page_size")) {
			setListPrefSummary(key, R.array.pdf_page_size, R.array.pdf_page_size_value, true);
		}
	}
}
