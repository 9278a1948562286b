/*
 * Builds a dialog that shows only the progressbar layout under the progress themes and cannot be
 * dismissed by the user.
 */
package com.zennolor.psn.android.dect.LinktoCell.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import com.zennolor.psn.android.dect.LinktoCell.R;

/**
 * ProgressDialog class wrapper to provide common functions.
 */
public class StyledProgressDialog extends AlertDialog {

    private static final String TAG = "ProgressDialog";

    @SuppressLint("InflateParams")
    public StyledProgressDialog(Context context) {
        super(createContextWrapper(context), R.style.Theme_Dialog_Progress);
        // Inflating through getContext applies the wrapped theme, and the null parent is why
        // InflateParams is suppressed.
        this.setView(LayoutInflater.from(this.getContext()).inflate(R.layout.progressbar, null));
        // With both flags false, the back key and outside touches leave the dialog open, so code
        // must dismiss it.
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
    }

    private static Context createContextWrapper(Context context) {
        return new ContextThemeWrapper(context, R.style.ThemeProgressDialog);
    }

}
