/*
 * Entry activity: it runs Link2CellApp's reinstallation-dialog check, opens RootSettings and
 * finishes itself, so it does not stay in the back stack.
 */
package com.zennolor.psn.android.dect.LinktoCell;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LauncherActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Link2CellApp.showReinstallationDialogIfNeeded();
		startActivity(new Intent(this, RootSettings.class));
        finish();
	}
}
