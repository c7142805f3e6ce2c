/*
 * Alert-setting screen: sets IdLayout to the alert layout before the base onCreate, then sets the
 * toolbar title.
 */
package com.selbefen.setnotifications;

import android.os.Bundle;

public class SetAlertActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		IdLayout = R.layout.set_alert_activity;
		super.onCreate(savedInstanceState);
		setTitleToolbar(R.string.alert_link);
	}
}
