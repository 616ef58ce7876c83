/*
 * Declares an activity whose view setup, event wiring and click handler are all empty, with no
 * onCreate of its own.
 */
package com.normenix.freshair.activity;

import android.view.View;

import com.normenix.freshair.common.BaseFragmentActivity;

public class SettingsHelpActivity extends BaseFragmentActivity implements View.OnClickListener {

	@Override
	public void onClick(View view) {

	}

	@Override
	protected void initViews() {
	}

	@Override
	protected void initEvents() {

	}

}
