/*
 * Edits one code value with the app's own on-screen keyboard and hands the text back to the
 * caller. The title and starting text come from intent extras. KeyboardController drives the
 * keyboard, and the activity adds itself as an input filter so typed text is cleaned before it
 * reaches the field. Both buttons return the text, with RESULT_OK only for finish. The stored
 * flash-recall character is swapped for a display form while editing and swapped back on return.
 */
package com.zennolor.psn.android.dect.LinktoCell;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.zennolor.psn.android.dect.LinktoCell.util.PermissionUtils;

public class InputCodeActivity extends Activity implements View.OnClickListener, InputFilter, BluetoothRuntimePermission {
    private static final String TAG = InputCodeActivity.class.getSimpleName();
    private static final String INSTANCE_STATE_INPUT = "input";
    public static final String EXTRA_KEY_TITLE = "title";
    public static final String EXTRA_KEY_DEFAULT_VALUE = "default";
    public static final String EXTRA_KEY_RESULT = "result";

    private static final int REQUEST_CODE_PERMISSION_BLUETOOTH = 10000;
    private static final int REQUEST_CODE_APPLICATION_DETAILS_SETTINGS = 30000;

    private KeyboardController mCustomKeyboard;
    private EditText mEditText;
    private KeyboardView mKeyboardView;
    private String mUnacceptables;
    /**
     * Form of the flash-recall character in the returned value; mFlashRecallDisplayCharacter is
     * the form shown in the field. When the two resource strings are equal, no swapping happens.
     */
    private String mFlashRecallCharacter;
    private String mFlashRecallDisplayCharacter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The title may arrive as a string resource id or as text; any other type leaves the
            // default title.
            Object value = extras.get(EXTRA_KEY_TITLE);

            if (value instanceof Integer) {
                setTitle(((Integer) value).intValue());

            } else if (value instanceof CharSequence) {
                setTitle((CharSequence) value);
            }
        }

        setContentView(R.layout.input_code);

        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.finish).setOnClickListener(this);

        mEditText = (EditText) findViewById(R.id.input_code);
        mUnacceptables = getString(R.string.unacceptable_code_expression);
        mFlashRecallCharacter = getString(R.string.flash_recall_character);
        mFlashRecallDisplayCharacter = getString(R.string.flash_recall_display_character);
        mKeyboardView = (KeyboardView) findViewById(R.id.keyboard);
        mCustomKeyboard = new KeyboardController(this, getWindow(), mKeyboardView, R.xml.keyboard_phone_code);
        mCustomKeyboard.register(mEditText);

        // Appends this activity to the existing filters instead of replacing them, so filters
        // already on the field stay in force.
        InputFilter[] filters = mEditText.getFilters();
        InputFilter[] newFilters = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, newFilters, 0, filters.length);
        newFilters[filters.length] = this;
        mEditText.setFilters(newFilters);

        // A saved field state wins over the default value, so text typed before recreation is
        // kept.
        if (savedInstanceState != null) {
            mEditText.onRestoreInstanceState(savedInstanceState.getParcelable(INSTANCE_STATE_INPUT));

        } else {
            mEditText.setText(getIntent().getStringExtra(EXTRA_KEY_DEFAULT_VALUE));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the custom keyboard each time the screen returns to the front; showKeyboard does
        // nothing if it is already visible.
        mCustomKeyboard.showKeyboard(mEditText);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (mEditText != null) {
            // Restores the field again from the same saved state that onCreate used, after the
            // framework's own restore.
            mEditText.onRestoreInstanceState(savedInstanceState.getParcelable(INSTANCE_STATE_INPUT));
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(INSTANCE_STATE_INPUT, mEditText.onSaveInstanceState());
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if ((id == R.id.cancel) || (id == R.id.finish)) {
            // Cancel and finish both end here; only finish gives RESULT_OK.
            finish(id == R.id.finish);
        }
    }

    private void finish(boolean result) {
        Intent intent = new Intent();
        int resultCode = result ? RESULT_OK : RESULT_CANCELED;
        // Carries the caller's key extra back in the result, if there is one.
        intent.putExtras(getIntent());
        String text  = mEditText.getText().toString();
        // Turns the displayed flash-recall character back into the stored one, undoing the swap
        // done in filter. replaceAll reads both strings as regular expressions.
        if (!TextUtils.equals(mFlashRecallCharacter, mFlashRecallDisplayCharacter)) {
            text = text.replaceAll(mFlashRecallDisplayCharacter, mFlashRecallCharacter);
        }
        intent.putExtra(EXTRA_KEY_RESULT, text);
        setResult(resultCode, intent);
        finish();
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The resource string is read as a regular expression, and every match is removed from the
        // inserted text; the returned string then takes the inserted text's place. Example: if the
        // stored form is X and the shown form is Y, typing X puts Y in the field, and finish turns
        // it back into X.
        String text = source.toString().replaceAll(mUnacceptables, "");
        if (!TextUtils.equals(mFlashRecallCharacter, mFlashRecallDisplayCharacter)) {
            text = text.replaceAll(mFlashRecallCharacter, mFlashRecallDisplayCharacter);
        }
        return text;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Return from the app details screen; the app closes if Bluetooth permission is still
        // missing on Android 12 or later.
        if (requestCode == REQUEST_CODE_APPLICATION_DETAILS_SETTINGS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && !PermissionUtils.isBluetoothPermissionGranted()) {
                Link2CellApp.getInstance().finish(this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On Android 12 and later, a denied Bluetooth request is recorded as denied once and the
        // app is closed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && requestCode == REQUEST_CODE_PERMISSION_BLUETOOTH
                && !PermissionUtils.isBluetoothPermissionGranted()) {
            PermissionUtils.bluetoothDeniedOnce(this);
            Link2CellApp.getInstance().finish(this);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.S)
    public void requestBluetooth() {
        // When the permission can no longer be asked for, the app details screen is opened;
        // otherwise the permission is requested directly.
        if (PermissionUtils.bluetoothPermissionNeverAskAgain(this)) {
            PermissionUtils.showAppSettings(this, REQUEST_CODE_APPLICATION_DETAILS_SETTINGS);
        } else {
            PermissionUtils.requestBluetoothRuntimePermission(this, REQUEST_CODE_PERMISSION_BLUETOOTH, false);
        }
    }
}
