/*
 * A ListActivity that receives item clicks but does nothing with them.
 */
package com.zennolor.psn.android.dect.LinktoCell;

import android.app.ListActivity;
import android.view.View;
import android.widget.AdapterView;

public class GmailAccountSettings extends ListActivity implements
		AdapterView.OnItemClickListener {

	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position,
			long id ) {
	}
}
