/*
 * Shows a five-star rating dialog once, counting calls to show() in default shared preferences.
 * Only the call that finds the count at 1, and only while online, builds the dialog. Clicking a
 * star records the rating and repaints the bar, and the rate button sends ratings of 3 or more on
 * to a store prompt. show() returns true only when the dialog was shown.
 */
package com.peldevo.onscreen.as;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RateBar {

	/**
	 * Preference key counting calls to show().
	 */
	private static String OPEN_COUNT = "open.count";
	private Activity activity;
	private List<ImageView> stars = new ArrayList<ImageView>();
	private int rate = 0;
	/**
	 * Star ids are 1 to 5, so the clicked id is the rating; stars up to it are filled and the rest
	 * are shown empty.
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			rate = v.getId();
			for(int i=1; i<=5; i++) {
				if(i<=v.getId()) {
					stars.get(i-1).setBackgroundResource(R.drawable.star);
				} else {
					stars.get(i-1).setBackgroundResource(R.drawable.star_no);
				}
			}
		}
	};

	public RateBar(Activity activity) {
		this.activity = activity;
	}

	public static boolean isOnline(Context activity) {
		ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Online only when there is an active network that reports connected.
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	public boolean show() {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		// The dialog appears only at count 1, that is on the second call; the first call bumps 0
		// to 1, and later calls just keep counting.
		if(sp.getInt(OPEN_COUNT, 0) == 1) {
			if(isOnline(activity)) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(activity.getResources().getString(R.string.rateTitle));
				AbsoluteLayout barLayout = new AbsoluteLayout(activity);
				
				// Stars are 45dp squares placed side by side, e.g. the third starts at x = 90dp.
				int starSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, activity.getResources().getDisplayMetrics());
				for(int i = 1; i<=5; i++) {
					ImageView star = new ImageView(activity);
					star.setBackgroundResource(R.drawable.star_no);
					star.setId(i);
					star.setOnClickListener(listener);
					stars.add(star);
					barLayout.addView(star, new AbsoluteLayout.LayoutParams(starSize, starSize, (i-1)*starSize, 0));
				}
				LinearLayout layout = new LinearLayout(activity);
				layout.addView(barLayout);
				layout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
				builder.setView(layout);
				builder.setPositiveButton(activity.getResources().getString(R.string.rate), null);
				final AlertDialog alert = builder.create();
				alert.setCancelable(false);
				alert.show();
				// This listener is set after show() and replaces the default, so the button no
				// longer closes the dialog by itself; with no star chosen it does nothing.
				alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						if(rate != 0) {
							// Ratings of 1 or 2 just close the dialog; 3 to 5 close it and ask to
							// open the store page.
							if(rate<=2) {
								alert.dismiss();
							} else {
								alert.dismiss();
								AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
								builder1.setCancelable(false);
								builder1.setTitle(activity.getResources().getString(R.string.thanks));
								builder1.setMessage(activity.getResources().getString(R.string.rateTitlePlayStore));
								builder1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										// Opens the store app through the market URI, falling back
										// to the web store page when no app handles it.
										Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
										Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
										try {
											activity.startActivity(goToMarket);
										} catch (ActivityNotFoundException e) {
											activity.startActivity(new Intent(Intent.ACTION_VIEW,
													Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
										}
									}
								});
								builder1.show();
							}
						}

					}
				});
				// The count moves past 1 only after the dialog was shown; when offline, show
				// returns false without counting, so a later call tries again.
				SharedPreferences.Editor ed = sp.edit();
				ed.putInt(OPEN_COUNT, sp.getInt(OPEN_COUNT, 0) + 1);
				ed.commit();
				return true;
			} else {
				return false;
			}

		} else {
			SharedPreferences.Editor ed = sp.edit();
			ed.putInt(OPEN_COUNT, sp.getInt(OPEN_COUNT, 0) + 1);
			ed.commit();
			return false;
		}
	}
}
