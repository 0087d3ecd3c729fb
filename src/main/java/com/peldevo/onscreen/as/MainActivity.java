/*
 * Starts the overlay service on every creation, then hands this activity to RateBar, whose show()
 * decides whether to prompt for a rating.
 */
package com.peldevo.onscreen.as;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher: starts the fly overlay service and counts this opening towards the rating prompt.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		startService(new Intent(this, OnScreenServer.class));
		new RateBar(this).show();
	}
}
