/*
 * Lets the user pick one value for a single preference from a list and stores it. The launching
 * intent names the preference key, the title and two parallel resource arrays of display names and
 * stored values; for the camera picture size key the "camera_resolution" string array serves as
 * both. Tapping a row writes the chosen value to PreferenceHolder, returns RESULT_OK with the key
 * so the caller can refresh that row, and finishes; going back finishes without setting a result.
 */
package com.torletro.yousnap;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.yousnap.kernel.preference.PreferenceHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingOptionsActivity extends BaseFragmentActivity {
    /**
     * Intent extra keys shared with the launching activity, which also reads PREF_KEY back from
     * the result.
     */
    public static String PREF_KEY = "preference_key";
    public static String TITLE_STRING_ID = "title_string_id";
    public static String ITEM_ARRAY_ID = "item_array_id";
    public static String VALUE_ARRAY_ID = "value_array_id";

    private PreferenceHolder m_PreferenceHolder = PreferenceHolder.instance();
    private String mPreferenceKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_options_activity);

        Bundle bundle = getIntent().getExtras();
        // Missing extras fall back to an empty key and 0 ids; a title id of 0 leaves the layout's
        // own title text.
        mPreferenceKey = bundle.getString(PREF_KEY, "");
        int titleId = bundle.getInt(SettingOptionsActivity.TITLE_STRING_ID, 0);
        int itemArrayId = bundle.getInt(ITEM_ARRAY_ID, 0);
        int itemValue = bundle.getInt(VALUE_ARRAY_ID, 0);

        TextView title = (TextView)findViewById(R.id.preference_title);
        if (titleId != 0)
            title.setText(this.getResources().getString(titleId));

        String[] itemNameArray;
        String[] itemValueArray;

        if (mPreferenceKey.equals("pref_camera_picture_size_key")) {
            String[] strValueArray = bundle.getStringArray("camera_resolution");

            itemNameArray = strValueArray;
            itemValueArray = strValueArray;
        }
        else {
            // For every key except picture size, both array ids must name existing string arrays.
            itemNameArray = this.getResources().getStringArray(itemArrayId);
            itemValueArray = this.getResources().getStringArray(itemValue);
        }

        final OptionsAdapter optionsAdapter = new OptionsAdapter(itemNameArray, itemValueArray);
        ListView optionList = (ListView)findViewById(android.R.id.list);
        optionList.setAdapter(optionsAdapter);

        optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                OptionObject option = (OptionObject) optionsAdapter.getItem(position);

                // The value is stored before the result is set, so the caller's getPrefValue
                // already reads the new choice.
                m_PreferenceHolder.setValue(mPreferenceKey, option.mValue);

                Intent res = new Intent();
                res.putExtra(SettingOptionsActivity.PREF_KEY, mPreferenceKey);
                setResult(RESULT_OK, res);

                handleBack();
            }
        });

        findViewById(R.id.btnSettingBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * One option: mName is displayed and mValue is what gets stored.
     */
    public class OptionObject {
        public String mName;
        public String mValue;

        public OptionObject(String name, String value) {
            mName = name;
            mValue = value;
        }
    }

    public class OptionsAdapter extends BaseAdapter {
        private ArrayList<OptionObject> entities = new ArrayList<OptionObject>();

        /**
         * Pairs names and values by index; arrays of unequal length produce no rows, so 3 names
         * with 2 values give an empty list.
         */
        OptionsAdapter(String[] itemNameArray, String[] itemValueArray) {
            List<String> strNameArray = Arrays.asList(itemNameArray);
            List<String> strValueArray = Arrays.asList(itemValueArray);

            if (strNameArray.size() == strValueArray.size()) {
                for (int i=0; i < strNameArray.size(); ++i) {
                    entities.add(new OptionObject(strNameArray.get(i), strValueArray.get(i)));
                }
            }
        }

        @Override
        public int getCount() {
            return entities.size();
        }

        @Override
        public Object getItem(int position) {
            return entities.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_option_item, parent, false);
                holder = new ViewHolder();
                holder.titleView = (TextView)convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.titleView.setText(entities.get(position).mName);

            return convertView;
        }

        private class ViewHolder {
            TextView titleView;
        }
    }

    private void handleBack() {
        finish();
    }

    /**
     * Calls finish after the default back handling, leaving any result unset so the caller keeps
     * the old label.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        handleBack();
    }
}
