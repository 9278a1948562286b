/*
 * Shows a settings screen of per-application alert rows, each a checkbox tied to a stored
 * preference through AppAlertItem, plus a master switch that turns the whole list on or off. The
 * activity builds an AppAlertAdapter over parallel label and key arrays and lets the ListView hold
 * the check state in multiple-choice mode. It then reads that state back into the adapter through
 * a CheckedBridge, so a row's extra button (the Gmail account one) shows only while the row is
 * checked. On Android M and later, checking the calendar or SMS row asks for a runtime permission,
 * and a denial unchecks the row and clears its stored value. The screen closes itself on resume
 * whenever Link2CellApp reports accessibility as off.
 */
package com.zennolor.psn.android.dect.LinktoCell;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zennolor.psn.android.dect.LinktoCell.util.PermissionUtils;
import com.zennolor.psn.android.dect.LinktoCell.util.PreferenceUtils;
import com.zennolor.psn.android.dect.LinktoCell.util.PreferenceUtils.AppAlertItem;
import com.zennolor.psn.android.dect.LinktoCell.view.CheckableLinearLayout;

/**
 * Serves as the click listener for the master switch and as the BluetoothRuntimePermission host,
 * whose requestBluetooth either opens the app settings page or asks for the permission directly.
 */
public class AppAlertsListSettings extends ListActivity implements View.OnClickListener , BluetoothRuntimePermission
{
    private static final String TAG = "AppAlertsListSettings";
    private static final String STATE_KEY_UNSAVED_SETTINGS = "unsaved_settings";
    private CheckableLinearLayout mSendAlertSwitch;
    /**
     * Comes from a boolean resource; used for rows whose key matches no AppAlertItem and as the
     * fallback when a position is missing from the checked array.
     */
    private boolean mDefaultValue = false;
    /**
     * CALENDAR and SMS are list positions and double as permission request codes, so
     * onRequestPermissionsResult can map a request code straight back to the row that asked.
     */
    private static final int CALENDAR = 0;
    private static final int SMS = 3;
    private static final int REQUEST_CODE_PERMISSION_CALENDAR = 0;
    private static final int REQUEST_CODE_PERMISSION_SMS = 3;
    private static final int REQUEST_CODE_PERMISSION_BLUETOOTH = 10000;
    private static final int REQUEST_CODE_APPLICATION_DETAILS_SETTINGS = 30000;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle aBundle){
        super.onCreate(aBundle);
        setTitle(getTitle());
        setContentView(R.layout.app_alerts_list);
        Resources res = getResources();
        mDefaultValue = res.getBoolean(R.bool.pref_default_value_app_alerts_item);
        final ListView lv = getListView();
        final AppAlertAdapter adapter = new AppAlertAdapter(this,
                R.layout.list_item_single_choice_with_button, R.array.app_alerts_list_items,
                R.array.app_alerts_list_keys);
        setListAdapter(adapter);
        // Multiple-choice mode makes the ListView the owner of check state, which
        // getCheckedItemPositions and setItemChecked below depend on.
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        final String gmailKey = res.getString(R.string.pref_key_app_alerts_list_item_gmail);
        adapter.setOnButtonClickListener(new AppAlertAdapter.OnButtonClickListener() {

            @Override
            public void onButtonClick(int position, String key) {
                // Only the Gmail row opens a screen; button clicks from any other key are ignored.
                if (TextUtils.equals(gmailKey, key)) {
                    Intent intent = new Intent(AppAlertsListSettings.this, GmailAccountSettings.class);
                    startActivity(intent);
                }
            }
        });
        adapter.setCheckedBridge(new AppAlertAdapter.CheckedBridge(){

            @Override
            public boolean isChecked(int position) {
                // Reads the ListView's own check array, so getView can hide a row's button while
                // that row is unchecked; unset positions read as false.
                ListView lv = getListView();
                SparseBooleanArray sba = lv.getCheckedItemPositions();
                return sba.get(position);
            }

        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView listView = getListView();
                // In multiple-choice mode the ListView toggles the row before this listener runs,
                // so checked is the row's new state, not the old one.
                SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
                boolean checked = checkedItems.get(position, mDefaultValue);

                AppAlertAdapter adapter = getListAdapter();
                AppAlertItem item = AppAlertItem.findByKey(AppAlertsListSettings.this, adapter.getItem(position));
                if (null != item) {
                    item.setPreferenceValue(AppAlertsListSettings.this, checked);
                }
                // Forces getView to run again so the Gmail button appears or vanishes with the new
                // check state.
                getListAdapter().notifyDataSetInvalidated();
                // Runtime permissions only exist from M on; on older versions the preference is
                // written and nothing is requested.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checked) {
                        if (position == CALENDAR) {
                            if (checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_DENIED) {
                                String[] permissions = {Manifest.permission.READ_CALENDAR};
                                // The row position is passed as the request code, so a denial can
                                // uncheck this same row.
                                requestPermissions(permissions, CALENDAR);
                            }
                        } else if (position == SMS) {
                            // The SMS row asks for READ_CONTACTS, not an SMS permission.
                            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                                String[] permissions = {Manifest.permission.READ_CONTACTS};
                                requestPermissions(permissions, SMS);
                            }
                        }
                    }
                }

            }
        });
        // This seeds the checks from stored preferences. Rows whose key matches no AppAlertItem
        // get mDefaultValue. The Gmail row also gets the text of its account button.
        boolean checked = mDefaultValue;
        for (int i = 0, len = adapter.getCount(); i < len; i++) {
            if (TextUtils.equals(gmailKey, adapter.getItem(i))) {
                // Filling mShowButtons is what gives a row a button at all; rows without an entry
                // never show one.
                adapter.mShowButtons.put(i, getString(R.string.app_alerts_list_gmail_account));
            }
            AppAlertItem item = AppAlertItem.findByKey(this, adapter.getItem(i));
            if (null != item) {
                checked = item.getPreferenceValue(this);
            } else {
                checked = mDefaultValue;
            }
            // Only the ListView's state is set here; preferences are not rewritten while seeding.
            lv.setItemChecked(i, checked);
        }
        // The master switch value comes from PreferenceUtils, and updateAppAlertsEnabled applies
        // it to both the switch view and the adapter.
        boolean enabled = PreferenceUtils.getAppAlertsSettings();
        mSendAlertSwitch = (CheckableLinearLayout) findViewById(R.id.send_alert_switch);
        TextView checkedTextView = (TextView) mSendAlertSwitch.findViewById(android.R.id.text1);
        checkedTextView.setText(R.string.app_alerts_list_app_alerts);
        mSendAlertSwitch.setOnClickListener(this);
        updateAppAlertsEnabled(enabled);

        TextView tvAppName = (TextView) findViewById(R.id.app_name_header);
        // On versions that pass this check, the caps transform is turned off so the header keeps
        // the string's own case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            tvAppName.setAllCaps(false);
        }
        tvAppName.setText(R.string.app_alerts_list_title);

    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs on every return to the foreground, so turning accessibility off elsewhere closes
        // this screen the next time it resumes.
        if(! Link2CellApp.isAccessibilityEnabled()){
            finish();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so the restored list state, check positions included, replaces the
        // values onCreate seeded from preferences.
        getListView().onRestoreInstanceState(savedInstanceState.getParcelable(STATE_KEY_UNSAVED_SETTINGS));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_KEY_UNSAVED_SETTINGS, getListView().onSaveInstanceState());
    }

    @Override
    public AppAlertAdapter getListAdapter(){
        // The cast holds because onCreate installs an AppAlertAdapter before any caller reaches
        // this.
        return (AppAlertAdapter) super.getListAdapter();
    }

    @Override
    public void onClick(View aView) {
        switch (aView.getId()) {
        case R.id.send_alert_switch:
            // The toggle inverts the stored value rather than the switch view's current state.
            boolean enabled = !PreferenceUtils.getAppAlertsSettings();
            switchSendAlertEnabled(enabled);
            break;
        default:
            break;
        }
    }

    private void switchSendAlertEnabled(boolean enabled){
        PreferenceUtils.setAppAlertsSettings(enabled);
        updateAppAlertsEnabled(enabled);
    }

    private void updateAppAlertsEnabled(boolean enabled){
        mSendAlertSwitch.setChecked(enabled);
        getListAdapter().setEnabled(enabled);
    }

    /**
     * Rows are matched by position: label i is drawn, and key i names its preference. getCount
     * uses the label array, so the key array needs at least as many entries.
     */
    private static class AppAlertAdapter extends BaseAdapter {

        private static final String TAG = "AppAlertAdapter";

        private Context mContext;
        private int mLayoutId;
        private String[] mLabels;
        private String[] mKeys;
        /**
         * When false, isEmpty reports true even though rows exist.
         */
        private boolean mIsEnabled = true;
        /**
         * Maps row position to button text; a position with no entry gets no button.
         */
        private SparseArray<String> mShowButtons = new SparseArray<String>();
        /**
         * One shared listener serves every row's button; the row is recovered from the button's
         * tag.
         */
        private OnClickListenerWrapper mAppAlertListener;
        private CheckedBridge mCheckedBridge;

        private interface CheckedBridge {
            boolean isChecked(int position);
        }

        private static class OnClickListenerWrapper implements View.OnClickListener{

            private AppAlertAdapter mAdapter;
            private OnButtonClickListener mListener;

            public OnClickListenerWrapper(AppAlertAdapter adapter){
                mAdapter = adapter;
            }

            public void setOnButtonClickListener(OnButtonClickListener listener){
                mListener = listener;
            }

            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // The tag is the Integer position set in getView, so the listener always
                    // reports the row that was drawn last into this view.
                    int position = (Integer) v.getTag();
                    mListener.onButtonClick(position, mAdapter.getItem(position));
                }
            }

        }

        public AppAlertAdapter(Context context, int layoutId, int labelsArrayId, int keysArrayId) {
            super();
            mContext = context;
            mLayoutId = layoutId;
            Resources res = context.getResources();
            mLabels = res.getStringArray(labelsArrayId);
            mKeys = res.getStringArray(keysArrayId);
            mAppAlertListener = new OnClickListenerWrapper(this);
        }

        @Override
        public int getCount() {
            return mLabels.length;
        }

        @Override
        public String getItem(int position) {
            // Returns null for out-of-range positions; callers pass that to
            // AppAlertItem.findByKey, which the shown code then checks for a null result.
            if (position >= 0 && position < getCount() && null != mKeys) {
                return mKeys[position];
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEmpty() {
            // AdapterView shows its empty view, if one is set, when this returns true, so
            // disabling the adapter hides the rows behind that view.
            if (super.isEmpty()) {
                return true;
            }
            return !isEnabled();
        }

        public void setEnabled(boolean enabled){
            mIsEnabled = enabled;
            // Invalidation makes the list query isEmpty again, so the enabled state takes effect
            // at once.
            notifyDataSetInvalidated();
        }

        public boolean isEnabled(){
            return mIsEnabled;
        }

        public void setOnButtonClickListener(OnButtonClickListener listener){
            mAppAlertListener.setOnButtonClickListener(listener);
        }

        public void setCheckedBridge(CheckedBridge bridge) {
            mCheckedBridge = bridge;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View actualView = convertView;
            // Recycled views are reused, so every field below is reset on each call to stop a row
            // keeping another row's button.
            if(null == actualView){
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                actualView = inflater.inflate(mLayoutId, null);
            }
            TextView mainItem = (TextView) actualView.findViewById(android.R.id.text1);
            mainItem.setText(mLabels[position]);

            Button button = (Button) actualView.findViewById(R.id.button);
            if(null != button){
                String buttonText = mShowButtons.get(position, null);
                // Example: the Gmail row has button text, and if the bridge reports it unchecked,
                // showButton is false and the button is GONE. With no bridge set, any row with
                // text shows its button.
                boolean showButton = ((null != buttonText) && (null == mCheckedBridge || mCheckedBridge.isChecked(position)));
                button.setVisibility(showButton ? View.VISIBLE : View.GONE);
                button.setText(buttonText);
                button.setTag(position);
                button.setOnClickListener(mAppAlertListener);
            }
            return actualView;
        }

        public interface OnButtonClickListener {
            void onButtonClick(int position, String key);
        }

    }

    @Override
    public void onRequestPermissionsResult
            (int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each request here asks for one permission, so only the first result is checked; a grant
        // needs no action because the row is already checked and stored.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            ListView listView = (ListView) this.findViewById(android.R.id.list);
            switch (requestCode) {
                // The request code is the row position, so CALENDAR (0) unchecks row 0 and SMS (3)
                // unchecks row 3.
                case CALENDAR:
                    listView.setItemChecked(CALENDAR, false);
                    break;
                case SMS:
                    listView.setItemChecked(SMS, false);
                    break;
                case REQUEST_CODE_PERMISSION_BLUETOOTH:
                    // On S and later, a Bluetooth denial is recorded through bluetoothDeniedOnce
                    // and the screen is finished.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            !PermissionUtils.isBluetoothPermissionGranted()) {
                        PermissionUtils.bluetoothDeniedOnce(this);
                        Link2CellApp.getInstance().finish(this);
                    }
                    break;
            }
            // For CALENDAR or SMS this clears the denied row's stored value. For the Bluetooth
            // code 10000, getItem is out of range and returns null, so nothing is written.
            AppAlertItem item = AppAlertItem.findByKey(this, getListAdapter().getItem(requestCode));
            if (null != item) {
                item.setPreferenceValue(this, false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the app details page started by requestBluetooth; if Bluetooth is still
        // not granted on S and later, the screen closes.
        if (requestCode == REQUEST_CODE_APPLICATION_DETAILS_SETTINGS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    !PermissionUtils.isBluetoothPermissionGranted()) {
                Link2CellApp.getInstance().finish(this);
            }
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.S)
    public void requestBluetooth(){
        // Once the system will no longer show the prompt, the user is sent to app settings
        // instead, and the outcome arrives in onActivityResult.
        if (PermissionUtils.bluetoothPermissionNeverAskAgain(this)) {
            PermissionUtils.showAppSettings(this, REQUEST_CODE_APPLICATION_DETAILS_SETTINGS);
        } else {
            PermissionUtils.requestBluetoothRuntimePermission(this, REQUEST_CODE_PERMISSION_BLUETOOTH, false);
        }
    }
}
