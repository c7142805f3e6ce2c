package com.selbefen.setnotifications;

import android.os.Bundle;

/**
 * Offers the Plus app; its button calls BaseActivity.onShowApp.
 */
public class PayAppInfoActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		IdLayout = R.layout.activity_pay_app_info;
		super.onCreate(savedInstanceState);
		setTitleToolbar(R.string.plus_title);
	}
}
