package com.netease.neox;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * An engine plug-in: the engine creates it, knows it by its name and passes the Activity's
 * lifecycle to it.
 */
public interface IPlugin
{
	/**
	 * The name the engine knows this plug-in by.
	 */
	String getName();

	/**
	 * savedInstanceState may be null, as on a first start.
	 */
	void onCreate(Activity context, Bundle savedInstanceState);

	void onPause(Activity context);

	void onStop(Activity context);

	void onResume(Activity context);

	void onRestart(Activity context);

	void onActivityResult(Activity context, int requestCode, int resultCode, Intent data);

	void onWindowFocusChanged(Activity context, boolean hasFocus);

	void onConfigurationChanged(Activity context, Configuration config);

	void onNewIntent(Activity context, Intent intent);

	void onSaveInstanceState(Activity context, Bundle outState);

	void onBackPressed(Activity context);
}
