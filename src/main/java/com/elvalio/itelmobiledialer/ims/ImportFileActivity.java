/*
 * Shows a layout-only screen that inflates activity_import_file on creation and adds no behaviour
 * of its own.
 */
package com.elvalio.itelmobiledialer.ims;

import android.os.Bundle;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

public class ImportFileActivity extends BaseActivity {
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_file);
	}
}
