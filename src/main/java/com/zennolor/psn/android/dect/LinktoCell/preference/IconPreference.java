/*
 * A preference that shows an icon resource in the platform icon view of its row. The id given to
 * setIcon is kept and applied at once if the view exists; otherwise it is applied when
 * onCreateView next builds the row.
 */
package com.zennolor.psn.android.dect.LinktoCell.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public final class IconPreference extends Preference {
    int mIcon;
    ImageView mIconView;

    public IconPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceScreenStyle);
    }

    public IconPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View rootView = super.onCreateView(parent);

        final View iconView = rootView.findViewById(android.R.id.icon);

        if (iconView instanceof ImageView) {
            mIconView = (ImageView)iconView;
            // Zero is treated as no icon set, so the layout's own image is left as it is.
            if (mIcon != 0) {
                mIconView.setImageResource(mIcon);
            }
        }

        return rootView;
    }

    @Override
    public void setIcon(int iconId) {
        mIcon = iconId;

        if (mIconView != null) {
            mIconView.setImageResource(mIcon);
        }
    }
}
