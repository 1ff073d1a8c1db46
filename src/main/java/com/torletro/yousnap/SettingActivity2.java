/*
 * Shows a list of settings rows, with inline switches for two on/off preferences and links to
 * option pickers, purchase, rating, feedback and notices. initSettings builds SettingItem rows in
 * a fixed order and binds them through SettingsAdapter, and a row click is dispatched by SettingID
 * in onSettingClick. Option rows start SettingOptionsActivity with a request code of
 * requestCodeBase plus the row position; onActivityResult maps that code back to the row, re-reads
 * its label with getPrefValue and refreshes the list. On each resume, when connected, the notice
 * read status is fetched and the notice row badge follows noticeUnread. A finished purchase
 * rebuilds the whole list, so the premium row is checked again against IabUtil.isPro.
 */
package com.torletro.yousnap;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.yousnap.feedback.EditFeedbackActivity;
import com.torletro.yousnap.kernel.iab.IabHelper;
import com.torletro.yousnap.kernel.iab.IabListener;
import com.torletro.yousnap.kernel.iab.IabResult;
import com.torletro.yousnap.kernel.iab.Purchase;
import com.torletro.yousnap.kernel.preference.PreferenceHolder;
import com.torletro.yousnap.network.NetworkManager;
import com.torletro.yousnap.network.ResponseError;
import com.torletro.yousnap.notice.GetStatusTask;
import com.torletro.yousnap.notice.NoticeActivity;
import com.torletro.yousnap.util.AppRating;
import com.torletro.yousnap.util.DialogManager;
import com.torletro.yousnap.util.IabUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class SettingActivity2 extends BaseFragmentActivity {
    /**
     * Extra keys put on the intent that opens NoticeActivity: a flag marking the settings screen
     * as the source, and the server's highest notice id.
     */
    public static final String SETTING_TO_NOTICE = "SETTING_TO_NOTICE";
    public static final String SETTING_TO_NOTICE_SERVER_MAX_ID = "SETTING_TO_NOTICE_SERVER_MAX_ID";

    /**
     * Identifies each row kind; getView and onSettingClick branch on this id rather than on
     * position, because the optional IN_APP_PURCHASE row shifts the positions of every row after
     * it.
     */
    public enum SettingID {
        PHOTO_QUALITY,
        SHUTTER_SOUND,
        PAGE_DIRECTION,
        PAGE_SIZE,
        IN_APP_PURCHASE,
        NOTICE,
        NOTIFICATION_SWITCH,
        RATE_THIS_AP,
        SEND_FEEDBACK
    };

    private PreferenceHolder m_PreferenceHolder = PreferenceHolder.instance();
    private ArrayList<SettingItem> settings = new ArrayList<SettingItem>();
    /**
     * Added to a row position to form the request code for an option picker and subtracted again
     * in onActivityResult; with the premium row present, PAGE_SIZE sits at position 3 and uses
     * code 1003.
     */
    private final int requestCodeBase = 1000;
    private SettingsAdapter settingsAdapter;
    private ListView settingList;
    /**
     * Highest notice id from the latest completed status fetch; stays 0 until one completes and is
     * forwarded to NoticeActivity.
     */
    private long serverMaxNID = 0;
    /**
     * Read by getView, so a notice row bound after the fetch still shows the badge.
     */
    private boolean noticeUnread = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_options_activity);

        Bundle bundle = getIntent().getExtras();
        initSettings();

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

    @Override
    protected void onResume() {
        super.onResume();

        // Get read status when onResume
        if (NetworkManager.isConnected())
            getNoticeReadStatus();
    }

    /**
     * One row: value is the brief text under the title, and a null or empty value hides it;
     * onActivityResult replaces value after a picker returns.
     */
    private class SettingItem {
        public SettingID id;
        public String name;
        public String value;

        public SettingItem(SettingID id, String name, String value) {
            this.id = id;
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Returns the holder for the row at index, or null for -1. A visible row yields the on-screen
     * child at index minus the first visible position, so changes show at once; an off-screen row
     * gets a freshly inflated view that is never displayed, though a switch listener bound on it
     * still writes its preference.
     */
    private SettingsAdapter.ViewHolder getItemView(int index) {
        if (index == -1)
            return null;

        int first = settingList.getFirstVisiblePosition();
        int last = settingList.getLastVisiblePosition();

        SettingsAdapter.ViewHolder holder;
        if (index >= first && index <= last) {
            holder = (SettingsAdapter.ViewHolder) settingList.getChildAt(index - first).getTag();
        }
        else {
            holder = (SettingsAdapter.ViewHolder) settingList.getAdapter().getView(index, null, settingList).getTag();
        }
        return holder;
    }

    /**
     * Linear search for the first row with this id; when none matches, -1 makes getItemView return
     * null, for example a NOTICE lookup before the list exists.
     */
    private SettingsAdapter.ViewHolder getItemViewByID(SettingID id) {
        int matchIndex = -1;
        for (int index = 0; index < settings.size(); ++index) {
            if (settings.get(index).id == id) {
                matchIndex = index;
                break;
            }
        }
        return getItemView(matchIndex);
    }

    /**
     * Holds the same list instance as settings, so edits to that list show after
     * notifyDataSetChanged.
     */
    public class SettingsAdapter extends BaseAdapter {
        private ArrayList<SettingItem> entities;

        SettingsAdapter(ArrayList<SettingItem> items) {
            entities = items;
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
            // Views are recycled: a new view gets a ViewHolder stored as its tag, and a reused one
            // fetches it back, so every field below must be set again for each position.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_item, parent, false);
                holder = new ViewHolder();
                holder.titleView = (TextView)convertView.findViewById(R.id.title);
                holder.briefView = (TextView)convertView.findViewById(R.id.brief);
                holder.switchView = (SwitchCompat)convertView.findViewById(R.id.setting_switch);
                holder.noticeBadge = (ImageView)convertView.findViewById(R.id.notice_badge);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.titleView.setText(entities.get(position).name);
            // The badge appears only on the NOTICE row and only while noticeUnread is true; every
            // other row hides it, clearing any badge left from recycling.
            holder.noticeBadge.setVisibility((SettingID.NOTICE == entities.get(position).id && noticeUnread) ? View.VISIBLE : View.GONE);
            String brief = entities.get(position).value;
            // With no brief, the brief view is hidden and the title is centred vertically (-1 sets
            // the rule, 0 removes it); both branches set the rule because a recycled view keeps
            // the previous row's layout.
            if (TextUtils.isEmpty(brief)) {
                holder.briefView.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.titleView.getLayoutParams();
                lp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
                holder.titleView.setLayoutParams(lp);
            }
            else {
                // We reuse view, so we should change the text for view often
                holder.briefView.setText(brief);
                holder.briefView.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.titleView.getLayoutParams();
                lp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                holder.titleView.setLayoutParams(lp);
            }

            SwitchCompat switchView = holder.switchView;
            // Clears the old listener before setChecked, so binding a recycled switch does not
            // fire the previous row's listener and write that row's preference.
            switchView.setOnCheckedChangeListener(null);

            // Show switch on/off only for NOTIFICATION_SWITCH and SHUTTER_SOUND
            if (SettingID.NOTIFICATION_SWITCH == entities.get(position).id) {
                switchView.setVisibility(View.VISIBLE);

                // May also store the default "On" when nothing is saved yet.
                boolean isSwitchOn = isNotifiSwitchSettingOn();

                switchView.setChecked(isSwitchOn);
                switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        String switchValue = isChecked ? "On" : "Off";
                        m_PreferenceHolder.setValue("pref_notification_switch", switchValue);
                    }
                });
            }
            else if (SettingID.SHUTTER_SOUND == entities.get(position).id) {
                switchView.setVisibility(View.VISIBLE);

                String mPrefValue = m_PreferenceHolder.getValue("pref_camera_shutter_sound_switch");

                // Only the exact string "On" checks the switch; a missing value shows it off.
                switchView.setChecked("On".equals(mPrefValue));
                switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        String switchValue = isChecked ? "On" : "Off";
                        m_PreferenceHolder.setValue("pref_camera_shutter_sound_switch", switchValue);
                    }
                });
            }
            else {
                // Rows other than the two switch rows hide the switch.
                switchView.setVisibility(View.GONE);
            }

            return convertView;
        }

        private class ViewHolder {
            TextView titleView;
            TextView briefView;
            SwitchCompat switchView;
            ImageView noticeBadge;
        }
    }

    /**
     * Rebuilds the rows and a new adapter; clearing first lets repeated calls, such as after a
     * purchase, avoid duplicate rows. The add order fixes each row's position and so its request
     * code.
     */
    private void initSettings() {
        settings.clear();

        // Get values if specific settings has been done by users
        settings.add(new SettingItem(SettingID.PHOTO_QUALITY, getString(R.string.photo_quality), getPrefValue("pref_camera_picture_size_key")));
        // The shutter row shows its state through the switch, so it carries no brief.
        settings.add(new SettingItem(SettingID.SHUTTER_SOUND, getString(R.string.shutter_sound), null));
        settings.add(new SettingItem(SettingID.PAGE_DIRECTION, getString(R.string.page_direction), getPrefValue("pref_pdf_page_direction")));
        settings.add(new SettingItem(SettingID.PAGE_SIZE, getString(R.string.page_size), getPrefValue("pref_pdf_page_size")));

        // Show "go premium" only if user has not upgraded
        if (!IabUtil.isPro())
            settings.add(new SettingItem(SettingID.IN_APP_PURCHASE , getString(R.string.go_premium), getString(R.string.go_premium_setting_brief)));

        // Using different notice entrance for Test and Production server
        settings.add(new SettingItem(SettingID.NOTICE, (NetworkManager.isTestServer() ? getString(R.string.notice_test) : getString(R.string.notice)), null));

        settings.add(new SettingItem(SettingID.NOTIFICATION_SWITCH, getString(R.string.notifi_setting), getString(R.string.notifi_setting_description)));
        settings.add(new SettingItem(SettingID.RATE_THIS_AP, getString(R.string.rate_this_app), getString(R.string.rate_this_app_description)));
        settings.add(new SettingItem(SettingID.SEND_FEEDBACK, getString(R.string.activity_setting_title_send_feedback), getString(R.string.settings_feedback_description)));

        settingsAdapter = new SettingsAdapter(settings);
        settingList = (ListView)findViewById(android.R.id.list);
        settingList.setAdapter(settingsAdapter);

        settingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Clicks within 300 ms of the last handled click are dropped. lastClickTime moves
                // only on a handled click: clicks at t, t+250 and t+350 ms handle the first and
                // third.
                long clickTime = System.currentTimeMillis();
                if (clickTime - lastClickTime<300) {
                    return;
                }
                SettingItem item = (SettingItem) settingsAdapter.getItem(position);
                onSettingClick(item.id, position);
                lastClickTime = clickTime;
            }
        });
    }

    /**
     * With no stored value, persists "On" and returns true; otherwise true only when the stored
     * value is exactly "On".
     */
    private boolean isNotifiSwitchSettingOn() {
        // Default value of notifications_switch is On
        boolean isOn = true;

        String mPrefValue = m_PreferenceHolder.getValue("pref_notification_switch");

        if (TextUtils.isEmpty(mPrefValue)) {
            // If there is no matched value in preferences, set default On
            String switchValue = "On";
            m_PreferenceHolder.setValue("pref_notification_switch", switchValue);
        }
        else {
            isOn = "On".equals(mPrefValue);
        }

        return isOn;
    }

    private void onSettingClick(SettingID id, int index) {
        switch (id) {
            case PHOTO_QUALITY: {
                Bundle bundle = getIntent().getExtras();

                Intent intent = new Intent(SettingActivity2.this, SettingOptionsActivity.class);
                intent.putExtra(SettingOptionsActivity.PREF_KEY, "pref_camera_picture_size_key");
                intent.putExtra(SettingOptionsActivity.TITLE_STRING_ID, R.string.photo_quality);
                // Forwards the resolution list this activity was started with, since the picker
                // takes both names and values from it for this key.
                intent.putExtra("camera_resolution", bundle.getStringArray("camera_resolution"));

                startActivityForResult(intent, requestCodeBase + index);
            }
            break;
            case PAGE_DIRECTION: {
                Intent intent = new Intent(SettingActivity2.this, SettingOptionsActivity.class);
                intent.putExtra(SettingOptionsActivity.PREF_KEY, "pref_pdf_page_direction");
                intent.putExtra(SettingOptionsActivity.TITLE_STRING_ID, R.string.page_direction);
                intent.putExtra(SettingOptionsActivity.ITEM_ARRAY_ID, R.array.pdf_page_direction);
                intent.putExtra(SettingOptionsActivity.VALUE_ARRAY_ID, R.array.pdf_page_direction_value);

                startActivityForResult(intent, requestCodeBase + index);
            }
            break;
            case PAGE_SIZE: {
                Intent intent = new Intent(SettingActivity2.this, SettingOptionsActivity.class);
                intent.putExtra(SettingOptionsActivity.PREF_KEY, "pref_pdf_page_size");
                intent.putExtra(SettingOptionsActivity.TITLE_STRING_ID, R.string.page_size);
                intent.putExtra(SettingOptionsActivity.ITEM_ARRAY_ID, R.array.pdf_page_size);
                intent.putExtra(SettingOptionsActivity.VALUE_ARRAY_ID, R.array.pdf_page_size_value);

                startActivityForResult(intent, requestCodeBase + index);
            }
            break;
            case SHUTTER_SOUND: {
                // Toggling the switch fires its change listener, which stores the new value just
                // as a direct tap on the switch would.
                SettingsAdapter.ViewHolder holder = getItemView(index);

                if (null != holder) {
                    holder.switchView.toggle();
                }
            }
            break;
            case IN_APP_PURCHASE: {
                // The dialog's click listener starts the purchase flow with product "pdf_output"
                // and request code 10101; the result comes back through onActivityResult to
                // IabHelper and then onIabPurchaseFinishedListener. Any exception shows a
                // billing-unavailable dialog, and the upgrade dialog is dismissed in both cases.
                DialogManager.showUpgradeDialog(R.layout.upgrade_dialog, SettingActivity2.this, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface originalDialog, int whichButton) {
                        IabHelper mIabHelper = App.getIabHelper();
                        try {
                            mIabHelper.launchPurchaseFlow(SettingActivity2.this, "pdf_output", 10101, onIabPurchaseFinishedListener, "HoWcOmeThIsPrOdUcTiSsObEaUtIfUl");
                        }
                        catch (Exception e) {
                            DialogManager.showInfoDialog(
                                    SettingActivity2.this,
                                    R.string.error,
                                    String.format(SettingActivity2.this.getString(R.string.billing_unavailable),
                                            SettingActivity2.this.getString(R.string.app_name)),
                                    null);
                        }

                        originalDialog.dismiss();
                    }
                }, null, null);
            }
            break;
            case NOTIFICATION_SWITCH: {
                SettingsAdapter.ViewHolder holder = getItemView(index);

                if (null != holder) {
                    holder.switchView.toggle();
                }
            }
            break;
            case RATE_THIS_AP:
                AppRating.rateNow(this);
                break;
            case SEND_FEEDBACK: {
                Intent intent = new Intent(this, EditFeedbackActivity.class);
                startActivity(intent);
            }
            break;
            case NOTICE: {
                Intent intent = new Intent(this, NoticeActivity.class);
                // Sends 0 when no status fetch has completed yet.
                intent.putExtra(SETTING_TO_NOTICE_SERVER_MAX_ID, serverMaxNID);
                intent.putExtra(SETTING_TO_NOTICE, true);
                startActivity(intent);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Turns a stored preference value into its display name: the stored value's index in the value
     * array selects the entry at the same index in the name array, and for picture size both
     * arrays are the resolution list. An unknown key, or a stored value not found, gives "". If
     * the stored value is the third entry of pdf_page_size_value, the third entry of pdf_page_size
     * is returned.
     */
    public String getPrefValue(String prefKey) {
        String mPrefValue = "";
        String[] itemNameArray = null;
        String[] itemValueArray = null;

        if (prefKey.equals("pref_camera_picture_size_key")) {
            Bundle bundle = getIntent().getExtras();

            String[] strValueArray = bundle.getStringArray("camera_resolution");

            itemNameArray = strValueArray;
            itemValueArray = strValueArray;
        }
        else if (prefKey.equals("pref_pdf_page_direction")) {
            itemNameArray = this.getResources().getStringArray(R.array.pdf_page_direction);
            itemValueArray = this.getResources().getStringArray(R.array.pdf_page_direction_value);
        }
        else if (prefKey.equals("pref_pdf_page_size")) {
            itemNameArray = this.getResources().getStringArray(R.array.pdf_page_size);
            itemValueArray = this.getResources().getStringArray(R.array.pdf_page_size_value);
        }
        else {
            return mPrefValue;
        }

        mPrefValue = m_PreferenceHolder.getValue(prefKey);
        int mValIndex = (Arrays.asList(itemValueArray)).indexOf(mPrefValue);

        if (itemNameArray != null && mValIndex >= 0) {
            mPrefValue = itemNameArray[mValIndex];
        }
        else {
            mPrefValue = "";
        }

        return mPrefValue;
    }

    /**
     * IabHelper sees every result first and consumes purchase results. A picker that returns a
     * choice sets PREF_KEY; backing out leaves data null and the row unchanged. The range check
     * drops codes outside the scheme: 10101 gives position 9101 and is ignored.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Pass on the activity result to the helper for handling
        IabHelper mIabHelper = App.getIabHelper();
        if (mIabHelper != null && mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        if (requestCode != 0) {
            if (data != null) {
                final String prefkey = data.getStringExtra(SettingOptionsActivity.PREF_KEY);
                if (prefkey != null) {
                    final int position = requestCode - requestCodeBase;
                    if (position >= 0 && position < settings.size()) {
                        // Updates the shared list entry in place and then notifies the adapter so
                        // the row redraws with the new label.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                SettingItem item = settings.get(position);
                                item.value = getPrefValue(prefkey);
                                settingsAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Forwards the purchase result to IabListener, then rebuilds the rows so the premium row is
     * recomputed.
     */
    private IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            IabListener.onIabPurchaseFinished(result, info);
            initSettings();
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        handleBack();
    }

    private long lastClickTime = 0;
    private void handleBack() {
        finish();
    }

    /**
     * Fetches notice status in the background; on completion the server's max id is compared with
     * the locally stored pref_key_max_nid, so server 12 against local 10 marks notices unread.
     * cancel and error leave the badge and serverMaxNID unchanged.
     */
    private void getNoticeReadStatus() {
        (new GetStatusTask(new GetStatusTask.Callback() {
            @Override public void cancel(Void v) {}
            @Override public void complete(GetStatusTask.GetStatusResponse response) {
                serverMaxNID = response.getMaxnid();

                long maxnid = m_PreferenceHolder.getLongValue("pref_key_max_nid");

                boolean isNoticeUnread = (serverMaxNID > maxnid);
                noticeUnread = isNoticeUnread;

                // If the notice row is off screen, noticeUnread shows the badge when the row is
                // next bound.
                SettingsAdapter.ViewHolder holder = getItemViewByID(SettingID.NOTICE);
                if (null != holder) {
                    holder.noticeBadge.setVisibility(isNoticeUnread ? View.VISIBLE : View.GONE);
                }
            }
            @Override public void error(ResponseError re) {}
        })).execute();
    }
}
