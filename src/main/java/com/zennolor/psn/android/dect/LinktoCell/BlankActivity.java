package com.zennolor.psn.android.dect.LinktoCell;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * An empty Activity that finishes immediately upon creating.
 */
public class BlankActivity extends Activity {
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calling finish here ends the activity before it starts or resumes.
        finish();
    }
}
