/*
 * Shows AlertDialog instances themed by a Style choice, which pairs a theme for the wrapping
 * context with the dialog's own theme. Buttons and the message are set from string resources.
 * onCreate hides a trailing spacer view in the layout, and onStart reshapes the positive button
 * when it carries the accessibility label.
 */
package com.zennolor.psn.android.dect.LinktoCell.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.psn.android.dect.LinktoCell.R;

/**
 * AlertDialog class wrapper to provide common functions.
 */
public class StyledAlertDialog extends AlertDialog {
    // Positive and negative use the opposite slots of AlertDialog's own constants.
    public static final int BUTTON_POSITIVE = -2;

    public static final int BUTTON_NEGATIVE = -1;
    /**
     * Neutral keeps the platform's own value of -3.
     */
    public static final int BUTTON_NEUTRAL = -3;

    private static final String TAG = "AlertDialog";

    /**
     * Each constant pairs the theme applied to the ContextThemeWrapper (first) with the theme
     * passed to AlertDialog (second).
     */
    public enum Style {
        NO_TITLE(R.style.ThemeDialogNoTitle, R.style.Theme_Dialog_Alert_NoTitle), MESSAGE_ONLY(
                R.style.ThemeDialogMessageOnly, R.style.Theme_Dialog_Alert_MessageOnly), FULL_SET(
                R.style.ThemeDialog, R.style.Theme_Dialog_Alert);

        private final int contextTheme;
        private final int theme;

        Style(int context, int theme) {
            this.contextTheme = context;
            this.theme = theme;
        }

    }

    public StyledAlertDialog(Context context, Style style) {
        // The wrapper comes from a static helper because nothing instance-based may run before
        // super.
        super(createContextWrapper(context, style), style.theme);
        // A resource id of 0 removes the title icon.
        setIcon(0);
    }

    private static Context createContextWrapper(Context context, Style style) {
        return new ContextThemeWrapper(context, style.contextTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // hide the padding block which may appear between the dialog content
        // and the buttons.
        View content = findViewById(android.R.id.content);
        // Each instanceof step leaves the next view null when the layout differs, so nothing is
        // hidden then.
        View childView = null;
        if (content instanceof ViewGroup) {
            childView = ((ViewGroup) content).getChildAt(0);
        }
        View innerView = null;
        if (childView instanceof ViewGroup) {
            innerView = ((ViewGroup) childView).getChildAt(0);
        }
        View lastView = null;
        if (innerView instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) innerView;
            // An empty group gives index -1, and getChildAt returns null for it, so the check
            // below skips it.
            lastView = vg.getChildAt(vg.getChildCount() - 1);
        }
        // getClass().equals matches only plain View or ImageView, not subclasses such as TextView
        // or Button.
        if (lastView != null &&
                (lastView.getClass().equals(View.class) || lastView.getClass().equals(
                        ImageView.class))) {
            lastView.setVisibility(View.GONE);
        }
    }

    public void setPositiveButton(int id, DialogInterface.OnClickListener listener) {
        // The label is resolved through the dialog's themed context, and it lands in the slot
        // numbered -2.
        super.setButton(BUTTON_POSITIVE, getContext().getString(id), listener);
    }

    public void setNegativeButton(int id, DialogInterface.OnClickListener listener) {
        super.setButton(BUTTON_NEGATIVE, getContext().getString(id), listener);
    }

    public void setNeutralButton(int id, DialogInterface.OnClickListener listener) {
        super.setButton(BUTTON_NEUTRAL, getContext().getString(id), listener);
    }

    /**
     * Set the message from a string resource.
     *
     * @param messageId String resource ID of the message.
     */
    public void setMessage(int messageId) {
        super.setMessage(getContext().getString(messageId));
    }

    @Override
    protected void onStart() {
        super.onStart();
        /*
         * For the accessibility button: on API level 26 or higher, auto-size the
         * positive button text; on lower levels, adjust its padding instead.
         */
        if (getButton(BUTTON_POSITIVE).getText().toString().equals(
                getContext().getText(R.string.dialog_button_go_to_accessibility).toString())) {
            // setAutoSizeTextTypeWithDefaults exists only from API level 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getButton(BUTTON_POSITIVE).setAutoSizeTextTypeWithDefaults(
                        TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            } else {
                // setPadding takes pixels, giving left 10, top 0, right 10, bottom 10.
                int padding = 10;
                getButton(BUTTON_POSITIVE).setPadding(padding, 0, padding, padding);
            }
        }

    }
}
