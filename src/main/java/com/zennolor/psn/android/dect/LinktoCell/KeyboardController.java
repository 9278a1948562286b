/*
 * Replaces the system soft keyboard with a KeyboardView built from an XML layout, for the EditText
 * fields passed to register. The constructor loads the layout, hides the system keyboard for the
 * window and attaches the key listener. register ties a field's focus, click, touch and back-key
 * events to showKeyboard and hideKeyboard. Key presses are applied to whichever EditText holds
 * focus in the window, editing its text and cursor directly.
 */
package com.zennolor.psn.android.dect.LinktoCell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardController  {
    private static final String TAG = KeyboardController.class.getSimpleName();
    private Context mHostContext;
    private Window mHostWindow;
    private KeyboardView mKeyboardView;

    public KeyboardController(Context context, Window window,
                              KeyboardView keyboardView, int xmlLayoutResId) {
        mHostContext = context;
        mHostWindow = window;
        mKeyboardView = keyboardView;
        mKeyboardView.setKeyboard(new Keyboard(mHostContext, xmlLayoutResId));
        mKeyboardView.setPreviewEnabled(false);  // NOTE Do not show the preview balloons
        mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);

        // NOTE Hide the system default keyboard
        mHostWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void showKeyboard(View focusCurrent) {
        // Returns early when the keyboard is already visible, so repeated focus, click and touch
        // events do nothing more.
        if (mKeyboardView.getVisibility() == View.VISIBLE) {
            return;
        }

        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);

        // Hides any system keyboard open for the field's window; on Android 8.0 and later, focus
        // is also requested on the field.
        if (focusCurrent != null) {
            ((InputMethodManager) mHostContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focusCurrent.getWindowToken(), 0);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusCurrent.requestFocus();
            }
        }
    }

    public void hideKeyboard() {
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);
    }

    @SuppressLint("NewApi")
    public void register(EditText editText) {
        // NOTE Back key hides the custom keyboard while it is shown
        //
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Returning false when the keyboard is gone lets the back key reach the activity
                // as usual.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (mKeyboardView.getVisibility() != View.GONE)) {
                    hideKeyboard();
                    return true;

                } else {
                    return false;
                }
            }
        });

        // NOTE Focus is managed
        //
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    showKeyboard(view);

                } else {
                    hideKeyboard();
                }
            }
        });

        // NOTE Show the keyboard on click as well
        //
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showKeyboard(view);
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            editText.setTextIsSelectable(true);
        }

        editText.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consuming every touch keeps the field's own touch handling from running; the
                // custom keyboard is shown instead.
                showKeyboard(view);
                return true;
            }
        });

        int inputType = editText.getInputType();
        // ORs the flag into the current input type so the other type bits are kept.
        editText.setInputType(inputType | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {
        private static final String TAG = "OnKeyboardActionListener";
        private static final int CODE_DELETE = Keyboard.KEYCODE_DELETE;
        // Custom key codes that move the cursor one place left or right.
        private static final int CODE_LEFT = 55002;
        private static final int CODE_RIGHT = 55003;

        public void onPress(int primaryCode) {}

        public void onRelease(int primaryCode) {}

        public void onKey(int primaryCode, int[] keyCodes) {
            // Keys act on the focused view, not on a field passed to register; nothing happens
            // unless that view is an EditText with text.
            View focusNow = mHostWindow.getCurrentFocus();

            if ((focusNow == null) || !(focusNow instanceof EditText)) {
                return;
            }

            EditText edittext = (EditText) focusNow;
            Editable editable = edittext.getText();

            if (editable == null) {
                return;
            }

            int start = edittext.getSelectionStart();
            int end = edittext.getSelectionEnd();

            if (primaryCode == CODE_DELETE) {
                // With a selection, the selected range is removed and the cursor goes to its lower
                // end; otherwise the character before the cursor is removed. Example: "123" with
                // the cursor at 2 becomes "13" with the cursor at 1. getSelectionStart gives -1
                // when there is no cursor, and the check below skips that case.
                if (start != end) {
                    editable.delete(Math.min(start, end), Math.max(start, end));
                    start = Math.min(start, end);

                } else if (start > 0) {
                    editable.delete(start - 1, start);
                    start--;
                }

                if (start >= 0) {
                    edittext.setSelection(start);
                }

            } else if (primaryCode == CODE_LEFT) {
                // Moves the cursor one place from the selection start, collapsing any selection,
                // and stops at either end of the text.
                if (start > 0) {
                    edittext.setSelection(start - 1);
                }

            } else if (primaryCode == CODE_RIGHT) {
                if (start < edittext.length()) {
                    edittext.setSelection(start + 1);
                }

            } else {
                // Any other code is typed as the character with that value, replacing the
                // selection first if there is one.
                if (start != end) {
                    editable.delete(Math.min(start, end), Math.max(start, end));
                    start = Math.min(start, end);
                    edittext.setSelection(start);

                }

                editable.insert(start, Character.toString((char) primaryCode));
            }
        }

        public void onText(CharSequence text) {}

        public void swipeLeft() {}

        public void swipeRight() {}

        public void swipeDown() {}

        public void swipeUp() {}

    };
}
